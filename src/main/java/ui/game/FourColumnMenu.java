/*
 * Shows a four-column equipment grid of GameData.itemSlots, with equipped cells marked, attack and
 * defense values, a preview picture and paged description text. Resources come either all at once
 * from open or spread over the step phases. keyPressed moves the cursor, equips the slot under it
 * and refreshes the text through selectItem, while update pages the text on a timer that
 * keyPressed resets. Slot index i maps to row i / 4 and column i % 4, with 18 px cells from
 * originX, originY.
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
 * 四列装备菜单，展示角色的装备格与简要描述。
 * <p>
 * 负责绘制基础属性并显示当前选中道具的说明信息。
 */
public final class FourColumnMenu extends Screen {
	/** 所属布局，用于交互联动。 */
	public GameModel layout = null;
	/** 装备界面的瓦片/图标数据。 */
	public TileMap dataFile = null;
	/** 装备相关的预览图数组。 */
	public Image[] images = null;
	/** 等待绘制的描述文本信息条。 */
	public Vector items = null;
	/** 当前道具描述文本。 */
	public String text = null;
	/** 二维格子的光标在线性列表中的索引。 */
	public int cursor = 0;
	/** 四列模式下的装备起始 X 坐标。 */
	public int originX = 37;
	/** 四列模式下的装备起始 Y 坐标。 */
	public int originY = 20;
	/** 装备描述分页数量。 */
	public int pageCount = 1;
	/** 描述翻页索引，用于长文本轮播。 */
	public int pageIndex = 0;
	/** 帧计数，同时用于按键间隔判断。 */
	public int tick = 0;

	/**
	 * 构造四列菜单并保持对布局容器的引用。
	 *
	 * @param controller 全局控制器
	 * @param layout 共享的游戏上下文布局
	 */
	public FourColumnMenu(GameCanvas controller, GameModel layout) {
		this.layout = layout;
	}

	/**
	 * 打开四列菜单时加载配置与图像资源。
	 */
	public final void open() {
		loadImages();
		loadConfig();
		if (GameData.getSlotValue(this.cursor, 4) != -1) {
			selectItem(this.cursor);
		}
	}

	/**
	 * Spreads loading over repeated calls, as LoadingScreen.update makes them. Phase 1 loads
	 * images, 2 the tile map and 3 the starting description, while 4 to 6 do nothing. The eighth
	 * call returns true, and later calls keep returning true because phase stops at 7.
	 */
	public final boolean step() {
		switch (this.phase) {
		case 1:
			loadImages();
			break;
		case 2:
			loadConfig();
			break;
		case 3:
			if (GameData.getSlotValue(this.cursor, 4) != -1) {
				selectItem(this.cursor);
			}
			break;
		case 7:
			return true;
		}
		this.phase++;
		return false;
	}

	/**
	 * 初始化装备格布局并加载瓦片数据。
	 */
	private void loadConfig() {
		this.originX = 37;
		this.originY = 20;
		this.pageCount = 1;
		this.pageIndex = 0;
		this.text = "";
		this.dataFile = new TileMap("/action/ui2.bin");
		this.dataFile.loadImage("/action/ui.png");
	}

	/**
	 * 加载装备相关的资源图。
	 */
	private void loadImages() {
		this.images = new Image[2];
		this.images[0] = UiTools.loadImage("/pro/wea_he40.png");
		this.images[1] = UiTools.loadImage("/pro/wea_he16.png");
	}

	/**
	 * 选中某件装备时生成描述列表并分页。
	 *
	 * @param index 当前选中的格子索引
	 */
	private void selectItem(int index) {
		this.items = null;
		this.text = null;
		System.gc();
		this.items = new Vector();
		// Always takes the texts entry for the slot; callers reset pageIndex, not this method.
		this.text = GameModel.itemCatalog.texts[index];
		UiTools.wrapText(this.items, this.text, this.layout.textWidth, 0);
		updatePageCount();
	}

	/**
	 * 根据文本长度计算分页数。
	 */
	private void updatePageCount() {
		// Ceiling of lines over rowCount with a minimum of one, e.g. rowCount 3 gives 1 page for 2
		// lines, 2 for 6 and 3 for 7.
		if (this.items.size() <= this.layout.rowCount) {
			this.pageCount = 1;
		} else if (this.items.size() % this.layout.rowCount == 0) {
			this.pageCount = this.items.size() / this.layout.rowCount;
		} else {
			this.pageCount = (this.items.size() / this.layout.rowCount) + 1;
		}
	}

