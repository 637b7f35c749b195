/*
 * Shows a five-column grid of GameData.skillSlots with a preview picture, paged description text
 * and the money total, and lets the player move a cursor and confirm a slot. open loads images and
 * the tile map and selects the starting slot. keyPressed moves the cursor and calls selectItem,
 * which wraps the slot's text and recomputes pageCount, while update flips pages on a timer that
 * keyPressed resets. Slot index i maps to row i / 5 and column i % 5.
 */
package ui.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import control.GameCanvas;
import control.GameConfig;
import elements.GameData;
import tools.KeyFlags;
import tools.ScreenSize;
import tools.TileMap;
import tools.UiTools;
import ui.Screen;

/**
 * 五列格子菜单，展示各格的图标与描述，并支持选择与使用。
 * <p>
 * 该屏幕负责渲染格子状态、记录已选定的格子，并分页显示描述。
 */
public final class FiveColumnMenu extends Screen {
	/** 所属的主布局屏幕，用于共享数据。 */
	public GameModel layout = null;
	/** 界面使用的图片集合。 */
	public Image[] images = null;
	/** 界面的瓦片地图数据。 */
	public TileMap dataFile = null;
	/** 标记是否已有选定的格子，决定是否显示替代描述。 */
	public boolean cursorSet = false;
	/** 当前等待绘制的文本项集合。 */
	public Vector items = null;
	/** 当前选中格子的描述文本。 */
	public String text = null;
	/** 多页描述分页数量。 */
	public int pageCount = 1;
	/** 分页描述当前展示的页码。 */
	public int pageIndex = 0;
	/** 帧计数，同时用于按键间隔判断。 */
	public int tick = 0;
	/** 网格光标在线性列表中的索引。 */
	public int cursor = 0;
	/** 最近一次确认选择的格子索引。 */
	public int selected = 0;

	/**
	 * 构造五列菜单并注入父级屏幕布局。
	 *
	 * @param controller 提供全局上下文的控制器
	 * @param layout 共享的布局引用
	 */
	public FiveColumnMenu(GameCanvas controller, GameModel layout) {
		this.layout = layout;
	}

	/**
	 * 初始化界面资源，并在必要时选中当前格子。
	 */
	public final void open() {
		loadImages();
		resetState();
		if (GameData.getSlotValue(this.cursor, 5) != -1) {
			selectItem(this.cursor);
		}
	}

	/**
	 * Only counts phases and loads nothing: it returns false on the first two calls and true from
	 * then on, since phase is never reset; open does the loading.
	 */
	public final boolean step() {
		switch (this.phase) {
		case 2:
			return true;
		default:
			this.phase++;
			return false;
		}
	}

	/**
	 * 加载界面图片。
	 */
	private void loadImages() {
		this.images = new Image[3];
		this.images[0] = UiTools.loadImage("/ui/2.png");
		this.images[1] = UiTools.loadImage("/pro/pro_he16.png");
		this.images[2] = UiTools.loadImage("/pro/pro_he40.png");
	}

	/**
	 * 重置分页状态并加载瓦片数据。
	 */
	private void resetState() {
		this.pageCount = 1;
		this.pageIndex = 0;
		this.text = "";
		this.dataFile = new TileMap("/action/ui2.bin");
		this.dataFile.loadImage("/action/ui.png");
	}

	/**
	 * 根据索引加载描述并生成多页文本。
	 *
	 * @param index 目标格子索引
	 */
	private void selectItem(int index) {
		this.items = null;
		this.text = null;
		System.gc();
		this.items = new Vector();
		// The alternate description is used while the cursor rests on a confirmed slot from 0 to
		// 5; the test reads cursor, which matches index because every caller passes cursor.
		if (index <= 5 && this.cursorSet && this.selected == this.cursor) {
			this.text = GameModel.itemCatalog.altDescriptions[this.selected];
		} else {
			this.text = GameModel.itemCatalog.descriptions[index];
		}
		UiTools.wrapText(this.items, this.text, this.layout.textWidth, 0);
		updatePageCount();
	}

