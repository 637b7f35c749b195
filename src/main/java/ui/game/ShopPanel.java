/*
 * Runs a shop screen with a 3x3 grid of goods, a tenth slot below the grid, a 40-pixel preview of
 * the selected good, its price and description wrapped into lines that page automatically, and the
 * player's money. Setup runs either all at once in open() or across calls to step(): images and
 * the sprite map are loaded first, then the text for the current selection is built. update()
 * moves a tick counter that both pages the text and throttles keys. keyPressed() moves the
 * selection while browsing and steps infoType through the confirm and result popups. release()
 * drops the loaded resources.
 */
package ui.game;

import java.util.Vector;

import control.GameCanvas;
import control.GameConfig;
import dialog.DialogPlayer;
import elements.GameData;
import elements.ItemCatalog;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import tools.KeyFlags;
import tools.ScreenSize;
import tools.SpriteDraw;
import tools.TextResources;
import tools.TileMap;
import tools.UiTools;
import ui.Screen;

public final class ShopPanel extends Screen {
	public Image[] images = null;
	public TileMap uiSprites = null;
	public Vector items = null;
	public String itemInfo = null;
	// 0 = browsing, 1 = confirm purchase, 2 = not enough money, 3 = already owned, 4 = purchased
	public int infoType = 0;
	/**
	 * Number of rowCount-line pages the wrapped text fills, never below 1.
	 */
	public int pageCount = 1;
	/**
	 * Index of the text page shown, from 0 to pageCount - 1.
	 */
	public int scrollPos = 0;
	/**
	 * Frames since the last accepted key press, also the clock for text paging.
	 */
	public int tick = 0;
	/**
	 * Cells 0 to 8 run row by row through the grid, and 9 is the slot below it.
	 */
	public int selected = 0;
	public GameModel layout = null;

public ShopPanel(GameCanvas game,GameModel ui) {
		layout = ui;
	}

	public final void open() {
		loadImages();
		resetState();
		refreshInfo(selected);
	}

	/**
	 * Returns true once setup is done: phase 1 loads resources, phase 2 builds the text, and any
	 * other phase only advances.
	 */
	public final boolean step() {
		switch (phase) {
			case 1:
				loadImages();
				resetState();
				break;
			case 2:
				refreshInfo(selected);
				return true;
		}
		phase++;
		return false;
	}

	private void loadImages() {
		images = new Image[6];
		images[0] = UiTools.loadImage("/ui/2.png");
		images[1] = UiTools.loadImage("/pro/pro_he16.png");
		images[2] = UiTools.loadImage("/pro/pro_he40.png");
		images[3] = UiTools.loadImage("/pro/wea_he16.png");
		images[4] = UiTools.loadImage("/pro/wea_he40.png");
		images[5] = UiTools.loadImage("/ui/cha.png");
	}

	private void resetState() {
		pageCount = 1;
		scrollPos = 0;
		itemInfo = "";
		uiSprites = new TileMap("/action/ui2.bin");
		uiSprites.loadImage("/action/ui.png");
	}

	private void refreshInfo(int index) {
		items = null;
		itemInfo = null;
		// Dropping the old text before the collection lets it be freed before the new lines are
		// allocated.
		System.gc();
		items = new Vector();
		// Row 1 of goods holds prices; the text joins the price with the good's description before
		// wrapping.
		itemInfo = new StringBuffer().append(TextResources.pricePrefix)
				.append(GameModel.itemCatalog.goods[1][index]).append(TextResources.priceSuffix).append("   ")
				.append(GameModel.itemCatalog.shopDescriptions[index]).toString();
		UiTools.wrapText(items, itemInfo, layout.textWidth, 0);
		updatePageCount();
	}

	private void updatePageCount() {
		// Rounds up, so 7 lines with rowCount 3 give 2 + 1 = 3 pages, while 6 lines give 2.
		pageCount = items.size() <= layout.rowCount ? 1
				: (items.size() % layout.rowCount == 0 ? items.size() / layout.rowCount
						: items.size() / layout.rowCount + 1);
	}