	/**
	 * 绘制装备格、属性与描述。
	 *
	 * @param graphics 目标画布
	 */
	public final void render(Graphics graphics) {
		graphics.setFont(UiTools.smallFont);
		GameModel.fillScreen(0, graphics);
		this.dataFile.drawTile(graphics, this.layout.mapX, this.layout.mapY, 0, 0);
		this.dataFile.drawTile(graphics, this.layout.mapX, this.layout.mapY, 1, 0);
		drawGrid(graphics);
		drawCursor(graphics);
		drawStats(graphics);
		if (ScreenSize.screenWidth == 176 || (ScreenSize.screenWidth == 208 && ScreenSize.screenHeight == 208)) {
			UiTools.drawRepeatedImage(graphics, this.layout.tiles[4], 0, 24,
					GameConfig.viewHeight + 5, 16, 4, 8);
		}
		drawDescription(graphics);
	}

	/**
	 * 绘制四列模式下的格子，已有道具的格子用图标填充。
	 *
	 * @param graphics 目标画布
	 */
	private void drawGrid(Graphics graphics) {
		for (int i = 0; i < GameConfig.tileHeight; i++) {
			graphics.setColor(0);
			if (GameData.itemSlots[i / 4][i % 4] == -1) {
				graphics.fillRect(this.originX + ((i % 4) * 18), this.originY + ((i / 4) * 18), 18, 18);
			} else {
				// Clipping to one 18 px cell while drawing the whole icon sheet at the grid origin
				// shows the icon at that cell's position, so images[1] must follow the grid's
				// four-column order.
				graphics.setClip(this.originX + ((i % 4) * 18), this.originY + ((i / 4) * 18), 18, 18);
				graphics.drawImage(this.images[1], this.originX, this.originY, 20);
				graphics.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
			}
		}
	}

	/**
	 * 绘制装备描述，多页文本按当前页偏移显示。
	 *
	 * @param graphics 目标画布
	 */
	private void drawDescription(Graphics graphics) {
		if (GameData.getSlotValue(this.cursor, 4) != -1) {
			graphics.setClip(this.layout.previewX, this.layout.previewY, 40, 40);
			// The 40 px preview sheet is shifted by the cursor's column and row, e.g. cursor 6
			// draws it at previewX - 80, previewY - 40.
			graphics.drawImage(this.images[0], this.layout.previewX - ((this.cursor % 4) * 40),
					this.layout.previewY - ((this.cursor / 4) * 40), 20);
			graphics.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
			if (this.items != null) {
				graphics.setColor(14858596);
				graphics.setClip(this.layout.listX, this.layout.listY, this.layout.textWidth,
						UiTools.lineHeight * this.layout.rowCount);
				for (int i = 0; i < this.items.size(); i++) {
					graphics.drawString((String) this.items.elementAt(i), this.layout.listX + 3,
							(this.layout.listY + (i * UiTools.lineHeight)) - (this.pageIndex * UiTools.lineHeight
									* this.layout.rowCount),
							20);
				}
				graphics.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
			}
		}
	}

	/**
	 * 绘制选中格与已装备格的边框高亮。
	 *
	 * @param graphics 目标画布
	 */
	private void drawCursor(Graphics graphics) {
		int row = this.cursor / 4;
		int col = this.cursor % 4;
		graphics.setColor(-1);
		graphics.drawRect(this.originX + (col * 18), this.originY + (row * 18), 17, 17);
		// Each entry is a linear slot index written by confirm at equipSlots[cursor / 4], so each
		// marker sits on the chosen cell of its row.
		for (int i = 0; i < GameData.equipSlots.length; i++) {
			if (GameData.equipSlots[i] != -1) {
				GameModel.setAlternateColor(graphics, 65280, 16777215);
				graphics.drawRect(this.originX + ((GameData.equipSlots[i] % 4) * 18),
						this.originY + ((GameData.equipSlots[i] / 4) * 18), 17, 17);
			}
		}
	}