	/**
	 * 根据文本行数更新分页计数。
	 */
	private void updatePageCount() {
		// Ceiling of lines over rowCount with a minimum of one, e.g. rowCount 4 gives 1 page for 3
		// lines, 2 for 8 and 3 for 9; rowCount must be positive once there is any line.
		if (this.items.size() <= this.layout.rowCount) {
			this.pageCount = 1;
		} else if (this.items.size() % this.layout.rowCount == 0) {
			this.pageCount = this.items.size() / this.layout.rowCount;
		} else {
			this.pageCount = (this.items.size() / this.layout.rowCount) + 1;
		}
	}

	/**
	 * 渲染背景、网格、光标、描述与数值。
	 *
	 * @param graphics 用于绘制的画布
	 */
	public final void render(Graphics graphics) {
		graphics.setFont(UiTools.smallFont);
		GameModel.fillScreen(0, graphics);
		this.dataFile.drawTile(graphics, this.layout.mapX, this.layout.mapY, 0, 0);
		drawGrid(graphics);
		drawHighlight(graphics);
		drawList(graphics);
		UiTools.drawNumber(graphics, this.images[0], 5, 8,
				this.layout.previewX + 33, this.layout.previewY + 66,
				GameData.money);
		if (ScreenSize.screenWidth == 176 || (ScreenSize.screenWidth == 208 && ScreenSize.screenHeight == 208)) {
			UiTools.drawRepeatedImage(graphics, this.layout.tiles[4], 0, 24,
					GameConfig.viewHeight + 5, 16, 4, 8);
		}
	}

	/**
	 * 绘制光标及已选定格子的标记。
	 *
	 * @param graphics 用于绘制的画布
	 */
	private void drawHighlight(Graphics graphics) {
		graphics.setColor(-1);
		// A 17 px box inside the 19 by 18 cell, e.g. cursor 7 is row 1, column 2, so the box
		// starts at gridX + 38, gridY + 18.
		graphics.drawRect(this.layout.gridX + ((this.cursor % 5) * 19), this.layout.gridY + ((this.cursor / 5) * 18), 17,
				17);
		if (this.cursorSet) {
			// Slot 19 is row 3, column 4, hence the fixed offsets 76 and 54.
			if (this.selected == 19 && GameData.skillSlots[3][4] != -1) {
				GameModel.setAlternateColor(graphics, 65280, 16777215);
				graphics.drawRect(this.layout.gridX + 76, this.layout.gridY + 54, 17, 17);
			} else if (this.selected <= 5 && GameData.skillSlots[this.selected / 5][this.selected % 5] != -1) {
				GameModel.setAlternateColor(graphics, 65280, 16777215);
				graphics.drawRect(this.layout.gridX + ((this.selected % 5) * 19),
						this.layout.gridY + ((this.selected / 5) * 18), 17, 17);
			}
		}
	}

	/**
	 * 画出网格，空槽用黑色覆盖。
	 *
	 * @param graphics 用于绘制的画布
	 */
	private void drawGrid(Graphics graphics) {
		// The whole grid picture goes down first and each empty cell is painted black over it, so
		// only filled slots stay visible.
		graphics.drawImage(this.images[1], this.layout.gridX, this.layout.gridY, 20);
		for (int i = 0; i < GameConfig.tileWidth; i++) {
			graphics.setColor(0);
			if (GameData.skillSlots[i / 5][i % 5] == -1) {
				graphics.fillRect(this.layout.gridX + ((i % 5) * 19), this.layout.gridY + ((i / 5) * 18), 19, 19);
			}
		}
	}

