/*
 * Draws and drives a set of in-game menu screens: a six-button bar, an upgrade panel, save and
 * load slot pickers, two column menus, an options list, a text page, dialog pages and a shop
 * panel. The shared static GameModel.state decides which branch paint, update and handleKey take.
 * enterState turns the bar choice in model.menuIndex into a state and builds the matching panel or
 * tiled backdrop. Key handlers move between states and update the shared selected index. A
 * confirmed save sets saving, and the next update runs saveRecord, which stamps the time and
 * writes the player's data to one of two SaveDataStore slots.
 */
package ui.game;

import control.GameCanvas;
import control.GameConfig;
import control.rms.SaveDataStore;

import elements.GameData;
import elements.Mission;
import elements.TileLayer;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import tools.KeyFlags;
import tools.ScreenSize;
import tools.SpriteDraw;
import tools.TextResources;
import tools.UiTools;

import unnamed.Guard;

public final class GameScreen {
    /**
     * Used to leave this screen: screen 4 after a saved slot is chosen, screen 3 from the third
     * option row. It is also passed to every panel built here.
     */
    public GameCanvas controller = null;
    /**
     * Shared model. It supplies menuIndex, the HUD, the digit sprites in tiles[3] and
     * level.heroState for saving, plus resetCounters, which most key-driven state changes call
     * first.
     */
    public GameModel model = null;
    /**
     * Three images loaded in loadImages. Index 0 is clipped into the six bar cells by paintCells,
     * index 1 supplies the six 23 by 11 button frames for paintButtons, and index 2 is the tile
     * sheet handed to TileLayer in createBoardView.
     */
    public Image[] images = null;
    /**
     * Tiled backdrop rebuilt by createBoardView for menu indexes 0, 1, 2 and 5. paint draws it
     * first in states 5, 6, 7, 8, 9, 11 and 14, so the menu content lands on top of it.
     */
    public TileLayer boardView = null;
    /**
     * Wrapped lines for state 10. Element 0 is drawn centred as a heading and the rest
     * left-aligned. The vector is rebuilt from TextResources.textPages[2] each time state 10 is
     * entered.
     */
    public Vector messages = null;
    /**
     * One row per save slot, holding hour, minute, second, year, month and day in the order
     * saveRecord fills them. A -1 in field 0 marks the slot as empty, which paintTimestamps,
     * paintDateSlot and confirmSelection all test.
     */
    public int[][] timestamps = { { -1, -1, -1, -1, -1, -1 }, { -1, -1, -1, -1, -1, -1 } };
    /**
     * Recreated on every save by saveRecord and dropped in dispose; nothing else reads them.
     */
    public Calendar calendar;
    public Date now;
    /**
     * Panels for states 3, 4 and 5 are replaced on each enterState, and state 20 uses shopPanel.
     * Each stays null until built; paint checks for that, while update and handleKey call them
     * directly.
     */
    public FourColumnMenu equipMenu = null;
    public FiveColumnMenu itemMenu = null;
    public UpgradePanel upgradePanel = null;
    /**
     * Cursor shared by every selection state. The slot pickers wrap it within 0..1 and the option
     * and info lists within 0..2. handleResultKey and saveRecord also use it as the slot index
     * into timestamps, scores and counts.
     */
    public int selected = 0;
    public ShopPanel shopPanel = null;
    /**
     * Level shown on each slot's top line, indexed by slot. It is set from GameData.level when a
     * save is confirmed.
     */
    public int[] scores = { 0, 0 };
    public int[] counts = { 0, 0 };
    /**
     * Set when a save is confirmed and cleared by saveRecord after the store closes. While it is
     * true, state 14 shows savingText and ignores keys.
     */
    public boolean saving = false;
    /**
     * Tile maps of 13 rows by 11 columns, used by createBoardView. Values 1 to 9 outline a box: 1,
     * 2, 3 along its top row, 4, 5, 6 for its sides and interior, 7, 8, 9 along its bottom, with 0
     * elsewhere. This map puts one box in rows 3 to 7, columns 2 to 8, and serves menu index 5.
     */
    public int[][] layoutFull = { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 1, 2, 2, 2, 2, 2, 3, 0, 0 },
            { 0, 0, 4, 5, 5, 5, 5, 5, 6, 0, 0 }, { 0, 0, 4, 5, 5, 5, 5, 5, 6, 0, 0 }, { 0, 0, 4, 5, 5, 5, 5, 5, 6, 0, 0 }, { 0, 0, 7, 8, 8, 8, 8, 8, 9, 0, 0 },
            { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };
    /**
     * One box in rows 2 to 8, columns 1 to 9, used for menu indexes 1 and 2, the two slot pickers.
     */
    public int[][] layoutSide = { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 1, 2, 2, 2, 2, 2, 2, 2, 3, 0 }, { 0, 4, 5, 5, 5, 5, 5, 5, 5, 6, 0 },
            { 0, 4, 5, 5, 5, 5, 5, 5, 5, 6, 0 }, { 0, 4, 5, 5, 5, 5, 5, 5, 5, 6, 0 }, { 0, 4, 5, 5, 5, 5, 5, 5, 5, 6, 0 }, { 0, 4, 5, 5, 5, 5, 5, 5, 5, 6, 0 },
            { 0, 7, 8, 8, 8, 8, 8, 8, 8, 9, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };
    /**
     * Two stacked boxes across columns 1 to 9, one in rows 0 to 5 and one in rows 6 to 8. It is
     * used for menu index 0 behind the upgrade panel.
     */
    public int[][] layoutDefault = { { 0, 1, 2, 2, 2, 2, 2, 2, 2, 3, 0 }, { 0, 4, 5, 5, 5, 5, 5, 5, 5, 6, 0 }, { 0, 4, 5, 5, 5, 5, 5, 5, 5, 6, 0 }, { 0, 4, 5, 5, 5, 5, 5, 5, 5, 6, 0 }, { 0, 4, 5, 5, 5, 5, 5, 5, 5, 6, 0 },
            { 0, 7, 8, 8, 8, 8, 8, 8, 8, 9, 0 }, { 0, 1, 2, 2, 2, 2, 2, 2, 2, 3, 0 }, { 0, 4, 5, 5, 5, 5, 5, 5, 5, 6, 0 }, { 0, 7, 8, 8, 8, 8, 8, 8, 8, 9, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };
    // Each method runs only while its key matches the corresponding entry in Guard.keys.
    public static int stateKey14 = 17910;
    public static int stateKey15 = 18190;
    public static int stateKey16 = 4885;
    public static int stateKey17 = 21076;


    /**
     * Package-private, so only ui.game code builds it. Images load at once, but the board view and
     * panels wait until enterState.
     */
    GameScreen(GameCanvas controller, GameModel model) {
        this.controller = controller;
        this.model = model;
        init();
    }


    private void init() {
        if (stateKey14 != Guard.keys[14]) { return;}
        loadImages();
    }


    private void loadImages() {
        if (stateKey15 != Guard.keys[15]) { return;}
        // Dropping the old array first makes it unreachable before the three new images are
        // loaded.
        images = null;
        images = new Image[3];
        images[0] = UiTools.loadImage("/ui/8.png");
        images[1] = UiTools.loadImage("/ui/9.png");
        images[2] = UiTools.loadImage("/ui/6.png");
    }


    /**
     * Builds a fresh TileLayer over images[2] and fills it with the layout for model.menuIndex: 0
     * gives layoutDefault, 1 and 2 give layoutSide, 5 gives layoutFull. Any other index leaves the
     * layer with no tiles set. It reads images[2], so it depends on loadImages having run.
     */
    private void createBoardView() {
        if (stateKey15 != Guard.keys[15]) {
            return;
        }
        boardView = null;

        // The old layer is already unreachable when the collection is requested, before the
        // replacement is allocated.
        System.gc();
        boardView = new TileLayer(images[2], 16, 16);
        switch (model.menuIndex) {
            case 0:
                boardView.setTiles(layoutDefault, 176);
                break;
            case 1:
            case 2:
                boardView.setTiles(layoutSide, 176);
                break;
            case 5:
                boardView.setTiles(layoutFull, 176);
                break;
        }
    }


    /**
     * Draws the content for the current GameModel.state, then the model's HUD, then the soft-key
     * labels. Where content depends on the board view, both the board and its foreground are
     * skipped while boardView is null. The exceptions are state 5, which still renders the upgrade
     * panel, and state 11, which still draws its label box.
     */
    public final void paint(Graphics graphics) {
        if (stateKey17 != Guard.keys[17]) { return;}
        // Set once here so every branch below, and the helpers they call, draw in the small font.
        graphics.setFont(UiTools.smallFont);
        switch (GameModel.state) {
            case 3:
                if (equipMenu != null) {
                    equipMenu.render(graphics);
                }
                break;
            case 4:
                if (itemMenu != null) {
                    itemMenu.render(graphics);
                }
                break;
            case 5:
                if (boardView != null) {
                    boardView.paint(graphics);
                }
                if (upgradePanel != null) {
                    upgradePanel.render(graphics);
                }
                break;
            case 6:
                if (boardView != null) {
                    boardView.paint(graphics);
                    paintDateSlot(graphics);
                }
                break;
            case 7:
                if (boardView != null) {
                    boardView.paint(graphics);
                    paintDateSlot(graphics);
                }
                break;
            case 8:
                if (boardView != null) {
                    boardView.paint(graphics);
                    paintOptions(graphics);
                }
                break;
            case 9:
                if (boardView != null) {
                    boardView.paint(graphics);
                    paintMenuLabels(graphics);
                }
                break;
            case 10:
                paintMessageBox(graphics);
                break;
            case 11:
                if (boardView != null) {
                    boardView.paint(graphics);
                    paintDateSlot(graphics);
                }
                // Maps 15, 18, 22, 26 and 30 show saveBlockedText instead of the save prompt.
                // handleResultKey tests the same five ids, so the two lists must change together.
                if (GameConfig.mapId != 15 && GameConfig.mapId != 18 && GameConfig.mapId != 22 && GameConfig.mapId != 26 &&
                        GameConfig.mapId != 30) {
                    UiTools.drawLabelBox(graphics, TextResources.confirmSaveText, ScreenSize.halfScreenWidth,
                            ScreenSize.halfScreenHeight, 13874758, 16777134, 0, 14858596, 0);
                } else {
                    UiTools.drawLabelBox(graphics, TextResources.saveBlockedText, ScreenSize.halfScreenWidth,
                            ScreenSize.halfScreenHeight, 13874758, 16777134, 0, 14858596, 0);
                }
                break;
            case 12:
                paintHelp(graphics);
                break;
            case 13:
                paintMessage(graphics);
                break;
            case 14:
                if (boardView != null) {
                    boardView.paint(graphics);
                    paintDateSlot(graphics);
                    // saveRecord clears saving once the write ends, so the box switches from
                    // savingText to savedText on the next paint.
                    if (saving) {
                        UiTools.drawLabelBox(graphics, TextResources.savingText, ScreenSize.halfScreenWidth,
                                ScreenSize.halfScreenHeight,
                                13874758, 16777134, 0, 14858596, 0);
                    } else {
                        UiTools.drawLabelBox(graphics, TextResources.savedText, ScreenSize.halfScreenWidth,
                                ScreenSize.halfScreenHeight, 13874758,
                                16777134, 0, 14858596, 0);
                    }
                }
                break;
            case 20:
                if (shopPanel != null) {
                    shopPanel.render(graphics);
                }
                break;
        }

        // The HUD comes after the state content in every state, so it sits over panels and
        // backdrops.
        model.drawHud(graphics);
        // Upgrade hints are drawn after the HUD so the HUD does not cover them.
        if (GameModel.state == 5 && upgradePanel != null) {
            upgradePanel.drawHints(graphics);
        }
        // The dialog state shows both soft-key labels. Anchor 36 (BOTTOM|LEFT) pins one to the
        // bottom-left corner and 40 (BOTTOM|RIGHT) pins the other to the bottom-right.
        if (GameModel.state == 12) {
            graphics.setColor(16777215);
            graphics.setFont(UiTools.smallFont);
            graphics.drawString(TextResources.dialogLeftKey, 0, ScreenSize.screenHeight, 36);
            graphics.drawString(TextResources.dialogRightKey, ScreenSize.screenWidth, ScreenSize.screenHeight, 40);
        } else if (GameModel.state != 8 || GameModel.state != 0) {
            graphics.setColor(16777215);
            graphics.setFont(UiTools.smallFont);
            graphics.drawString(TextResources.backText, ScreenSize.screenWidth, ScreenSize.screenHeight, 40);
        }
    }


    /**
     * Only state 2 has an overlay: the six cell backgrounds, then the buttons over them with the
     * current menu index highlighted. paint has no state-2 branch, so this is the only place the
     * bar is drawn.
     */
    public final void drawOverlay(Graphics graphics) {
        if (stateKey17 != Guard.keys[17]) { return;}
        if (GameModel.state == 2) {
            paintCells(graphics);
            paintButtons(graphics);
        }
    }


    /**
     * Draws six cells 28 pixels apart along the bottom 29 pixels, each a clipped window onto
     * images[0] drawn 3 pixels left of the cell. Cell 0 widens left by 3 pixels to 31, cell 2 is
     * 29 wide, cells 3 and 4 shift right by 1 pixel, and cell 5 is 31 wide. For example, cell 3
     * clips from startX + 85 and draws the image at startX + 82.
     */
    private void paintCells(Graphics graphics) {
        if (stateKey15 != Guard.keys[15]) { return;}
        int startX = ScreenSize.halfScreenWidth - 85;
        int startY = ScreenSize.screenHeight - 29;

        for (int i = 0; i < 6; i++) {
            if (i == 0) {
                graphics.setClip(startX - 3, startY, 31, 29);
            } else if (i == 5) {
                graphics.setClip(startX + i * 28, startY, 31, 29);
            } else if (i > 2) {
                graphics.setClip(startX + 1 + i * 28, startY, 28, 29);
                graphics.drawImage(images[0], startX + 1 + i * 28 - 3, startY, 20);
                continue;
            } else if (i == 2) {
                graphics.setClip(startX + i * 28, startY, 29, 29);
            } else {
                graphics.setClip(startX + i * 28, startY, 28, 29);
            }
            graphics.drawImage(images[0], startX + i * 28 - 3, startY, 20);
        }
        // Restores a full-screen clip so later drawing is not cut to the last cell.
        graphics.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
    }


    /**
     * Draws frame i of images[1], 23 by 11, for each button, 20 pixels above the bottom edge at
     * halfScreenWidth - 82 + i * 28. Buttons 3 and 4 sit one pixel further right to match their
     * cells in paintCells; button 4, for example, lands at halfScreenWidth + 31. The button at
     * model.menuIndex first gets a filled rectangle of the same size, so its frame is drawn over
     * the highlight.
     */
    private void paintButtons(Graphics graphics) {
        if (stateKey16 != Guard.keys[16]) { return;}
        int startY = ScreenSize.screenHeight - 20;
        for (int i = 0; i < 6; i++) {
            if (i == model.menuIndex) {
                graphics.setColor(11731207);
                if (i < 3) {
                    graphics.fillRect(ScreenSize.halfScreenWidth - 82 + i * 28, startY, 23, 11);
                } else if (i == 5) {
                    graphics.fillRect(ScreenSize.halfScreenWidth - 82 + i * 28, startY, 23, 11);
                } else {
                    graphics.fillRect(ScreenSize.halfScreenWidth - 81 + i * 28, startY, 23, 11);
                }
            }
            if (i < 3) {
                SpriteDraw.drawRowFrame(graphics, images[1], i, 23, 11,
                        ScreenSize.halfScreenWidth - 82 + i * 28, startY);
            } else if (i == 5) {
                SpriteDraw.drawRowFrame(graphics, images[1], i, 23, 11,
                        ScreenSize.halfScreenWidth - 82 + i * 28, startY);
            } else {
                SpriteDraw.drawRowFrame(graphics, images[1], i, 23, 11,
                        ScreenSize.halfScreenWidth - 81 + i * 28, startY);
            }
        }
    }


    /**
     * Clears the screen, then places two lines around the vertical centre. Anchor 33
     * (BOTTOM|HCENTER) ends the upper line at the centre, and anchor 17 (TOP|HCENTER) starts the
     * lower line there.
     */
    private void paintHelp(Graphics graphics) {
        if (stateKey16 != Guard.keys[16]) { return;}
        GameModel.fillScreen(0, graphics);
        graphics.setColor(14858596);
        graphics.drawString(TextResources.dialogUpperLine, ScreenSize.halfScreenWidth,
                ScreenSize.halfScreenHeight, 33);
        graphics.drawString(TextResources.dialogLowerLine, ScreenSize.halfScreenWidth,
                ScreenSize.halfScreenHeight, 17);
    }


    /**
     * Same layout as paintHelp, with only the upper line.
     */
    private void paintMessage(Graphics graphics) {
        if (stateKey16 != Guard.keys[16]) { return;}
        GameModel.fillScreen(0, graphics);
        graphics.setColor(14858596);
        graphics.drawString(TextResources.dialogMessage, ScreenSize.halfScreenWidth,
                ScreenSize.halfScreenHeight, 33);
    }


    /**
     * Lists three info labels in 24-pixel rows starting 51 pixels above the centre, drawing the
     * highlight first so the text sits on it. The y term centres text in its row as row top + 12 -
     * fontHeight / 2; for row 1 that is halfScreenHeight - 27 + 12 - fontHeight / 2. Every row
     * shares one x, set half a label width left of centre.
     */
    private void paintMenuLabels(Graphics graphics) {
        if (stateKey14 != Guard.keys[14]) { return;}
        for (int i = 0; i < 3; i++) {
            paintHighlight(graphics, i);
            graphics.setColor(14858596);
            graphics.drawString(TextResources.infoLabels[i],
                    ScreenSize.halfScreenWidth - (UiTools.smallFont.stringWidth(TextResources.optionLabels[0]) >> 1),
                    ScreenSize.halfScreenHeight - 51 + i * 24 + 12 - UiTools.fontHeight / 2, 20);
        }
    }


    /**
     * Draws three nested filled rectangles inset 2, 5 and 7 pixels, each leaving 30 pixels clear
     * at the bottom, since height is screenHeight - 30 minus twice the inset. Later lines start at
     * x = 9, the margin that the 18-pixel width cut in wrapText leaves on each side, and step down
     * by lineHeight.
     */
    private void paintMessageBox(Graphics graphics) {
        if (stateKey15 != Guard.keys[15]) { return;}
        GameModel.fillScreen(0, graphics);
        graphics.setColor(13874758);
        graphics.fillRect(2, 2, ScreenSize.screenWidth - 4,
                ScreenSize.screenHeight - 30 - 4);
        graphics.setColor(16777134);
        graphics.fillRect(5, 5, ScreenSize.screenWidth - 10,
                ScreenSize.screenHeight - 30 - 10);
        graphics.setColor(0);
        graphics.fillRect(7, 7, ScreenSize.screenWidth - 14,
                ScreenSize.screenHeight - 30 - 14);
        graphics.setColor(14858596);
        if (messages != null) {
            graphics.drawString((String) messages.elementAt(0),
                    ScreenSize.halfScreenWidth, 9, 17);
            for (int i = 1; i < messages.size(); i++) {
                graphics.drawString((String) messages.elementAt(i),
                        9, 10 + i * UiTools.lineHeight, 20);
            }
        }
    }


    /**
     * Highlights the selected slot with a 134 by 38 bar starting 67 pixels above the centre. Slot
     * 0 covers halfScreenHeight - 67 to - 29 and slot 1 covers - 29 to + 9, which are the bands
     * paintTimestamps fills. The bottom-right hint depends on state: state 7 shows noSaveText when
     * both slots are empty and chooseLoadSlotText otherwise, while states 6, 11 and 14 show
     * saveSlotHint.
     */
    private void paintDateSlot(Graphics graphics) {
        if (stateKey17 != Guard.keys[17]) { return;}
        graphics.setColor(1986327);
        graphics.fillRect(ScreenSize.halfScreenWidth - 67,
                ScreenSize.halfScreenHeight - 67 + selected * 38, 134, 38);
        graphics.setColor(14858596);
        if (GameModel.state == 7 && timestamps[0][0] == -1 && timestamps[1][0] == -1) {
            graphics.drawString(TextResources.noSaveText,
                    ScreenSize.halfScreenWidth + 67, ScreenSize.halfScreenHeight + 34, 40);
        } else if (GameModel.state == 7) {
            graphics.drawString(TextResources.chooseLoadSlotText,
                    ScreenSize.halfScreenWidth + 67, ScreenSize.halfScreenHeight + 34, 40);
        } else {
            graphics.drawString(TextResources.saveSlotHint,
                    ScreenSize.halfScreenWidth + 67, ScreenSize.halfScreenHeight + 34, 40);
        }
        paintTimestamps(graphics);
    }


    private void paintOptions(Graphics graphics) {
        if (stateKey14 != Guard.keys[14]) { return;}
        for (int i = 0; i < 3; i++) {
            paintHighlight(graphics, i);
            graphics.setColor(14858596);
            graphics.drawString(TextResources.optionLabels[i],
                    ScreenSize.halfScreenWidth - (UiTools.smallFont.stringWidth(TextResources.optionLabels[0]) >> 1),
                    ScreenSize.halfScreenHeight - 51 + i * 24 + 12 - UiTools.fontHeight / 2, 20);
            if (i == 1) {
                if (GameConfig.musicOn) {
                    graphics.drawString(TextResources.optionLabels[3],
                            ScreenSize.halfScreenWidth + 10, ScreenSize.halfScreenHeight - 51 + i * 24 + 12 - UiTools.fontHeight / 2, 20);
                } else {
                    graphics.drawString(TextResources.optionLabels[4],
                            ScreenSize.halfScreenWidth + 10, ScreenSize.halfScreenHeight - 51 + i * 24 + 12 - UiTools.fontHeight / 2, 20);
                }
            }
        }
    }


    /**
     * For each non-empty slot, draws time fields on the left and date fields on the right from the
     * digit sprites in model.tiles[3], plus a level line at the top of the slot's band. Slot 1
     * repeats the layout 38 pixels lower, the same step paintDateSlot uses. Column frame 11 fills
     * the gaps between time fields and frame 10 the gaps between date fields.
     */
    private void paintTimestamps(Graphics graphics) {
        if (stateKey14 != Guard.keys[14]) { return;}
        if (timestamps[0][0] != -1) {
            // Time fields sit at halfScreenWidth - 60, - 43 and - 25, with frame 11 at - 49 and -
            // 31.
            UiTools.drawDigits(graphics, model.tiles[3],
                    ScreenSize.halfScreenWidth - 60, ScreenSize.halfScreenHeight - 37, 5, 8, UiTools.digitCount(22), timestamps[0][0], 1);
            SpriteDraw.drawColumnFrame(graphics, model.tiles[3], 11, 5, 8, ScreenSize.halfScreenWidth - 60 + 11,
                    ScreenSize.halfScreenHeight - 37);
            UiTools.drawDigits(graphics, model.tiles[3],
                    ScreenSize.halfScreenWidth - 60 + 17, ScreenSize.halfScreenHeight - 37, 5, 8, UiTools.digitCount(22), timestamps[0][1], 1);
            SpriteDraw.drawColumnFrame(graphics, model.tiles[3], 11, 5, 8,
                    ScreenSize.halfScreenWidth - 60 + 29, ScreenSize.halfScreenHeight - 37);
            UiTools.drawDigits(graphics, model.tiles[3],
                    ScreenSize.halfScreenWidth - 60 + 35, ScreenSize.halfScreenHeight - 37, 5, 8,
                    UiTools.digitCount(22), timestamps[0][2], 1);
            // Date fields start at halfScreenWidth + 8, + 37 and + 54, with frame 10 at + 32 and +
            // 48. The year gets the width from digitCount(4444) and every other field the width
            // from digitCount(22).
            UiTools.drawDigits(graphics, model.tiles[3],
                    ScreenSize.halfScreenWidth + 8, ScreenSize.halfScreenHeight - 37, 5, 8, UiTools.digitCount(4444), timestamps[0][3], 1);
            SpriteDraw.drawColumnFrame(graphics, model.tiles[3], 10, 5, 8,
                    ScreenSize.halfScreenWidth + 8 + 24, ScreenSize.halfScreenHeight - 37);
            UiTools.drawDigits(graphics, model.tiles[3],
                    ScreenSize.halfScreenWidth + 8 + 29, ScreenSize.halfScreenHeight - 37, 5, 8,
                    UiTools.digitCount(22), timestamps[0][4], 1);
            SpriteDraw.drawColumnFrame(graphics, model.tiles[3], 10, 5, 8,
                    ScreenSize.halfScreenWidth + 8 + 40, ScreenSize.halfScreenHeight - 37);
            UiTools.drawDigits(graphics, model.tiles[3],
                    ScreenSize.halfScreenWidth + 8 + 46, ScreenSize.halfScreenHeight - 37, 5, 8,
                    UiTools.digitCount(22), timestamps[0][5], 1);
            graphics.setColor(14858596);
            // Anchor 17 (TOP|HCENTER) centres the level line on the top edge of slot 0's band.
            graphics.drawString(new StringBuffer().append(TextResources.levelText).append(scores[0]).toString(),
                    ScreenSize.halfScreenWidth, ScreenSize.halfScreenHeight - 67, 17);
        }
        if (timestamps[1][0] != -1) {
            UiTools.drawDigits(graphics, model.tiles[3],
                    ScreenSize.halfScreenWidth - 60, ScreenSize.halfScreenHeight, 5, 8, UiTools.digitCount(22), timestamps[1][0], 1);
            SpriteDraw.drawColumnFrame(graphics, model.tiles[3], 11, 5, 8,
                    ScreenSize.halfScreenWidth - 60 + 11, ScreenSize.halfScreenHeight);
            UiTools.drawDigits(graphics, model.tiles[3],
                    ScreenSize.halfScreenWidth - 60 + 17, ScreenSize.halfScreenHeight, 5, 8,
                    UiTools.digitCount(22), timestamps[1][1], 1);
            SpriteDraw.drawColumnFrame(graphics, model.tiles[3], 11, 5, 8,
                    ScreenSize.halfScreenWidth - 60 + 29, ScreenSize.halfScreenHeight);
            UiTools.drawDigits(graphics, model.tiles[3],
                    ScreenSize.halfScreenWidth - 60 + 35, ScreenSize.halfScreenHeight, 5, 8,
                    UiTools.digitCount(22), timestamps[1][2], 1);
            UiTools.drawDigits(graphics, model.tiles[3],
                    ScreenSize.halfScreenWidth + 8, ScreenSize.halfScreenHeight, 5, 8, UiTools.digitCount(4444), timestamps[1][3], 1);
            SpriteDraw.drawColumnFrame(graphics, model.tiles[3], 10, 5, 8,
                    ScreenSize.halfScreenWidth + 8 + 24, ScreenSize.halfScreenHeight);
            UiTools.drawDigits(graphics, model.tiles[3],
                    ScreenSize.halfScreenWidth + 8 + 29, ScreenSize.halfScreenHeight, 5, 8,
                    UiTools.digitCount(22), timestamps[1][4], 1);
            SpriteDraw.drawColumnFrame(graphics, model.tiles[3], 10, 5, 8,
                    ScreenSize.halfScreenWidth + 8 + 40, ScreenSize.halfScreenHeight);
            UiTools.drawDigits(graphics, model.tiles[3],
                    ScreenSize.halfScreenWidth + 8 + 46, ScreenSize.halfScreenHeight, 5, 8,
                    UiTools.digitCount(22), timestamps[1][5], 1);
            graphics.setColor(14858596);
            // Adding 38 moves the level line to the top of slot 1's band, halfScreenHeight - 29.
            graphics.drawString(new StringBuffer().append(TextResources.levelText).append(scores[1]).toString(),
                    ScreenSize.halfScreenWidth, ScreenSize.halfScreenHeight - 67 + 38, 17);
        }
    }


    /**
     * Fills a 102-pixel bar behind the row only when it is the selected one. Rows are 24 pixels
     * apart from halfScreenHeight - 51, and the last row, index 2, is filled 23 high instead of
     * 24.
     */
    private void paintHighlight(Graphics graphics, int index) {
        if (stateKey15 != Guard.keys[15]) { return;}
        if (index == selected) {
            graphics.setColor(1986327);
            if (selected == 2) {
                graphics.fillRect(ScreenSize.halfScreenWidth - 51,
                        ScreenSize.halfScreenHeight - 51 + index * 24, 102, 23);
            } else {
                graphics.fillRect(ScreenSize.halfScreenWidth - 51,
                        ScreenSize.halfScreenHeight - 51 + index * 24, 102, 24);
            }
        }
    }


    /**
     * Per-frame step that forwards to whichever panel owns the current state. In state 14 it runs
     * saveRecord, which writes only while saving is true, so each confirmed save is written once.
     * Panels for states 3, 4 and 5 come from enterState, so it must have run before those states
     * are reached.
     */
    public final void update() {
        if (stateKey16 != Guard.keys[16]) { return;}
        if (GameModel.state == 4) {
            itemMenu.update();
        } else if (GameModel.state == 3) {
            equipMenu.update();
        } else if (GameModel.state == 5) {
            upgradePanel.update();
        } else if (GameModel.state == 20) {
            shopPanel.update();
        } else if (GameModel.state == 14) {
            saveRecord();
        }
    }


    /**
     * Routes a key to the handler for the current state. States 10 and 12 compare raw key codes,
     * while the list handlers normalise codes through KeyFlags.normalizeKey first. State 10
     * returns to state 8 on -5 or -7, and any key in state 13 goes to state 6. In state 14 a key
     * returns to 6 only once saving has finished.
     */
    public final void handleKey(int keyCode) {
        if (stateKey14 != Guard.keys[14]) { return;}
        switch (GameModel.state) {
            case 3:
                equipMenu.keyPressed(keyCode);
                break;
            case 4:
                itemMenu.keyPressed(keyCode);
                break;
            case 5:
                upgradePanel.keyPressed(keyCode);
                break;
            case 6:
                handleConfirmKey(keyCode);
                break;
            case 7:
                handleMenuKey(keyCode);
                break;
            case 8:
                handleOptionKey(keyCode);
                break;
            case 9:
                handleListKey(keyCode);
                break;
            case 10:
                switch (keyCode) {
                    case -5:
                    case -7:
                        model.resetCounters();
                        GameModel.state = 8;
                        break;
                }
                break;
            case 11:
                handleResultKey(keyCode);
                break;
            case 12:
                handleDialogKey(keyCode);
                break;
            case 13:
                model.resetCounters();
                GameModel.state = 6;
                break;
            case 14:
                if (!saving) {
                    GameModel.state = 6;
                }
                break;
            case 20:
                shopPanel.keyPressed(keyCode);
                break;
        }
    }


    /**
     * Turns the bar choice in model.menuIndex into a state. Index 0 builds the board and a new
     * UpgradePanel (state 5); 1 and 2 build the board for the save picker (6) and load picker (7).
     * Indexes 3 and 4 build new four- and five-column menus (states 3 and 4), and 5 builds the
     * board for options (8). Other indexes change only frameCounter.
     */
    public final void enterState() {
        if (stateKey16 != Guard.keys[16]) { return;}
        GameModel.frameCounter = 0;
        switch (model.menuIndex) {
            case 0:
                createBoardView();
                upgradePanel = null;
                upgradePanel = new UpgradePanel(controller, model);
                upgradePanel.resetState();
                GameModel.state = 5;
                break;
            case 1:
                createBoardView();
                GameModel.state = 6;
                break;
            case 2:
                createBoardView();
                GameModel.state = 7;
                break;
            case 3:
                equipMenu = null;
                equipMenu = new FourColumnMenu(controller, model);
                equipMenu.open();
                GameModel.state = 3;
                break;
            case 4:
                itemMenu = null;
                itemMenu = new FiveColumnMenu(controller, model);
                itemMenu.open();
                GameModel.state = 4;
                break;
            case 5:
                createBoardView();
                GameModel.state = 8;
                break;
            default:
        }
    }


    /**
     * Load-picker keys. -2 and -4 step selected forward and -1 and -3 step it back, wrapping
     * within 0..1. -5 tries to load the chosen slot, and -7 leaves to state 0.
     */
    private void handleMenuKey(int keyCode) {
        if (stateKey15 != Guard.keys[15]) { return;}
        switch (KeyFlags.normalizeKey(keyCode)) {
            default:
                break;

            case -5:
                confirmSelection();
                break;

            case -4:
            case -2:
                ++selected;
                if (selected > 1) {
                    selected = 0;
                }
                break;

            case -3:
            case -1:
                --selected;
                if (selected < 0) {
                    selected = 1;
                }
                break;

            case -7:
                model.resetCounters();
                GameModel.state = 0;
                break;
        }
    }


    /**
     * Loads only a slot whose field 0 is not -1; choosing an empty slot does nothing. On success
     * it sets saveSlot and loadSaved in GameConfig before switching the controller to screen 4, so
     * both are already set when that switch happens.
     */
    private void confirmSelection() {
        if (stateKey16 != Guard.keys[16]) { return;}
        if (timestamps[0][0] != -1 && selected == 0) {
            GameConfig.saveSlot = 0;
            GameConfig.loadSaved = true;
            controller.switchScreen(4);
        } else if (timestamps[1][0] != -1 && selected == 1) {
            GameConfig.saveSlot = 1;
            GameConfig.loadSaved = true;
            controller.switchScreen(4);
        }
    }


    /**
     * -7 leaves to state 0 and -6 moves on to state 13; other keys are ignored. Both paths reset
     * the model's counters first.
     */
    private void handleDialogKey(int keyCode) {
        if (stateKey16 != Guard.keys[16]) { return;}
        switch (keyCode) {
            case -7:
                model.resetCounters();
                GameModel.state = 0;
                break;
            case -6:
                model.resetCounters();
                GameModel.state = 13;
                break;
        }
    }


    /**
     * Keys for the save confirmation in state 11. On the five save-blocked maps, any key returns
     * to state 0. Elsewhere, -5 or -6 record the current level and health for the selected slot,
     * set saving and move to state 14, where the next update writes the record. -7 goes back to
     * the slot picker (6).
     */
    private void handleResultKey(int keyCode) {
        if (stateKey17 != Guard.keys[17]) { return;}
        if (GameConfig.mapId == 15 || GameConfig.mapId == 18 || GameConfig.mapId == 22 ||
                GameConfig.mapId == 26 || GameConfig.mapId == 30) {
            model.resetCounters();
            GameModel.state = 0;
        } else if (keyCode == -6 || keyCode == -5) {
            saving = true;
            scores[selected] = elements.GameData.level;
            counts[selected] = elements.GameData.currentHealth;
            GameModel.state = 14;
        } else if (keyCode == -7) {
            GameModel.state = 6;
        }
    }


    /**
     * Writes the full record to slot selected through SaveDataStore. The order is the map id with
     * seven hero state values, the item slots, four six-value groups, one kind per mission, the
     * skill slots, then close. Clearing saving last switches state 14 from savingText to savedText
     * and lets keys leave it.
     */
    private void saveRecord() {
        if (stateKey14 != Guard.keys[14]) { return;}
        if (saving) {
            calendar = null;
            now = null;
            System.gc();
            // Calendar.getInstance already holds the current time, so fields 11, 12 and 13
            // (HOUR_OF_DAY, MINUTE, SECOND) are read before setTime. Fields 1, 2 and 5 are YEAR,
            // MONTH and DAY_OF_MONTH; MONTH counts from 0, so a value of 2 is stored as 3.
            calendar = Calendar.getInstance();
            now = new Date();
            timestamps[selected][0] = calendar.get(11);
            timestamps[selected][1] = calendar.get(12);
            timestamps[selected][2] = calendar.get(13);
            calendar.setTime(now);
            timestamps[selected][3] = calendar.get(1);
            timestamps[selected][4] = calendar.get(2) + 1;
            timestamps[selected][5] = calendar.get(5);
            SaveDataStore saveStore = new SaveDataStore();
            saveStore.open(selected);
            saveStore.saveSettings(new int[] { GameConfig.mapId,
                    model.level.heroState[0],
                    model.level.heroState[1],
                    model.level.heroState[2],
                    model.level.heroState[3],
                    model.level.heroState[4],
                    model.level.heroState[5],
                    model.level.heroState[6] });
            saveStore.saveQuads(GameData.itemSlots);
            // The third group repeats the timestamp just taken. The fourth pads three zeros after
            // the three stat bonuses to fill six values.
            saveStore.saveSextets(new int[][] { { GameData.money,
                    GameData.experience,
                    GameData.gems,
                    GameData.currentHealth,
                    GameData.levelBonus,
                    GameData.baseDefense },
                    { GameData.level,
                            GameData.baseAttack,
                            GameData.equipSlots[0],
                            GameData.equipSlots[1],
                            GameData.equipSlots[2],
                            GameData.equipSlots[3] },
                    { timestamps[selected][0],
                            timestamps[selected][1],
                            timestamps[selected][2],
                            timestamps[selected][3],
                            timestamps[selected][4],
                            timestamps[selected][5] },
                    { GameData.statBonuses[0],
                            GameData.statBonuses[1],
                            GameData.statBonuses[2],
                            0,
                            0,
                            0 } });
            // Missions are looked up by the string keys "1" to missionCount, so the mission keyed
            // i + 1 is stored at index i.
            int[] missions = new int[GameModel.missionLoader.missionCount];
            for (int i = 0; i < missions.length; i++) {
                missions[i] = ((Mission) GameModel.missionLoader.missions.get(Integer.toString(i + 1))).kind;
            }
            saveStore.saveList(missions);
            saveStore.saveQuintets(GameData.skillSlots);
            saveStore.close();
            saving = false;
        }
    }


    /**
     * Info-list keys. -2/-4 and -1/-3 cycle selected through 0..2. -5 or -6 wrap every string of
     * TextResources.textPages[2] to screenWidth - 18 pixels into a new messages vector and show it
     * in state 10. -7 returns to options (8).
     */
    private void handleListKey(int keyCode) {
        if (stateKey15 != Guard.keys[15]) { return;}
        switch (KeyFlags.normalizeKey(keyCode)) {
            default:
                break;

            case -4:
            case -2:
                ++selected;
                if (selected > 2) {
                    selected = 0;
                }
                break;

            case -3:
            case -1:
                --selected;
                if (selected < 0) {
                    selected = 2;
                }
                break;

            case -6:
            case -5:
                messages = null;
                System.gc();
                messages = new Vector();
                for (int i = 0; i < TextResources.textPages[2].length; i++) {
                    UiTools.wrapText(messages, TextResources.textPages[2][i],
                            ScreenSize.screenWidth - 18, 0);
                }
                GameModel.state = 10;
                break;

            case -7:
                model.resetCounters();
                GameModel.state = 8;
                break;
        }
    }


    /**
     * Save-picker keys. -5 or -6 move to state 11 to confirm saving into selected, the cursor
     * wraps within 0..1, and -7 leaves to state 0.
     */
    private void handleConfirmKey(int keyCode) {
        if (stateKey17 != Guard.keys[17]) { return;}
        switch (KeyFlags.normalizeKey(keyCode)) {
            default:
                break;

            case -6:
            case -5:
                GameModel.state = 11;
                break;

            case -4:
            case -2:
                ++selected;
                if (selected > 1) {
                    selected = 0;
                }
                break;

            case -3:
            case -1:
                --selected;
                if (selected < 0) {
                    selected = 1;
                }
                break;

            case -7:
                model.resetCounters();
                GameModel.state = 0;
                break;
        }
    }


    /**
     * Row 0 opens the same text page as handleListKey in state 10. Row 1 flips GameConfig.musicOn
     * and starts or stops musicPlayer to match the new value. Row 2 switches the controller to
     * screen 3. The cursor wraps within 0..2, and -7 leaves to state 0.
     */
    private void handleOptionKey(int keyCode) {
        if (stateKey15 != Guard.keys[15]) { return;}
        switch (KeyFlags.normalizeKey(keyCode)) {
            default:
                break;

            case -6:
            case -5:
                if (selected == 0) {
                    model.resetCounters();
                    messages = null;
                    System.gc();
                    messages = new Vector();
                    for (int i = 0; i < TextResources.textPages[2].length; i++) {
                        UiTools.wrapText(messages, TextResources.textPages[2][i],
                                ScreenSize.screenWidth - 18, 0);
                    }
                    GameModel.state = 10;
                } else if (selected == 1) {
                    GameConfig.musicOn = !GameConfig.musicOn;
                    if (GameConfig.musicOn) {
                        GameConfig.musicPlayer.start();
                    } else {
                        GameConfig.musicPlayer.stop();
                    }
                } else if (selected == 2) {

                    controller.switchScreen(3);
                }
                break;

            case -4:
            case -2:
                ++selected;
                if (selected > 2) {
                    selected = 0;
                }
                break;

            case -3:
            case -1:
                --selected;
                if (selected < 0) {
                    selected = 2;
                }
                break;

            case -7:
                model.resetCounters();
                GameModel.state = 0;
                break;
        }
    }


    /**
     * Drops every image, the board layer, the text, the calendar fields and each panel. Panels get
     * release and the layer gets clear before their references are dropped, with collection
     * requests between groups. loadImages is private and only init calls it, so a disposed screen
     * has no way to get its images back.
     */
    public final void dispose() {
        if (stateKey17 != Guard.keys[17]) { return;}
        for (int i = 0; i < images.length; i++) {
            if (images[i] != null) {
                images[i] = null;
            }
        }
        images = null;
        if (boardView != null) {
            boardView.clear();
            boardView = null;
        }
        if (messages != null) {
            messages = null;
        }
        System.gc();
        calendar = null;
        now = null;
        if (equipMenu != null) {
            equipMenu.release();
            equipMenu = null;
        }
        if (itemMenu != null) {
            itemMenu.release();
            itemMenu = null;
        }
        System.gc();
        if (upgradePanel != null) {
            upgradePanel.release();
            upgradePanel = null;
        }
        if (shopPanel != null) {
            shopPanel.release();
            shopPanel = null;
        }
        System.gc();
    }
}