	public final void render(Graphics graphics) {
		graphics.setFont(UiTools.smallFont);
		GameModel.fillScreen(0, graphics);
		uiSprites.drawTile(graphics, layout.mapX, layout.mapY, 0, 0);
		drawSlots(graphics);
		// Marks owned goods with the same 19 by 18 spacing; i = 9 falls at gridX, gridY + 54, the
		// extra slot.
		for (int i = 0; i < 10; i++) {
			if (GameData.hasItem(GameModel.itemCatalog.goods[0][i])) {
				graphics.drawImage(images[5], layout.gridX + i % 3 * 19, layout.gridY + i / 3 * 18,
						20);
			}
		}
		drawSelection(graphics);
		drawItems(graphics);
		UiTools.drawNumber(graphics, images[0], 5, 8, layout.previewX + 33, layout.previewY + 66,
				GameData.money);
		// Only 176-pixel-wide screens draw this extra tile strip.
		if (ScreenSize.screenWidth == 176) {
			UiTools.drawRepeatedImage(graphics, layout.tiles[4], 0, 24, GameConfig.viewHeight + 5, 16, 4,
					8);
		}
		// Browsing (0) draws no popup.
		switch (infoType) {
			case 1:
				UiTools.drawLabelBox(graphics, TextResources.confirmBuyText, ScreenSize.halfScreenWidth,
						ScreenSize.halfScreenHeight, 13874758, 16777134, 0, 16776960, 0);
				break;
			case 2:
				UiTools.drawLabelBox(graphics, TextResources.notEnoughMoneyText, ScreenSize.halfScreenWidth,
						ScreenSize.halfScreenHeight, 13874758, 16777134, 0, 16776960, 0);
				break;
			case 3:
				UiTools.drawLabelBox(graphics, TextResources.alreadyOwnedText, ScreenSize.halfScreenWidth,
						ScreenSize.halfScreenHeight, 13874758, 16777134, 0, 16776960, 0);
				break;
			case 4:
				UiTools.drawLabelBox(graphics, TextResources.purchasedText, ScreenSize.halfScreenWidth,
						ScreenSize.halfScreenHeight, 13874758, 16777134, 0, 16776960, 0);
				break;
		}
	}

	private void drawSelection(Graphics graphics) {
		graphics.setColor(-1);
		// For example, selected 5 is column 2, row 1, framed at gridX + 38, gridY + 18.
		if (selected < 9) {
			graphics.drawRect(layout.gridX + selected % 3 * 19, layout.gridY
					+ selected / 3 * 18, 18, 18);
		} else {
			graphics.drawRect(layout.gridX, layout.gridY + 54, 18, 18);
		}
	}

	private void drawSlots(Graphics graphics) {
		for (int i = 0; i < 3; i++) {
			// the sheet is drawn shifted so that each clipped cell shows its own frame
			graphics.setClip(layout.gridX + i * 19, layout.gridY, 18, 18);
			// The x works out to gridX + i; with i = 2 the clip starts at gridX + 38, so sheet
			// pixels 36 to 53 show.
			graphics.drawImage(images[3], layout.gridX + i * 18 + i - i * 18, layout.gridY, 20);
			graphics.setClip(layout.gridX + i * 19, layout.gridY + 18, 18, 18);
			graphics.drawImage(images[3], layout.gridX + i * 18 + i - i * 18, layout.gridY, 20);
			graphics.setClip(layout.gridX + i * 19, layout.gridY + 36, 18, 18);
			graphics.drawImage(images[3], layout.gridX + i * 18 + i - i * 18, layout.gridY, 20);
			// Restores the full clip so later drawing is not cut off.
			graphics.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
		}
		SpriteDraw.drawFrame(graphics, images[1], 1, 3, 18, 18, layout.gridX - 2, layout.gridY + 54);
	}

	private void drawItems(Graphics graphics) {
		// The extra slot previews frame (1, 3) of its own sheet; grid cells use column selected %
		// 3, row selected / 3.
		if (selected == 9) {
			SpriteDraw.drawFrame(graphics, images[2], 1, 3, 40, 40, layout.previewX, layout.previewY);
		} else {
			SpriteDraw.drawFrame(graphics, images[4], selected % 3, selected / 3, 40, 40, layout.previewX,
					layout.previewY);
		}
		if (items != null) {
			graphics.setFont(UiTools.smallFont);
			graphics.setClip(layout.listX, layout.listY, layout.textWidth + 5, UiTools.lineHeight * layout.rowCount);
			graphics.setColor(14858596);
			for (int i = 0; i < items.size(); i++) {
				graphics.drawString((String) items.elementAt(i), layout.listX,
						layout.listY + i * UiTools.lineHeight - scrollPos * UiTools.lineHeight
								* layout.rowCount, 20);
			}
			graphics.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
		}
	}