	/**
	 * 绘制选中格子的预览图与描述。
	 *
	 * @param graphics 用于绘制的画布
	 */
	private void drawList(Graphics graphics) {
		graphics.setFont(UiTools.smallFont);
		if (GameData.getSlotValue(this.cursor, 5) != -1) {
			graphics.setClip(this.layout.previewX, this.layout.previewY, 40, 40);
			// Shifting the 40 px picture sheet by the cursor's column and row inside a 40 by 40
			// clip shows just that slot's picture.
			graphics.drawImage(this.images[2], this.layout.previewX - ((this.cursor % 5) * 40),
					this.layout.previewY - ((this.cursor / 5) * 40), 20);
			graphics.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
			if (this.cursor == 19) {
				UiTools.drawNumber(graphics, this.images[0], 5, 8,
						this.layout.previewX + 37, this.layout.previewY + 40,
						GameData.gems);
			}
			if (this.items != null) {
				graphics.setClip(this.layout.listX, this.layout.listY, this.layout.textWidth + 5,
						UiTools.lineHeight * this.layout.rowCount);
				graphics.setColor(14858596);
				for (int i = 0; i < this.items.size(); i++) {
					graphics.drawString((String) this.items.elementAt(i), this.layout.listX,
							(this.layout.listY + (i * UiTools.lineHeight)) - (this.pageIndex * UiTools.lineHeight
									* this.layout.rowCount),
							20);
				}
				graphics.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
			}
		}
	}

	/**
	 * 每 20 帧翻一页，同时推进帧计数防止溢出。
	 */
	public final void update() {
		// Because keyPressed sets tick to 0, the first flip comes 20 updates after the last
		// accepted press; pageIndex wraps to 0 after the last page.
		if (this.tick > 5 && this.tick % 20 == 0) {
			this.pageIndex++;
			this.pageIndex = this.pageIndex > this.pageCount - 1 ? 0 : this.pageIndex;
		}
		this.tick++;
		if (this.tick > 100000) {
			this.tick = 0;
		}
	}

	/**
	 * 处理光标移动、选择确认与返回。
	 *
	 * @param key 原始按键代码
	 */
	public final void keyPressed(int key) {
		int code = KeyFlags.normalizeKey(key);
		// Presses are dropped until at least two updates have passed since the last accepted one.
		if (this.tick < 2) {
			return;
		}
		this.tick = 0;

		switch (code) {
			case -5:
				// Slot 19 restores full health and calls GameData.consumeItem(5, 1); slots 0 to 5
				// mark the pick and show its alternate text; other filled slots only update
				// selected.
				if (GameData.skillSlots[this.cursor / 5][this.cursor % 5] != -1) {
					this.selected = this.cursor;
					if (this.cursor == 19) {
						GameData.currentHealth = GameData.maxHealth;
						GameData.consumeItem(5, 1);
						this.cursorSet = true;
					} else if (this.cursor <= 5) {
						this.cursorSet = true;
						this.pageIndex = 0;
						selectItem(this.cursor);
					}
				}
				break;
			case -4:
				this.cursor++;
				this.cursor = this.cursor > GameConfig.tileWidth - 1 ? 0 : this.cursor;
				break;
			case -3:
				this.cursor--;
				this.cursor = this.cursor < 0 ? GameConfig.tileWidth - 1 : this.cursor;
				break;
			case -2:
				if (this.cursor + 5 < GameConfig.tileWidth) {
					this.cursor += 5;
				}
				break;
			case -1:
				if (this.cursor - 5 >= 0) {
					this.cursor -= 5;
				}
				break;
		}

		// Every key but confirm, including unrecognised ones and -7, reloads the text on the first
		// page when the cursor's slot is filled.
		if (code != -5 && GameData.getSlotValue(this.cursor, 5) != -1) {
			this.pageIndex = 0;
			selectItem(this.cursor);
		}
		if (code == -7) {
			this.tick = 0;
			GameModel.frameCounter = 0;
			this.layout.menuIndex = 0;
			this.cursor = 0;
			GameModel.state = 0;
		}
	}

	/** 五列菜单无额外按键释放处理，直接忽略。 */
	public final void keyReleased(int keyCode) {
	}

	/**
	 * 释放加载图片、描述缓存和布局引用，清理引用持有。
	 */
	public final void release() {
		if (this.dataFile != null) {
			this.dataFile.release();
			this.dataFile = null;
		}
		// images is read without a null check, so release expects open to have run; it also clears
		// layout, so no other method may be called afterwards.
		for (int i = 0; i < this.images.length; i++) {
			if (this.images[i] != null) {
				this.images[i] = null;
			}
		}
		this.images = null;
		this.text = null;
		this.items = null;
		this.layout = null;
		System.gc();
	}

	/** 五列菜单无需处理此回调。 */
	public final void onLeave() {
	}
}