	/**
	 * 显示攻击力与防御力的具体数值。
	 *
	 * @param graphics 目标画布
	 */
	private void drawStats(Graphics graphics) {
		// Attack is drawn at statY and defense 14 px lower, both using the digit count from
		// UiTools.digitCount(4444).
		UiTools.drawDigits(graphics, this.layout.tiles[3], this.layout.statX,
				this.layout.statY, 5, 8,
				UiTools.digitCount(4444),
				GameData.attackPower, 0);
		UiTools.drawDigits(graphics, this.layout.tiles[3], this.layout.statX,
				this.layout.statY + 14, 5, 8,
				UiTools.digitCount(4444),
				GameData.defense, 0);
	}

	/**
	 * 每 20 帧翻到下一页描述文本。
	 */
	public final void update() {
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
	 * 处理光标移动、装备确认与返回。
	 *
	 * @param key 原始按键代码
	 */
	public final void keyPressed(int key) {
		int code = KeyFlags.normalizeKey(key);
		// Presses are ignored until tick reaches 2, and accepting one restarts the paging timer.
		if (this.tick < 2) {
			return;
		}
		this.tick = 0;

		switch (code) {
			case -5:
				if (GameData.getSlotValue(this.cursor, 4) != -1) {
					// The cursor is stored in its row's entry, replacing any earlier choice in
					// that row, before combat stats are recalculated.
					GameData.equipSlots[this.cursor / 4] = this.cursor;
					GameData.recalcCombatStats();
					if (this.cursor == 15) {
						if (GameData.itemSlots[3][3] != -1 && GameData.skillSlots[3][0] != -1
								&& !GameConfig.healthBonusOn) {
							GameData.maxHealth += 100;
							GameConfig.healthBonusOn = true;
						} else if (GameData.itemSlots[3][3] != -1 && GameData.skillSlots[3][0] == -1) {
							// With skillSlots[3][0] empty, slot 15 only records the current time
							// in layout.lastAutoTime.
							this.layout.lastAutoTime = System.currentTimeMillis();
						}
					} else if (this.cursor == 14 || this.cursor == 13 || this.cursor == 12) {
						// Slots 12 to 14 share row 3 with slot 15, so picking one replaces it.
						// When both slots are filled, maxHealth returns to healthBarMax and
						// currentHealth is capped, e.g. 180 with healthBarMax 150 becomes 150.
						GameConfig.healthBonusOn = false;
						if (GameData.itemSlots[3][3] != -1 && GameData.skillSlots[3][0] != -1) {
							GameData.maxHealth = GameData.healthBarMax;
							if (GameData.currentHealth >= GameData.healthBarMax) {
								GameData.currentHealth = GameData.healthBarMax;
							}
						}
					}
				}
				break;
			case -4:
				this.cursor++;
				this.cursor = this.cursor > GameConfig.tileHeight - 1 ? 0 : this.cursor;
				break;
			case -3:
				this.cursor--;
				this.cursor = this.cursor < 0 ? GameConfig.tileHeight - 1 : this.cursor;
				break;
			case -2:
				// Moving a row down or up never wraps, while -4 and -3 step through the linear
				// order and wrap around tileHeight.
				if (this.cursor + 4 < GameConfig.tileHeight) {
					this.cursor += 4;
				}
				break;
			case -1:
				if (this.cursor - 4 >= 0) {
					this.cursor -= 4;
				}
				break;
		}

		if (code != -5 && GameData.getSlotValue(this.cursor, 4) != -1) {
			this.pageIndex = 0;
			selectItem(this.cursor);
		}
		// -7 leaves the menu; the description refresh above has already run for the old cursor.
		if (code == -7) {
			this.tick = 0;
			GameModel.frameCounter = 0;
			this.layout.menuIndex = 0;
			this.cursor = 0;
			GameModel.state = 0;
		}
	}

	/** 四列菜单暂无额外按键释放处理。 */
	public final void keyReleased(int keyCode) {
	}

	/**
	 * 释放装备图像、描述数据、布局引用与地图资源。
	 */
	public final void release() {
		// Each reference is checked before clearing, so release can run before anything was
		// loaded; layout is cleared, so nothing else may be called afterwards.
		if (this.images != null) {
			for (int i = 0; i < this.images.length; i++) {
				if (this.images[i] != null) {
					this.images[i] = null;
				}
			}
			this.images = null;
		}
		this.text = null;
		this.items = null;
		if (this.dataFile != null) {
			this.dataFile.release();
			this.dataFile = null;
		}
		this.layout = null;
		System.gc();
	}

	/** 四列菜单无需处理此回调。 */
	public final void onLeave() {
	}
}