	public final void update() {
		// After 5 ticks, every 20th tick turns the page, wrapping to 0 after the last; a key press
		// resets tick, pausing this.
		if (tick > 5) {
			if (tick % 20 == 0) {
				scrollPos = ++scrollPos > pageCount - 1 ? 0 : scrollPos;
			}
		}
		// Wraps the counter so it cannot overflow.
		if (++tick > 100000) {
			tick = 0;
		}
	}

	public final void keyPressed(int id) {
		int key = KeyFlags.normalizeKey(id);
		// Presses within 3 ticks of the last accepted one are ignored.
		if (tick < 3) {
			return;
		}
		tick = 0;
		if (infoType == 0) {
			switch (key) {
				// Leaves the shop: resets the selection and counters, then marks the level dialog
				// finished, advances it and sets the game state to 0.
				case -7:
					tick = 0;
					GameModel.frameCounter = 0;
					layout.menuIndex = 0;
					selected = 0;
					infoType = 0;
					layout.level.dialog.finished = true;
					DialogPlayer.ready = true;
					layout.level.dialog.advance();
					GameModel.state = 0;
					return;
				case -6:
				case -5:
					infoType = 1;
					break;
				case -4:
					// -4 and -3 step through 0 to 9, wrapping at both ends.
					selected = ++selected > 9 ? 0 : selected;
					break;
				case -3:
					selected = --selected < 0 ? 9 : selected;
					break;
				// Moving down: 7 and 8 wrap to 1 and 2, 6 reaches the slot at 9, and 9 wraps to 0.
				case -2:
					if (selected == 9) {
						selected = 0;
					} else if (selected == 7 || selected == 8) {
						selected -= 6;
					} else {
						selected += 3;
					}
					break;
				// Moving up mirrors this: 0 goes to 9, 1 and 2 to 7 and 8, and 9 back to 6.
				case -1:
					if (selected == 0) {
						selected = 9;
					} else if (selected == 1 || selected == 2) {
						selected += 6;
					} else {
						selected -= 3;
					}
					break;
			}
			// Any key but -5 and -7 falls through and rebuilds the text from page 0, including -6
			// after opening the confirm popup.
			if (key == -5 || key == -7) {
				return;
			}
			scrollPos = 0;
			refreshInfo(selected);
		} else if (infoType == 1) {
			if (key == -5 || key == -6) {
				// Ownership is checked before money, so an owned good shows state 3 even when the
				// player could not pay.
				if (GameData.hasItem(GameModel.itemCatalog.goods[0][selected])) {
					infoType = 3;
				} else if (GameData.money < GameModel.itemCatalog.goods[1][selected]) {
					infoType = 2;
				} else {
					if (GameData.hasItem(GameModel.itemCatalog.goods[0][selected])) {
						return;
					}
					// The good's effect is applied before its price is taken from money.
					GameData.applyItemEffect(GameModel.itemCatalog.goods[0][selected], 1);
					GameData.money -= GameModel.itemCatalog.goods[1][selected];
					infoType = 4;
				}
			} else if (key == -7) {
				infoType = 0;
			}
		} else if (infoType == 2 || infoType == 3 || infoType == 4) {
			// Only -7 or -5 close a result popup; -6 leaves it open.
			if (key == -7 || key == -5) {
				infoType = 0;
			}
		}
	}

	public final void keyReleased(int id) {
	}

	/**
	 * Nulling layout along with the images means render() cannot run again after this call.
	 */
	public final void release() {
		if (uiSprites != null) {
			uiSprites.release();
			uiSprites = null;
		}
		for (int i = 0; i < images.length; i++) {
			if (images[i] != null) {
				images[i] = null;
			}
		}
		images = null;
		items = null;
		itemInfo = null;
		layout = null;
	}

	public final void onLeave() {
	}
}
