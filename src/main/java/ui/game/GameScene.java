/*
 * Runs the overworld scene: it scrolls a tile map, walks the hero, fights enemies and bosses, and
 * hands touched characters to an EventDialogPanel. The static sceneMode picks what update, render
 * and keyPressed do each tick. keyPressed and keyReleased only set heldKey and the hero's
 * animation. update does the stepping, collisions and boss logic, and render draws the result in
 * back-to-front order. Map scroll state lives in the static ScrollMap fields, and hero coordinates
 * are relative to the view. Every method except the constructor first compares one static guard
 * tag with the matching Guard.tags entry and does nothing, or returns false or 0, when they
 * differ.
 */
package ui.game;

import elements.AnimatedSprite;
import elements.ElementConfig;
import elements.GameData;
import elements.Npc;
import elements.SceneLoader;
import elements.ScrollMap;
import dialog.DialogPlayer;
import tools.KeyFlags;
import tools.NodeChain;
import tools.ScreenSize;
import tools.TextResources;
import tools.UiTools;
import control.GameConfig;
import control.GameCanvas;
import unnamed.Guard;
import ui.Screen;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * step() does the one-time build in phase 0. update(), render() and the input handlers dereference
 * tileMap, hero, sceneData, eventPanel and mapImage, and only initScene (called from step) and
 * restore() create those, so step must have run first.
 */
public final class GameScene extends Screen {
    /**
     * Holds the trigger grid (triggerMap) and the wrap offsets into mapImage; the view position
     * itself is kept in the static ScrollMap fields, so it outlives this object.
     */
    public ScrollMap tileMap = null;
    public SceneLoader sceneData = null;
    private EventDialogPanel eventPanel = null;
    /**
     * Mode values used here: 0 walking and fighting, 1 dialog, 2 timed message list, 3 yes/no
     * prompt, 5 death sequence. Any other value makes update, render and keyPressed do nothing
     * mode-specific. It is static, so step() resets it to 0 for each new scene.
     */
    public static int sceneMode = 0;
    public AnimatedSprite hero = null;
    public DialogPlayer dialog = null;
    /**
     * Scratch reference shared by collectVisibleSprites, update and handleMenu. handleMenu reads
     * whatever update last stored here, so assign it before calling handleMenu.
     */
    public Npc currentSprite = null;
    private Image mapImage = null;
    public boolean dialogOpen = false;
    private boolean exitPending = false;
    /**
     * Current choice of the mode-3 prompt. Any direction key flips it, and cancelling sets it back
     * to true.
     */
    private boolean selectYes = true;
    /**
     * Stage of the map-name banner: 0 sliding open, 1 holding, 2 sliding shut, 3 finished. render
     * stops drawing the banner at 3.
     */
    public int animStep = 0;
    /**
     * Per-scene tick counter. step starts it at 2 and some transitions reset it to 0. The banner
     * waits until it passes 5 (slide) and 6 (drawing), and mode 2 pages on multiples of 15.
     */
    public int tickCount = 0;
    /**
     * Tick counter shared across scenes. It paces the death animation (even ticks) and the boss
     * toggles (every 10th or 25th tick).
     */
    public static int globalTick;
    /**
     * Last code from tryMove: 0 for a free step, otherwise the blocking trigger value. update
     * sorts it into the ranges 2–9, 11–50 and 51–100.
     */
    public static int lastMoveResult = 0;
    /**
     * Snapshot used to rebuild the scene. Layout: 0 viewCol, 1 viewRow, 2 pixelOffsetX, 3
     * pixelOffsetY, 4 hero x, 5 hero y, 6 a hero frame or row (or 1 for key -7). restore() and a
     * saved-game initScene read it back in that order.
     */
    public int[] heroState = new int[7];
    /**
     * Linked list of GameEffect nodes. render draws each one in screen coordinates, and mode-0
     * update ages them and unlinks any whose age reads 6.
     */
    public NodeChain spriteList = new NodeChain();
    public GameEffect currentEffect = null;
    /**
     * Direction currently walked: 0 for none, else -1 up, -2 down, -3 left, -4 right, judging by
     * how update moves the hero. Static, and cleared by most hit, event and death paths so the
     * hero stops walking.
     */
    public static int heldKey = 0;
    /**
     * Six message slots for mode 2. update clears them all once it runs off the end or meets an
     * empty slot.
     */
    public String[] messages = new String[6];
    public int messageIndex = 0;
    public GameModel host = null;
    /**
     * Ticks spent in banner stage 1. At 20 the banner starts closing.
     */
    public int waitTicks = 0;
    /**
     * How far, in pixels, the banner halves have slid. It ranges from 0 to half the name's width.
     */
    public int textOffset = 0;
    /**
     * Graphics of mapImage. It is handed to every tileMap.scroll call so the scrolled map can be
     * drawn into the off-screen image.
     */
    public Graphics mapGraphics = null;
    /**
     * Death-animation step. It rises on every second globalTick in mode 5: at 4 the effects are
     * cleared, and past 8 the game-over screen is drawn and a key press leaves the scene.
     */
    int fadeTicks = 0;
    /**
     * Margins that centre maps smaller than the view. They are set in initScene, applied as a
     * translate in render, and stay 0 for maps at least as large as the screen.
     */
    int offsetX;
    int offsetY;
    /**
     * Sprites to update and draw this tick, rebuilt by collectVisibleSprites and kept in ascending
     * y order.
     */
    public Vector visibleSprites = new Vector();
    /**
     * Sheet for the current boss's children. null means the child grid still has to be built,
     * which is why a boss kill sets it back to null.
     */
    Image bossImage = null;
    /**
     * Counter whose meaning depends on the boss kind: a column cursor, a 0–24 phase, a knife
     * return count, or a shot timer.
     */
    public int animIndex = 0;
    /**
     * Grid of boss minions or projectiles, shaped per kind: 6x5, 3x5, 1x3, 1x1 or 5x5. It is
     * tested for hits against the hero and freed when a boss dies.
     */
    Npc[][] childSprites = null;
    /**
     * Prompt drawn one character at a time, each bobbing, under the game-over text.
     */
    private String titleText = new String(TextResources.pressAnyKeyText);
    private int titleWidth = UiTools.textWidth(TextResources.pressAnyKeyText);
    /**
     * Bob height per index. A 1-2-3-3-2-1 bump sits at indices 7 to 12 and every other entry is 0.
     */
    private int[] bobTable = {0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 3, 2, 1, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Starts at 6. In mode 5 past fadeTicks 8 it rises each tick and wraps back to 6 after 19.
     */
    private int bobIndex = 6;
    public static int guardTag0 = 24024;
    public static int guardTag1 = 56605;
    public static int guardTag2 = 5864;
    public static int guardTag3 = 46213;
    public static int guardTag4 = 24035;
    public static int guardTag5 = 32703;
    public static int guardTag6 = 43445;
    public static int guardTag7 = 10918;

    /**
     * Only stores the collaborators. Maps, hero and panels are built later by step().
     */
    public GameScene(GameModel model, GameCanvas controller) {
        this.controller = controller;
        this.host = model;
    }

    /**
     * Phase 0 builds the panel, the off-screen map image and the scene, then reports true without
     * advancing the phase. Any other phase is advanced by one and reported as false.
     */
    public final boolean step() {
        if (guardTag6 != Guard.tags[6]) {
            return false;
        }
        switch (super.phase) {
            case 0:
                sceneMode = 0;
                this.eventPanel = null;
                this.eventPanel = new EventDialogPanel(this.host, this);
                // Sized one tile wider and taller than the view on each side, rounded up to whole
                // tiles. Example: screenWidth 240 and viewHeight 200 give 272 x (200 + 64 − 8) =
                // 272 x 256, which is 17 x 16 tiles, matching the ScrollMap built in initScene.
                this.mapImage = Image.createImage(ScreenSize.screenWidth + 32, GameConfig.viewHeight + 32 + 32 - GameConfig.viewHeight % 16);
                this.mapGraphics = this.mapImage.getGraphics();
                this.mapGraphics.setColor(0);
                this.mapGraphics.setClip(0, 0, ScreenSize.screenWidth + 32, GameConfig.viewHeight + 32 + 32 - GameConfig.viewHeight % 16);
                this.mapGraphics.fillRect(0, 0, ScreenSize.screenWidth + 32, GameConfig.viewHeight + 32 + 32 - GameConfig.viewHeight % 16);
                // Loads the map and scene, places the hero and paints the initial layers into
                // mapGraphics, so the black fill must come first.
                initScene(this.mapGraphics);
                this.tickCount = 2;
                this.textOffset = 0;
                this.animStep = 0;
                return true;
            default:
                super.phase++;
                return false;
        }
    }

    /**
     * Input only changes state here. Walking itself happens in update through heldKey, and modes 2
     * and 4 ignore keys.
     */
    public final void keyPressed(int i) {
        if (guardTag5 != Guard.tags[5]) {
            return;
        }
        switch (sceneMode) {
            case 0:
                // Both the normalised code and the digit codes 50, 52, 54 and 56 (MIDP KEY_NUM2,
                // 4, 6, 8) lead to the same direction branches.
                switch (KeyFlags.normalizeKey(i)) {
                    // Snapshots the view and hero position with 1 in slot 6 but stays in the
                    // scene.
                    case -7:
                        this.heroState[0] = ScrollMap.viewCol;
                        this.heroState[1] = ScrollMap.viewRow;
                        this.heroState[2] = ScrollMap.pixelOffsetX;
                        this.heroState[3] = ScrollMap.pixelOffsetY;
                        this.heroState[4] = this.hero.getX();
                        this.heroState[5] = this.hero.getY();
                        this.heroState[6] = 1;
                        return;
                    // Snapshots the view, the hero and its current frame, stops walking, and sets
                    // GameModel.state to 2. restore() later rebuilds from this snapshot.
                    case -6:
                        this.heroState[0] = ScrollMap.viewCol;
                        this.heroState[1] = ScrollMap.viewRow;
                        this.heroState[2] = ScrollMap.pixelOffsetX;
                        this.heroState[3] = ScrollMap.pixelOffsetY;
                        this.heroState[4] = this.hero.getX();
                        this.heroState[5] = this.hero.getY();
                        this.heroState[6] = this.hero.sequenceIndex;
                        this.tickCount = 0;
                        GameModel.frameCounter = 0;
                        heldKey = 0;
                        GameModel.state = 2;
                        return;
                    // Starts the walk animation for the direction and records it in heldKey. The
                    // actual step is taken on each update while the key stays held.
                    case -4:
                    case 54:
                        this.hero.setSequence(AnimatedSprite.attackFrames[3]);
                        heldKey = -4;
                        return;
                    case -3:
                    case 52:
                        this.hero.setSequence(AnimatedSprite.attackFrames[2]);
                        heldKey = -3;
                        return;
                    case -2:
                    case 56:
                        this.hero.setSequence(AnimatedSprite.attackFrames[1]);
                        heldKey = -2;
                        return;
                    case -1:
                    case 50:
                        this.hero.setSequence(AnimatedSprite.attackFrames[0]);
                        heldKey = -1;
                        return;
                    // Key 1 (code 49) only acts when skillSlots[3][4] is not -1. It then sets
                    // health to the maximum and asks consumeItem(5, 1), setting showHint when that
                    // reports true.
                    case 49:
                        if (GameData.skillSlots[3][4] != -1) {
                            GameData.currentHealth = GameData.maxHealth;
                            if (GameData.consumeItem(5, 1)) {
                                this.host.showHint = true;
                                return;
                            }
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 1:
                // In dialog mode only code -5 or digit 5 is forwarded, and only while the dialog
                // panel is open.
                if ((i == -5 || i == 53) && this.dialogOpen) {
                    this.eventPanel.handleKey(i);
                    return;
                }
                return;
            case 3:
                // Yes/no prompt. Confirming with "no" returns to walking. Confirming with "yes"
                // sets exitPending and restarts tickCount so update can time it.
                switch (KeyFlags.normalizeKey(i)) {
                    case -5:
                        if (!this.selectYes) {
                            this.selectYes = true;
                            sceneMode = 0;
                            return;
                        } else {
                            this.exitPending = true;
                            this.tickCount = 0;
                            return;
                        }
                    case -4:
                    case -2:
                        this.selectYes = !this.selectYes;
                        return;
                    case -3:
                    case -1:
                        this.selectYes = !this.selectYes;
                        return;
                    default:
                        return;
                }
            // Key presses are ignored until the game-over screen is showing (fadeTicks above 8).
            // After that any key switches screens.
            case 5:
                if (this.fadeTicks > 8) {
                    this.controller.switchScreen(3);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Walking stops only when the released key is the one being held. The switch then picks the
     * standing frame from the raw code: 18 right, 12 left, 6 down, 0 up, the first frame of each
     * six-frame row.
     */
    public final void keyReleased(int i) {
        if (guardTag5 != Guard.tags[5]) {
            return;
        }
        if (sceneMode != 0) {
            return;
        }
        int normalizeKey = KeyFlags.normalizeKey(i);
        if (heldKey == normalizeKey && (i == -1 || i == -2 || i == -3 || i == -4 || i == 50 || i == 52 || i == 54 || i == 56)) {
            switch (i) {
                case -4:
                case 54:
                    this.hero.setSequence(null);
                    this.hero.setFrame(18);
                    break;
                case -3:
                case 52:
                    this.hero.setSequence(null);
                    this.hero.setFrame(12);
                    break;
                case -2:
                case 56:
                    this.hero.setSequence(null);
                    this.hero.setFrame(6);
                    break;
                case -1:
                case 50:
                    this.hero.setSequence(null);
                    this.hero.setFrame(0);
                    break;
            }
            heldKey = 0;
        }
    }

    /**
     * Draw order: black fill, map, sprites behind the hero, hero, particles, sprites in front,
     * pass map, effects, HUD, then the mode overlay. offsetX and offsetY shift everything from the
     * map to the pass map.
     */
    public final void render(Graphics graphics) {
        if (guardTag1 != Guard.tags[1]) {
            return;
        }
        fillScreen(graphics, 0);
        graphics.translate(this.offsetX, this.offsetY);
        graphics.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        // Moves by the sub-tile scroll so the whole-tile map image lands with pixel precision; it
        // is undone right after the four image draws.
        graphics.translate(-ScrollMap.pixelOffsetX, -ScrollMap.pixelOffsetY);
        // mapImage is used as a ring buffer whose logical top-left tile sits at (wrapCol,
        // wrapRow). Drawing it four times, shifted by viewCols and viewRows tiles, joins the seam.
        // Example: viewCols 17 and wrapCol 5 put copies at x = −96 and x = 176.
        graphics.drawImage(this.mapImage, (-16) - this.tileMap.wrapCol * 16, (-16) - this.tileMap.wrapRow * 16, 0);
        graphics.drawImage(this.mapImage, (-16) + (this.tileMap.viewCols - this.tileMap.wrapCol) * 16, (-16) - this.tileMap.wrapRow * 16, 0);
        graphics.drawImage(this.mapImage, (-16) - this.tileMap.wrapCol * 16, (-16) + (this.tileMap.viewRows - this.tileMap.wrapRow) * 16, 0);
        graphics.drawImage(this.mapImage, (-16) + (this.tileMap.viewCols - this.tileMap.wrapCol) * 16, (-16) + (this.tileMap.viewRows - this.tileMap.wrapRow) * 16, 0);
        graphics.translate(ScrollMap.pixelOffsetX, ScrollMap.pixelOffsetY);
        // false draws the sprites whose feet are above the hero's, so the hero painted next covers
        // them.
        drawSprites(graphics, false, this.hero);
        this.hero.paint(graphics);
        if (GameData.levelUpFlag) {
            this.host.drawParticles(graphics);
        }
        // Second pass over the same list: sprites at or below the hero's feet, drawn over the
        // hero.
        drawSprites(graphics, true, this.hero);
        this.tileMap.drawPassMap(graphics);
        // Back to raw screen coordinates, so the effects, HUD and overlays below ignore the
        // centring margins.
        graphics.translate(-this.offsetX, -this.offsetY);
        GameEffect gameEffect = (GameEffect) this.spriteList.head;
        while (true) {
            GameEffect gameEffect2 = gameEffect;
            if (gameEffect2 == null) {
                break;
            }
            gameEffect2.draw(graphics);
            gameEffect = (GameEffect) gameEffect2.next;
        }
        graphics.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        this.host.drawHud(graphics);
        switch (sceneMode) {
            case 0:
                this.host.drawEffects(graphics);
                // The map-name banner shows only after tick 6 and until its animation reaches
                // stage 3.
                if (this.tickCount <= 6 || this.animStep == 3) {
                    return;
                }
                drawTitleBlink(graphics);
                return;
            case 1:
                if (this.dialogOpen) {
                    this.eventPanel.renderDialog(graphics);
                }
                // While a dialog is open the banner keeps drawing only when mapId is 47.
                if (GameConfig.mapId != 47 || this.tickCount <= 6 || this.animStep == 3) {
                    return;
                }
                drawTitleBlink(graphics);
                return;
            case 2:
                this.eventPanel.drawMessage(graphics);
                return;
            case 3:
            case 4:
            default:
                return;
            case 5:
                // Anchor 17 is HCENTER|TOP and colour -1 is white. The bobbing prompt is drawn
                // under the text.
                if (this.fadeTicks > 8) {
                    graphics.setColor(0);
                    graphics.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                    graphics.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                    graphics.setColor(-1);
                    graphics.setFont(UiTools.largeFont);
                    graphics.drawString(TextResources.gameOverText, ScreenSize.halfScreenWidth, ScreenSize.halfScreenHeight, 17);
                    drawTitle(graphics);
                    return;
                }
                return;
        }
    }

    /**
     * The name is drawn twice, each copy clipped to one half of its width. Example with a width of
     * 80: at textOffset 0 both copies sit outside their clips and nothing shows. At 40 both start
     * at x = 10, so the full name appears, opening from the middle.
     */
    private void drawTitleBlink(Graphics graphics) {
        if (guardTag7 != Guard.tags[7]) {
            return;
        }
        int stringWidth = UiTools.largeFont.stringWidth(TextResources.mapNames[GameConfig.mapId]);
        int height = UiTools.largeFont.getHeight();
        graphics.setClip(10, 10, stringWidth / 2, height);
        graphics.setColor(-1);
        graphics.setFont(UiTools.largeFont);
        graphics.drawString(TextResources.mapNames[GameConfig.mapId], (10 + (stringWidth / 2)) - this.textOffset, 10, 20);
        graphics.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        graphics.setClip(10 + (stringWidth / 2), 10, stringWidth / 2, height);
        graphics.setColor(-1);
        graphics.setFont(UiTools.largeFont);
        graphics.drawString(TextResources.mapNames[GameConfig.mapId], (10 - (stringWidth / 2)) + this.textOffset, 10, 20);
        graphics.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
    }

    /**
     * Order per tick: counters, death check, visibility list, banner and effects, then the
     * mode-specific work, then the per-sprite loop. Mode 5 skips the first and last of these.
     */
    public final void update() {
        int i;
        int i2;
        if (guardTag7 != Guard.tags[7]) {
            return;
        }
        globalTick++;
        this.tickCount++;
        if (sceneMode != 5) {
            // A health of zero or less switches to the death mode and ends this tick before any
            // movement or collision.
            if (GameData.currentHealth <= 0) {
                heldKey = 0;
                sceneMode = 5;
                return;
            }
            collectVisibleSprites();
            // The banner starts sliding from the sixth tick of the scene.
            if (this.tickCount > 5) {
                slideMapName();
            }
            this.host.updateEffects();
        }
        switch (sceneMode) {
            case 0:
                if (heldKey != 0) {
                    switch (heldKey) {
                        case -4:
                            // The hero walks on its own until it reaches the centre line, and the
                            // map scrolls after that. Example: with halfScreenWidth 120, x = 100
                            // walks (100 < 114) and x = 114 tries scroll(). If scroll reports
                            // false (presumably at the map edge) the hero walks instead. i2 tells
                            // tryMove which of the two to undo.
                            if (this.hero.getX() < ScreenSize.halfScreenWidth - 6 || !this.tileMap.scroll(this.hero.frameDelay, 0, 0, this.mapGraphics)) {
                                this.hero.translate(this.hero.frameDelay, 0);
                                i2 = 1;
                                i = this.hero.frameDelay;
                            } else {
                                i2 = 0;
                                i = this.hero.frameDelay;
                            }
                            lastMoveResult = tryMove(i2, i, 0);
                            break;
                        case -3:
                            if (this.hero.getX() > ScreenSize.halfScreenWidth - 6 || !this.tileMap.scroll(-this.hero.frameDelay, 0, 0, this.mapGraphics)) {
                                this.hero.translate(-this.hero.frameDelay, 0);
                                i2 = 1;
                                i = -this.hero.frameDelay;
                            } else {
                                i2 = 0;
                                i = -this.hero.frameDelay;
                            }
                            lastMoveResult = tryMove(i2, i, 0);
                            break;
                        case -2:
                            // Vertical moves keep the hero's top near halfScreenHeight − 16 the
                            // same way. Down walks while y + 16 is above the centre, and up walks
                            // while y is below halfScreenHeight − 16.
                            if (this.hero.getY() + 16 < ScreenSize.halfScreenHeight || !this.tileMap.scroll(0, this.hero.frameDelay, 0, this.mapGraphics)) {
                                this.hero.translate(0, this.hero.frameDelay);
                                i2 = 1;
                                i = this.hero.frameDelay;
                            } else {
                                i2 = 0;
                                i = this.hero.frameDelay;
                            }
                            lastMoveResult = tryMove(i2, 0, i);
                            break;
                        case -1:
                            if (this.hero.getY() > (ScreenSize.halfScreenHeight - 16) || !this.tileMap.scroll(0, -this.hero.frameDelay, 0, this.mapGraphics)) {
                                this.hero.translate(0, -this.hero.frameDelay);
                                i2 = 1;
                                i = -this.hero.frameDelay;
                            } else {
                                i2 = 0;
                                i = -this.hero.frameDelay;
                            }
                            lastMoveResult = tryMove(i2, 0, i);
                            break;
                    }
                    this.hero.nextFrame();
                    // 2–9 only stop the walk. 11–50 go to moveToMapTarget. 51–100 name an NPC key,
                    // matching the "51", "52", … keys used in collectVisibleSprites. A 1, a 10 or
                    // a code above 100 keeps the key held, but tryMove has already undone the
                    // step.
                    if (lastMoveResult > 1 && lastMoveResult < 10) {
                        heldKey = 0;
                    } else if (lastMoveResult > 10 && lastMoveResult < 51) {
                        heldKey = 0;
                        this.eventPanel.moveToMapTarget(lastMoveResult);
                    } else if (lastMoveResult > 50 && lastMoveResult < 101) {
                        // Snapshots the view and hero, with the hero's row in slot 6, before the
                        // event runs. It returns early, so this tick skips the effect ageing and
                        // the sprite loop.
                        this.heroState[0] = ScrollMap.viewCol;
                        this.heroState[1] = ScrollMap.viewRow;
                        this.heroState[2] = ScrollMap.pixelOffsetX;
                        this.heroState[3] = ScrollMap.pixelOffsetY;
                        this.heroState[4] = this.hero.getX();
                        this.heroState[5] = this.hero.getY();
                        this.heroState[6] = this.hero.getRow();
                        String num = Integer.toString(lastMoveResult);
                        this.currentSprite = (Npc) this.sceneData.npcs.get(num);
                        handleMenu(true);
                        EventDialogPanel.alignPlayer(this.hero);
                        heldKey = 0;
                        return;
                    }
                } else if (this.hero.sequenceIndex == 5 || this.hero.sequenceIndex == 11 || this.hero.sequenceIndex == 17 || this.hero.sequenceIndex == 23) {
                    this.hero.setFrame(this.hero.sequenceIndex - 5);
                }
                // The next pointer is read before the aged node may be unlinked, so the walk
                // continues past a removed effect.
                this.currentEffect = (GameEffect) this.spriteList.head;
                while (this.currentEffect != null) {
                    GameEffect gameEffect = this.currentEffect;
                    this.currentEffect.advanceAge();
                    this.currentEffect = (GameEffect) this.currentEffect.next;
                    if (gameEffect != null && gameEffect.age == 6) {
                        this.spriteList.remove(gameEffect);
                    }
                }
                applyEquipmentDrain();
                break;
            case 1:
                this.eventPanel.closeDialogIfDone();
                break;
            case 2:
                // Every 15 ticks the list moves to the next slot. The ++ runs only when the
                // current slot is filled, so an empty slot or a move past slot 5 clears all six
                // and starts again at slot 0.
                if (this.tickCount % 15 == 0 && (this.messages[this.messageIndex] == null || ++this.messageIndex > 5)) {
                    for (int i3 = 0; i3 < 6; i3++) {
                        this.messages[i3] = null;
                    }
                    this.messageIndex = 0;
                }
                break;
            case 3:
                // The yes answer only waits for tickCount to pass 20 and then drops exitPending.
                if (this.exitPending && this.tickCount > 20) {
                    this.exitPending = false;
                    break;
                }
                break;
            case 5:
                // On even ticks the hero cycles frames 0, 6, 12, 18 (the first frame of each
                // direction) as fadeTicks counts up.
                if (globalTick % 2 == 0) {
                    this.hero.setSequence(null);
                    this.hero.setFrame((this.fadeTicks % 4) * 6);
                    this.fadeTicks++;
                }
                if (this.fadeTicks == 4) {
                    this.host.clearEffects();
                    break;
                } else if (this.fadeTicks > 8) {
                    this.bobIndex++;
                    if (this.bobIndex > this.bobTable.length - 1) {
                        this.bobIndex = 6;
                        break;
                    }
                }
                break;
        }
        // Per-sprite loop over the sorted visible list. currentSprite is reassigned each pass, and
        // handleMenu relies on it.
        if (sceneMode != 5) {
            int i4 = 0;
            while (i4 < this.visibleSprites.size()) {
                this.currentSprite = (Npc) this.visibleSprites.elementAt(i4);
                if (sceneMode != 1) {
                    int i5 = 0;
                    // Bosses of kinds 100–104 run their own behaviour and child grid unless their
                    // mission kind is 5. The child hit test below runs only for them.
                    if (this.currentSprite.kind >= 100 && this.currentSprite.kind <= 104 && 5 != UiTools.getMissionKind(Integer.parseInt(this.currentSprite.id))) {
                        switch (this.currentSprite.kind) {
                            case 100:
                                updateEnemy(this.currentSprite);
                                break;
                            case 101:
                                updateSmallBoss(this.currentSprite);
                                break;
                            case 102:
                                updateKnife(this.currentSprite);
                                break;
                            case 103:
                                updateBossShooter(this.currentSprite);
                                break;
                            case 104:
                                updateBullets(this.currentSprite);
                                break;
                        }
                        // Any enabled child touching the hero costs the hero health through onHit.
                        // The parent's own contact is handled separately below.
                        if (this.childSprites != null) {
                            while (i5 < this.childSprites.length) {
                                int i6 = 0;
                                while (i6 < this.childSprites[i5].length) {
                                    if (this.childSprites[i5][i6] != null && this.childSprites[i5][i6].enabled && this.childSprites[i5][i6].collidesWith(this.hero, this.tileMap.getPixelX(), this.tileMap.getPixelY())) {
                                        onHit(this.childSprites[i5][i6]);
                                    }
                                    i6++;
                                }
                                i5++;
                            }
                        }
                    }
                    // Contact with the hero. Kinds 1–3, defeated (glowing) and disabled sprites
                    // and mission kind 5 are excluded. hidden still holds last tick's contact, so
                    // the hit blocks and handleMenu, which require hidden to be false, fire on the
                    // first tick of a touch. bumpEnemy and the effect for kinds 100–104 run on
                    // every tick of contact.
                    if (5 != UiTools.getMissionKind(Integer.parseInt(this.currentSprite.id)) && !this.currentSprite.glowing && this.currentSprite.enabled && (this.currentSprite.kind < 1 || this.currentSprite.kind > 3) && this.currentSprite.collidesWith(this.hero, this.tileMap.getPixelX(), this.tileMap.getPixelY())) {
                        if (this.currentSprite.kind >= 100) {
                            if (this.currentSprite.kind >= 100 && this.currentSprite.kind <= 104) {
                                // Converts the boss from world to screen coordinates: minus the
                                // scroll, centred on its width, and raised by its height above the
                                // 16 px foot. It also carries attackPower minus the boss's
                                // defence.
                                this.spriteList.append(new GameEffect(this.currentSprite.getX() - ScrollMap.pixelOffsetX - ScrollMap.viewCol * 16 + this.currentSprite.width / 2, this.currentSprite.getY() - ScrollMap.pixelOffsetY - ScrollMap.viewRow * 16 + 16 - this.currentSprite.height, GameData.attackPower - this.currentSprite.stats.defence));
                            }
                            // The frame set here is each kind's struck pose. solid marks that the
                            // hero is in contact, and it is cleared once contact ends.
                            if (this.currentSprite.kind == 100 && !this.currentSprite.hidden) {
                                this.currentSprite.solid = true;
                                this.currentSprite.setFrame(1);
                                this.currentSprite.stats.hp = exchangeHits(this.currentSprite.stats.maxHp, GameData.attackPower - this.currentSprite.stats.defence, this.currentSprite.stats.hp, 0);
                                this.host.addEffect(this.hero.getX() + 8, this.hero.getY() + 16);
                            } else if (this.currentSprite.kind == 101 && !this.currentSprite.hidden) {
                                this.currentSprite.solid = true;
                                this.currentSprite.setFrame(3);
                                this.currentSprite.stats.hp = exchangeHits(this.currentSprite.stats.maxHp, GameData.attackPower - this.currentSprite.stats.defence, this.currentSprite.stats.hp, 0);
                                this.host.addEffect(this.hero.getX() + 8, this.hero.getY() + 16);
                            } else if (this.currentSprite.kind == 102 && !this.currentSprite.hidden) {
                                this.currentSprite.solid = true;
                                this.currentSprite.setFrame(3);
                                this.currentSprite.stats.hp = exchangeHits(this.currentSprite.stats.maxHp, GameData.attackPower - this.currentSprite.stats.defence, this.currentSprite.stats.hp, 0);
                                this.host.addEffect(this.hero.getX() + 8, this.hero.getY() + 16);
                            } else if (this.currentSprite.kind == 103 && !this.currentSprite.hidden) {
                                this.currentSprite.solid = true;
                                this.currentSprite.setFrame(2);
                                this.currentSprite.stats.hp = exchangeHits(this.currentSprite.stats.maxHp, GameData.attackPower - this.currentSprite.stats.defence, this.currentSprite.stats.hp, 0);
                                this.host.addEffect(this.hero.getX() + 8, this.hero.getY() + 16);
                            } else if (this.currentSprite.kind == 104 && !this.currentSprite.hidden) {
                                this.currentSprite.solid = true;
                                this.currentSprite.setFrame(3);
                                this.currentSprite.stats.hp = exchangeHits(this.currentSprite.stats.maxHp, GameData.attackPower - this.currentSprite.stats.defence, this.currentSprite.stats.hp, 0);
                                this.host.addEffect(this.hero.getX() + 8, this.hero.getY() + 16);
                            } else if (this.currentSprite.kind > 104) {
                                bumpEnemy(this.currentSprite);
                            }
                            // On defeat the sprite glows, which excludes it from further contact,
                            // and pays experience scaled by the two levels plus money.
                            if (this.currentSprite.stats.hp <= 0) {
                                this.currentSprite.glowing = true;
                                GameData.addExperience(GameData.scaleByDistance(this.currentSprite.stats.experience, GameData.level, this.currentSprite.stats.level));
                                GameData.addMoney(this.currentSprite.stats.money);
                                // Defeating kind 112 starts dialog "1" and enters mode 1, ending
                                // this tick.
                                if (this.currentSprite.kind == 112) {
                                    heldKey = 0;
                                    this.dialog = null;
                                    this.dialog = new DialogPlayer(this, null, 2, 1, 10);
                                    this.dialog.startDialog("1", 0, 0, 60, 28, 33);
                                    this.dialogOpen = true;
                                    sceneMode = 1;
                                    return;
                                }
                                // A boss kill frees its whole child grid and sheet so the next
                                // boss rebuilds its own, then starts the same dialog as kind 112.
                                if (this.currentSprite.kind >= 100 && this.currentSprite.kind < 105) {
                                    this.bossImage = null;
                                    if (this.childSprites != null) {
                                        for (int i7 = 0; i7 < this.childSprites.length; i7++) {
                                            for (int i8 = 0; i8 < this.childSprites[i7].length; i8++) {
                                                this.childSprites[i7][i8].release();
                                                this.childSprites[i7][i8] = null;
                                            }
                                        }
                                        this.childSprites = null;
                                    }
                                    this.animIndex = 0;
                                    this.host.clearEffects();
                                    System.gc();
                                    heldKey = 0;
                                    this.dialog = null;
                                    this.dialog = new DialogPlayer(this, null, 2, 1, 10);
                                    this.dialog.startDialog("1", 0, 0, 60, 28, 33);
                                    this.dialogOpen = true;
                                    sceneMode = 1;
                                    return;
                                }
                            }
                        } else if (!this.currentSprite.hidden) {
                            handleMenu(false);
                            heldKey = 0;
                        }
                    } else {
                        this.currentSprite.solid = false;
                    }
                } else {
                    // In dialog mode a live kind-103 boss lazily gets its single 32x42 clone,
                    // placed 60 px to its right with speed −10,−10. updateBossShooter later swaps
                    // places with it.
                    if (!this.currentSprite.glowing && this.currentSprite.kind == 103 && 5 != UiTools.getMissionKind(Integer.parseInt(this.currentSprite.id))) {
                        if (this.bossImage == null) {
                            this.bossImage = UiTools.loadImage("/game/bossx4.png");
                            this.childSprites = null;
                            this.childSprites = new Npc[1][1];
                            for (int i9 = 0; i9 < this.childSprites.length; i9++) {
                                for (int i10 = 0; i10 < this.childSprites[i9].length; i10++) {
                                    this.childSprites[i9][i10] = new Npc(this.bossImage, 32, 42);
                                    this.childSprites[i9][i10].setPosition(this.currentSprite.getX() + 60, this.currentSprite.getY());
                                    this.childSprites[i9][i10].stats = new ElementConfig(103);
                                    this.childSprites[i9][i10].setBounds(2, 10, 28, 30);
                                    this.childSprites[i9][i10].setSequence(null);
                                    this.childSprites[i9][i10].enabled = true;
                                    this.childSprites[i9][i10].dx = -10;
                                    this.childSprites[i9][i10].dy = -10;
                                }
                            }
                            this.animIndex = 0;
                        }
                    }
                    if (!this.currentSprite.hidden && this.currentSprite.collidesWith(this.hero, this.tileMap.getPixelX(), this.tileMap.getPixelY())) {
                        this.currentSprite.cooldown = 0;
                    }
                }
                // Records this tick's contact. It blocks repeated first-contact effects next tick
                // and stops the sprite's own movement below while it touches the hero.
                this.currentSprite.hidden = this.currentSprite.collidesWith(this.hero, this.tileMap.getPixelX(), this.tileMap.getPixelY());
                if (this.currentSprite.kind != 4 && !this.currentSprite.hidden && !this.currentSprite.showingHit && 5 != UiTools.getMissionKind(Integer.parseInt(this.currentSprite.id))) {
                    if (this.currentSprite.kind >= 100) {
                        // Kinds 100–104 move in their own update methods, so only kinds from 105
                        // upward chase, and only when they are not in contact and not defeated.
                        // Kinds below 100 idle-walk, except kind 4.
                        if ((this.currentSprite.kind < 100 || this.currentSprite.kind >= 105) && !this.currentSprite.solid && !this.currentSprite.glowing) {
                            this.currentSprite.chasePlayer(this.tileMap, this.hero);
                        }
                    } else {
                        this.currentSprite.updateIdle(this.tileMap);
                    }
                }
                i4++;
            }
        }
    }

    public final void onLeave() {
        if (guardTag5 != Guard.tags[5]) {
            return;
        }
    }

    /**
     * Drops the map image, effect list, scene data and music. spriteList is set to null here, so
     * render and update cannot run after this without a rebuild.
     */
    public final void release() {
        if (guardTag1 != Guard.tags[1]) {
            return;
        }
        this.mapImage = null;
        this.spriteList.clear();
        this.spriteList = null;
        this.host.clearEffects();
        if (this.sceneData != null) {
            this.sceneData.clear();
        }
        if (this.tileMap != null) {
            this.tileMap.reset();
        }
        if (GameConfig.musicPlayer != null) {
            GameConfig.musicPlayer.stop();
            GameConfig.musicPlayer.release();
            GameConfig.musicPlayer = null;
        }
        System.gc();
    }

    /**
     * i says what moved: 0 means the map scrolled, anything else means the hero stepped. i2 and i3
     * are the step. A nonzero blocking value undoes exactly that step and is returned, and 0 means
     * the step stands.
     */
    public final int tryMove(int i, int i2, int i3) {
        int blockingTile;
        if (guardTag6 != Guard.tags[6]) {
            return 0;
        }
        if ((blockingTile = this.hero.findBlockingTile(this.tileMap.triggerMap, 16, 16, 0, this.tileMap.getPixelX(), this.tileMap.getPixelY())) != 0) {
            // undo the step: scroll the map back or move the hero back
            if (i == 0) {
                this.tileMap.scroll(-i2, -i3, blockingTile, this.mapGraphics);
            } else {
                this.hero.translate(-i2, -i3);
            }
        }
        return blockingTile;
    }

    /**
     * Builds the map and scene from the files for GameConfig.mapId. It places the hero from the
     * saved snapshot or from the scene's entry point, then paints the map layers into the given
     * graphics.
     */
    private void initScene(Graphics graphics) {
        if (guardTag4 != Guard.tags[4]) {
            return;
        }
        this.sceneData = null;
        this.tileMap = null;
        this.sceneData = null;
        this.tileMap = null;
        this.sceneData = new SceneLoader();
        // Columns are the screen width in tiles plus 2. Rows are the view height in tiles plus 3,
        // plus 1 more for a partial tile, the same size as mapImage.
        this.tileMap = new ScrollMap((ScreenSize.screenWidth / 16) + 2, (GameConfig.viewHeight / 16) + 3 + (GameConfig.viewHeight % 16 > 0 ? 1 : 0));
        try {
            // Example: mapId 3 reads "/script/map3.bin" and "/script/scene3.bin". A failed load is
            // only printed, and setup continues with whatever was read.
            this.tileMap.load(new StringBuffer().append("/script/map").append(GameConfig.mapId).append(".bin").toString());
            this.sceneData.loadScene(new StringBuffer().append("/script/scene").append(GameConfig.mapId).append(".bin").toString());
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A saved game takes the view and hero from heroState. A new entry uses
        // interfaces[entryIndex], where slots 0 and 1 are tile column and row and slot 2 a
        // direction whose row starts at frame × 6.
        if (GameConfig.loadSaved) {
            ScrollMap.viewCol = this.heroState[0];
            ScrollMap.viewRow = this.heroState[1];
            ScrollMap.pixelOffsetX = this.heroState[2];
            ScrollMap.pixelOffsetY = this.heroState[3];
            this.hero = null;
            this.hero = new AnimatedSprite(UiTools.loadImage("/game/hero.png"), 16, 28);
            this.hero.setPosition(this.heroState[4], this.heroState[5]);
            this.hero.setBounds(3, 16, 10, 10);
            this.hero.setSequence(null);
            this.hero.setFrame(this.heroState[6]);
        } else {
            this.tileMap.centerOn(this.sceneData.interfaces[GameConfig.entryIndex][0], this.sceneData.interfaces[GameConfig.entryIndex][1]);
            // Converts the entry tile to view-relative pixels, then offsets the sprite by 16 and 8
            // px.
            int pixelX = (this.sceneData.interfaces[GameConfig.entryIndex][0] * this.tileMap.tileWidth) - this.tileMap.getPixelX();
            int pixelY = (this.sceneData.interfaces[GameConfig.entryIndex][1] * this.tileMap.tileHeight) - this.tileMap.getPixelY();
            this.hero = null;
            this.hero = new AnimatedSprite(UiTools.loadImage("/game/hero.png"), 16, 28);
            this.hero.setPosition(pixelX + 16, pixelY + 8);
            this.hero.setBounds(3, 16, 10, 10);
            this.hero.setSequence(null);
            this.hero.setFrame(this.sceneData.interfaces[GameConfig.entryIndex][2] * 6);
        }
        this.dialog = null;
        this.dialog = new DialogPlayer(this, null, 2, 0, 10);
        // center maps smaller than the screen
        if ((this.tileMap.triggerMap.length - 2) * 16 <= GameConfig.viewHeight + 16) {
            // The trigger map carries two spare rows and columns, hence length − 2. Example: 10
            // rows give 128 px, and with viewHeight 200 the offset is (216 − 128) / 2 = 44.
            this.offsetY = ((GameConfig.viewHeight + 16) - ((this.tileMap.triggerMap.length - 2) * 16)) >> 1;
        }
        if ((this.tileMap.triggerMap[0].length - 2) * 16 <= ScreenSize.screenWidth) {
            this.offsetX = (ScreenSize.screenWidth - ((this.tileMap.triggerMap[0].length - 2) * 16)) >> 1;
        }
        // mapGraphics must already be created; step() and restore() build it before drawing.
        this.tileMap.drawLayers(graphics);
        // loadSaved is single-use: cleared here, while a fresh entry instead shows the scene's
        // first dialog.
        if (GameConfig.loadSaved) {
            GameConfig.loadSaved = false;
        } else {
            this.eventPanel.showNextDialog();
        }
    }

    /**
     * Rebuilds a scene left with key -6: a fresh map image, the map file, and the view and hero
     * from heroState. Scene data and NPC states are kept from before.
     */
    public final boolean restore() {
        if (guardTag3 != Guard.tags[3]) {
            return false;
        }
        this.mapImage = Image.createImage(ScreenSize.screenWidth + 32, GameConfig.viewHeight + 32 + 32 - GameConfig.viewHeight % 16);
        this.mapGraphics = this.mapImage.getGraphics();
        this.mapGraphics.setColor(0);
        this.mapGraphics.setClip(0, 0, ScreenSize.screenWidth + 32, GameConfig.viewHeight + 32 + 32 - GameConfig.viewHeight % 16);
        this.mapGraphics.fillRect(0, 0, ScreenSize.screenWidth + 32, GameConfig.viewHeight + 32 + 32 - GameConfig.viewHeight % 16);
        try {
            this.tileMap.load(new StringBuffer().append("/script/map").append(GameConfig.mapId).append(".bin").toString());
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ScrollMap.viewCol = this.heroState[0];
        ScrollMap.viewRow = this.heroState[1];
        ScrollMap.pixelOffsetX = this.heroState[2];
        ScrollMap.pixelOffsetY = this.heroState[3];
        this.hero = null;
        this.hero = new AnimatedSprite(UiTools.loadImage("/game/hero.png"), 16, 28);
        this.hero.setPosition(this.heroState[4], this.heroState[5]);
        this.hero.setBounds(3, 16, 10, 10);
        this.hero.setSequence(null);
        this.hero.setFrame(this.heroState[6]);
        heldKey = 0;
        // The new image is painted from scratch, so its ring-buffer seam starts back at the
        // origin.
        this.tileMap.wrapCol = 0;
        this.tileMap.wrapRow = 0;
        this.tileMap.drawLayers(this.mapGraphics);
        return true;
    }

    /**
     * Colour 0 is black, as passed by render.
     */
    private static void fillScreen(Graphics graphics, int i) {
        if (guardTag3 != Guard.tags[3]) {
            return;
        }
        graphics.setColor(i);
        graphics.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        graphics.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
    }

    /**
     * z is true when the event came from a trigger tile (codes 51–100) and false for a touch. If
     * processEvent reports true, rewards are granted and nothing else runs. Otherwise a pending
     * dialog may open, and a random message is shown only if no dialog ends up open.
     */
    private void handleMenu(boolean z) {
        if (guardTag3 != Guard.tags[3]) {
            return;
        }
        this.eventPanel.eventData = this.currentSprite;
        if (this.eventPanel.processEvent(this.hero, z)) {
            this.eventPanel.grantRewards();
            return;
        }
        if (this.eventPanel.checkRequirements()) {
            this.eventPanel.showPendingDialog();
        }
        if (this.dialogOpen) {
            return;
        }
        this.eventPanel.showRandomMessage();
    }

    /**
     * Rebuilds visibleSprites from every NPC in the scene, sorted by y for painter's-order
     * drawing.
     */
    private void collectVisibleSprites() {
        if (guardTag2 != Guard.tags[2]) {
            return;
        }
        if (this.visibleSprites != null) {
            this.visibleSprites.removeAllElements();
        }
        for (int i = 0; i < this.sceneData.npcs.size(); i++) {
            // NPCs are keyed by strings starting at "51", so an i-th NPC has the key i + 51.
            String num = Integer.toString(i + 51);
            this.currentSprite = (Npc) this.sceneData.npcs.get(num);
            // A kind-104 NPC whose mission kind is 5 switches the controller to screen 8, except
            // while a dialog is running.
            if (this.currentSprite.kind == 104 && sceneMode != 1 && UiTools.getMissionKind(Integer.parseInt(this.currentSprite.id)) == 5) {
                this.controller.switchScreen(8);
            }
            // Defeated (glowing) sprites stay listed only while animFrame is at most 3. Kinds
            // 100–105 are always listed; other kinds must be within 32 px of the screen edge in
            // view coordinates.
            if ((!this.currentSprite.glowing || this.currentSprite.animFrame <= 3)
                    && (this.currentSprite.kind >= 100 && this.currentSprite.kind <= 105
                    || this.currentSprite.getY() - ScrollMap.pixelOffsetY - ScrollMap.viewRow * 16 > -32
                    && this.currentSprite.getY() - ScrollMap.pixelOffsetY - ScrollMap.viewRow * 16 < ScreenSize.screenHeight + 32
                    && this.currentSprite.getX() - ScrollMap.pixelOffsetX - ScrollMap.viewCol * 16 > -32
                    && this.currentSprite.getX() - ScrollMap.pixelOffsetX - ScrollMap.viewCol * 16 < ScreenSize.screenWidth + 32)) {
                // keep the list sorted by y so sprites further down are drawn later
                if (this.visibleSprites.size() != 0) {
                    int size = this.visibleSprites.size();
                    int i3 = 0;
                    while (true) {
                        if (i3 >= size) {
                            break;
                        }
                        // Inserted before the first entry with a y at least as large, or before
                        // any kind-3 entry, and appended after the last otherwise. Example: list y
                        // [10, 40] and new y 25 → passes 10, stops at 40, giving [10, 25, 40].
                        if (this.currentSprite.getY() > ((Npc) this.visibleSprites.elementAt(i3)).getY() && ((Npc) this.visibleSprites.elementAt(i3)).kind != 3) {
                            if (i3 == size - 1) {
                                this.visibleSprites.addElement(this.currentSprite);
                                break;
                            }
                        } else {
                            this.visibleSprites.insertElementAt(this.currentSprite, i3);
                            break;
                        }
                        i3++;
                    }
                } else {
                    this.visibleSprites.addElement(this.currentSprite);
                }
            }
        }
    }

    /**
     * z false is the pass behind the hero and z true the pass in front. The second argument is the
     * hero, whose view-relative y is turned into world y for the comparison.
     */
    private void drawSprites(Graphics graphics, boolean z, AnimatedSprite animatedSprite) {
        if (guardTag0 != Guard.tags[0]) {
            return;
        }
        graphics.translate((-ScrollMap.pixelOffsetX) - (ScrollMap.viewCol * 16), (-ScrollMap.pixelOffsetY) - (ScrollMap.viewRow * 16));
        for (int i = 0; i < this.visibleSprites.size(); i++) {
            Npc npc = (Npc) this.visibleSprites.elementAt(i);
            // Boss children are drawn in the back pass, before their boss, each time a boss is met
            // in the list.
            if (npc.kind >= 100 && npc.kind <= 104 && !z && this.childSprites != null) {
                for (int i2 = 0; i2 < this.childSprites.length; i2++) {
                    for (int i3 = 0; i3 < this.childSprites[i2].length; i3++) {
                        if (this.childSprites[i2][i3] != null && this.childSprites[i2][i3].enabled) {
                            this.childSprites[i2][i3].paint(graphics);
                        }
                    }
                }
            }
            // Mission kind 7 forces frame 1 before the draw decision.
            if (UiTools.getMissionKind(Integer.parseInt(npc.id)) == 7) {
                npc.setFrame(1);
            }
            if (5 != UiTools.getMissionKind(Integer.parseInt(npc.id)) && npc.enabled) {
                if (z) {
                    // Feet compared in world y, using hero y + 28. Example: a sprite at hero foot
                    // − 16 is drawn behind (y + 16 ≤ foot), and one at hero foot − 15 in front (y
                    // + 15 ≥ foot), so each sprite lands in exactly one pass. Kind 2 is always
                    // behind and kind 3 always in front.
                    if (npc.kind != 2 && (npc.getY() + 15 >= animatedSprite.getY() + ScrollMap.pixelOffsetY + ScrollMap.viewRow * 16 + 28 || npc.kind == 3)) {
                        npc.paint(graphics);
                    }
                } else if (npc.kind != 3 && (npc.getY() + 16 <= animatedSprite.getY() + ScrollMap.pixelOffsetY + ScrollMap.viewRow * 16 + 28 || npc.kind == 2)) {
                    npc.paint(graphics);
                }
            } else {
                // kinds 5 and 6 write 1 or 0 into the trigger map cell they stand on
                short[] sArr;
                int i2;
                short s;
                if (npc.kind == 5) {
                    // The +1 skips the spare border row and column of the trigger map, which
                    // tryMove reads through findBlockingTile.
                    sArr = this.tileMap.triggerMap[(npc.getY() / 16) + 1];
                    i2 = (npc.getX() / 16) + 1;
                    s = 1;
                } else {
                    if (npc.kind != 6) {
                        continue;
                    }
                    sArr = this.tileMap.triggerMap[(npc.getY() / 16) + 1];
                    i2 = (npc.getX() / 16) + 1;
                    s = 0;
                }
                sArr[i2] = s;
            }
        }
        // Undoes the world-to-screen translate so the hero is drawn in view coordinates
        // afterwards.
        graphics.translate(ScrollMap.pixelOffsetX + (ScrollMap.viewCol * 16), ScrollMap.pixelOffsetY + (ScrollMap.viewRow * 16));
    }

    /**
     * Advances the banner 3 px per tick to half the name's width, holds 20 ticks, slides back to
     * 0, and ends at stage 3. Example: a width of 80 takes 14 ticks to open, since 14 × 3 reaches
     * the clamp of 40.
     */
    private void slideMapName() {
        if (guardTag6 != Guard.tags[6]) {
            return;
        }
        int stringWidth = UiTools.largeFont.stringWidth(TextResources.mapNames[GameConfig.mapId]);
        if (this.animStep == 0) {
            this.textOffset += 3;
            if (this.textOffset >= stringWidth / 2) {
                this.textOffset = stringWidth / 2;
                this.animStep = 1;
                this.waitTicks = 0;
                return;
            }
            return;
        }
        if (this.animStep == 1) {
            this.waitTicks++;
            if (this.waitTicks < 20) {
                return;
            }
            this.waitTicks = 0;
            this.animStep = 2;
            return;
        }
        if (this.animStep == 2) {
            this.textOffset -= 3;
            if (this.textOffset > 0) {
                return;
            }
            this.textOffset = 0;
            this.animStep = 3;
        }
    }

    /**
     * Contact with a kind above 104. If the hero is walking into the sprite's front, the sprite is
     * pushed. If it is behind the hero, or the hero stands still, the hero is knocked back.
     * heldKey selects the direction.
     */
    private void bumpEnemy(Npc enemy) {
        if (guardTag3 != Guard.tags[3]) {
            return;
        }
        if (heldKey != 0) {
            enemy.solid = true;
            this.spriteList.append(new GameEffect(enemy.getX() - ScrollMap.pixelOffsetX - ScrollMap.viewCol * 16 + enemy.width / 2, enemy.getY() - ScrollMap.pixelOffsetY - ScrollMap.viewRow * 16 + 16 - enemy.height, GameData.attackPower - enemy.stats.defence));
        }
        // abs is the vertical gap between the sprite's top (y + 16 − height) and the hero's world
        // y; abs2 is the horizontal gap. A gap of 4 or less counts as head-on.
        int abs = Math.abs(enemy.getY() + 16 - enemy.height - (this.hero.getY() + ScrollMap.pixelOffsetY + ScrollMap.viewRow * 16));
        int abs2 = Math.abs(enemy.getX() - (this.hero.getX() + ScrollMap.pixelOffsetX + ScrollMap.viewCol * 16));
        switch (heldKey) {
            case -4:
                // Walking right into a sprite that lies to the left means it struck from behind,
                // so the hero is knocked back instead.
                if (enemy.getX() < this.hero.getX() + ScrollMap.pixelOffsetX + (ScrollMap.viewCol * 16)) {
                    knockBackHero(enemy);
                    heldKey = 0;
                } else {
                    // Off-centre push: the sprite slides one step. If it is walled in, it stays
                    // and the hero is pushed back one step, and only the sprite takes damage.
                    if (abs > 4) {
                        enemy.setSequence(null);
                        enemy.setFrame(3 + (enemy.facing * 4));
                        enemy.translate(this.hero.frameDelay, 0);
                        if (enemy.findBlockingTile(this.tileMap.triggerMap, 16, 16, 0, 16, 0) != 0) {
                            enemy.translate(-this.hero.frameDelay, 0);
                            if (this.hero.getX() > ScreenSize.halfScreenWidth - 6 || !this.tileMap.scroll(-this.hero.frameDelay, 0, 0, this.mapGraphics)) {
                                this.hero.translate(-this.hero.frameDelay, 0);
                                lastMoveResult = tryMove(1, -this.hero.frameDelay, 0);
                            } else {
                                lastMoveResult = tryMove(0, -this.hero.frameDelay, 0);
                            }
                        }
                        enemy.stats.hp = exchangeHits(enemy.stats.maxHp, GameData.attackPower - enemy.stats.defence, enemy.stats.hp, 0);
                    } else {
                        // Head-on: the sprite is shoved frameDelay + 2 px and the hero recoils two
                        // steps into the hit pose (frame 23). Both sides take damage and the walk
                        // stops.
                        enemy.setSequence(null);
                        enemy.setFrame(3 + (enemy.facing * 4));
                        enemy.translate(this.hero.frameDelay + 2, 0);
                        if (enemy.findBlockingTile(this.tileMap.triggerMap, 16, 16, 0, 16, 0) != 0) {
                            enemy.translate(-(this.hero.frameDelay + 2), 0);
                        }
                        if (this.hero.getX() > ScreenSize.halfScreenWidth - 6 || !this.tileMap.scroll(-(this.hero.frameDelay * 2), 0, 0, this.mapGraphics)) {
                            this.hero.translate(-(this.hero.frameDelay * 2), 0);
                            lastMoveResult = tryMove(1, -(this.hero.frameDelay * 2), 0);
                        } else {
                            lastMoveResult = tryMove(0, -(this.hero.frameDelay * 2), 0);
                        }
                        this.hero.setSequence(null);
                        this.hero.setFrame(23);
                        heldKey = 0;
                        enemy.stats.hp = exchangeHits(enemy.stats.maxHp, GameData.attackPower - enemy.stats.defence, enemy.stats.hp, enemy.stats.attack - GameData.defense);
                    }
                }
                // The hit effect sits on the side of the hero facing the blow.
                this.host.addEffect(this.hero.getX() + 16, this.hero.getY() + 16);
                return;
            // Mirror of the right-hand case, with the hero's hit pose at frame 17.
            case -3:
                if (enemy.getX() > this.hero.getX() + ScrollMap.pixelOffsetX + (ScrollMap.viewCol * 16)) {
                    knockBackHero(enemy);
                    heldKey = 0;
                } else {
                    if (abs > 4) {
                        enemy.setSequence(null);
                        enemy.setFrame(3 + (enemy.facing * 4));
                        enemy.translate(-this.hero.frameDelay, 0);
                        if (enemy.findBlockingTile(this.tileMap.triggerMap, 16, 16, 0, 16, 0) != 0) {
                            enemy.translate(this.hero.frameDelay, 0);
                            if (this.hero.getX() < ScreenSize.halfScreenWidth - 6 || !this.tileMap.scroll(this.hero.frameDelay, 0, 0, this.mapGraphics)) {
                                this.hero.translate(this.hero.frameDelay, 0);
                                lastMoveResult = tryMove(1, this.hero.frameDelay, 0);
                            } else {
                                lastMoveResult = tryMove(0, this.hero.frameDelay, 0);
                            }
                        }
                        enemy.stats.hp = exchangeHits(enemy.stats.maxHp, GameData.attackPower - enemy.stats.defence, enemy.stats.hp, 0);
                    } else {
                        enemy.setSequence(null);
                        enemy.setFrame(3 + (enemy.facing * 4));
                        enemy.translate(-(this.hero.frameDelay + 2), 0);
                        if (enemy.findBlockingTile(this.tileMap.triggerMap, 16, 16, 0, 16, 0) != 0) {
                            enemy.translate(this.hero.frameDelay + 2, 0);
                        }
                        if (this.hero.getX() < ScreenSize.halfScreenWidth - 6 || !this.tileMap.scroll(this.hero.frameDelay * 2, 0, 0, this.mapGraphics)) {
                            this.hero.translate(this.hero.frameDelay * 2, 0);
                            lastMoveResult = tryMove(1, this.hero.frameDelay * 2, 0);
                        } else {
                            lastMoveResult = tryMove(0, this.hero.frameDelay * 2, 0);
                        }
                        this.hero.setSequence(null);
                        this.hero.setFrame(17);
                        heldKey = 0;
                        enemy.stats.hp = exchangeHits(enemy.stats.maxHp, GameData.attackPower - enemy.stats.defence, enemy.stats.hp, enemy.stats.attack - GameData.defense);
                    }
                }
                this.host.addEffect(this.hero.getX(), this.hero.getY() + 16);
                return;
            // Down, with vertical contact using the sprite's top edge and abs2 deciding head-on;
            // the hit pose is frame 11.
            case -2:
                if (enemy.getY() + 16 - enemy.height < this.hero.getY() + ScrollMap.pixelOffsetY + (ScrollMap.viewRow * 16)) {
                    knockBackHero(enemy);
                    heldKey = 0;
                } else {
                    if (abs2 > 4) {
                        enemy.setSequence(null);
                        enemy.setFrame(3 + (enemy.facing * 4));
                        enemy.translate(0, this.hero.frameDelay);
                        if (enemy.findBlockingTile(this.tileMap.triggerMap, 16, 16, 0, 16, 0) != 0) {
                            enemy.translate(0, -this.hero.frameDelay);
                            if (this.hero.getY() > (ScreenSize.halfScreenHeight - 16) || !this.tileMap.scroll(0, -this.hero.frameDelay, 0, this.mapGraphics)) {
                                this.hero.translate(0, -this.hero.frameDelay);
                                lastMoveResult = tryMove(1, 0, -this.hero.frameDelay);
                            } else {
                                lastMoveResult = tryMove(0, 0, -this.hero.frameDelay);
                            }
                        }
                        enemy.stats.hp = exchangeHits(enemy.stats.maxHp, GameData.attackPower - enemy.stats.defence, enemy.stats.hp, 0);
                    } else {
                        enemy.setSequence(null);
                        enemy.setFrame(3 + (enemy.facing * 4));
                        enemy.translate(0, this.hero.frameDelay + 2);
                        if (enemy.findBlockingTile(this.tileMap.triggerMap, 16, 16, 0, 16, 0) != 0) {
                            enemy.translate(0, -(this.hero.frameDelay + 2));
                        }
                        if (this.hero.getY() > (ScreenSize.halfScreenHeight - 16) || !this.tileMap.scroll(0, -(this.hero.frameDelay * 2), 0, this.mapGraphics)) {
                            this.hero.translate(0, -(this.hero.frameDelay * 2));
                            lastMoveResult = tryMove(1, 0, -(this.hero.frameDelay * 2));
                        } else {
                            lastMoveResult = tryMove(0, 0, -(this.hero.frameDelay * 2));
                        }
                        this.hero.setSequence(null);
                        this.hero.setFrame(11);
                        heldKey = 0;
                        enemy.stats.hp = exchangeHits(enemy.stats.maxHp, GameData.attackPower - enemy.stats.defence, enemy.stats.hp, enemy.stats.attack - GameData.defense);
                    }
                }
                this.host.addEffect(this.hero.getX() + 8, this.hero.getY() + 16);
                return;
            // Up, mirroring the down case; the hit pose is frame 5.
            case -1:
                if (enemy.getY() + 16 - enemy.height > this.hero.getY() + ScrollMap.pixelOffsetY + (ScrollMap.viewRow * 16)) {
                    knockBackHero(enemy);
                    heldKey = 0;
                } else {
                    if (abs2 > 4) {
                        enemy.setSequence(null);
                        enemy.setFrame(3 + (enemy.facing * 4));
                        enemy.translate(0, -this.hero.frameDelay);
                        if (enemy.findBlockingTile(this.tileMap.triggerMap, 16, 16, 0, 16, 0) != 0) {
                            enemy.translate(0, this.hero.frameDelay);
                            if (this.hero.getY() < ScreenSize.halfScreenHeight - 16 || !this.tileMap.scroll(0, this.hero.frameDelay, 0, this.mapGraphics)) {
                                this.hero.translate(0, this.hero.frameDelay);
                                lastMoveResult = tryMove(1, 0, this.hero.frameDelay);
                            } else {
                                lastMoveResult = tryMove(0, 0, this.hero.frameDelay);
                            }
                        }
                        enemy.stats.hp = exchangeHits(enemy.stats.maxHp, GameData.attackPower - enemy.stats.defence, enemy.stats.hp, 0);
                    } else {
                        enemy.setSequence(null);
                        enemy.setFrame(3 + (enemy.facing * 4));
                        enemy.translate(0, -(this.hero.frameDelay + 2));
                        if (enemy.findBlockingTile(this.tileMap.triggerMap, 16, 16, 0, 16, 0) != 0) {
                            enemy.translate(0, this.hero.frameDelay + 2);
                        }
                        if (this.hero.getY() < ScreenSize.halfScreenHeight - 16 || !this.tileMap.scroll(0, this.hero.frameDelay * 2, 0, this.mapGraphics)) {
                            this.hero.translate(0, this.hero.frameDelay * 2);
                            lastMoveResult = tryMove(1, 0, this.hero.frameDelay * 2);
                        } else {
                            lastMoveResult = tryMove(0, 0, this.hero.frameDelay * 2);
                        }
                        this.hero.setSequence(null);
                        this.hero.setFrame(5);
                        heldKey = 0;
                        enemy.stats.hp = exchangeHits(enemy.stats.maxHp, GameData.attackPower - enemy.stats.defence, enemy.stats.hp, enemy.stats.attack - GameData.defense);
                    }
                }
                this.host.addEffect(this.hero.getX() + 8, this.hero.getY());
                return;
            // A standing hero is always knocked back on contact.
            case 0:
                knockBackHero(enemy);
                return;
            default:
                return;
        }
    }

    /**
     * Applies one exchange of blows. heroDamage comes off the hero and damage is passed to
     * GameData.hitEnemy, which yields the enemy's new hp; that value is also stored in
     * GameData.enemyHp and returned. It records bar widths before and after so the HUD can show
     * the drop as a trail.
     */
    private int exchangeHits(int maxHp, int damage, int hp, int heroDamage) {
        if (guardTag6 != Guard.tags[6]) {
            return 0;
        }
        // Being hit while standing still zeroes lastAutoTime, which also keeps applyEquipmentDrain
        // idle until it is set above zero again.
        if (heldKey == 0) {
            this.host.lastAutoTime = 0L;
        }
        this.host.healthWidthBefore = this.host.getHealthWidth();
        // A negative difference becomes 1 but 0 stays 0, so callers pass 0 for blows that cost the
        // hero nothing. With equipSlots[3] at 13 anything above 1 is halved: attack 12 − defence 5
        // = 7 gives 3.
        if (heroDamage < 0) {
            heroDamage = 1;
        }
        if (GameData.equipSlots[3] == 13 && heroDamage > 1) {
            heroDamage /= 2;
        }
        GameData.currentHealth -= heroDamage;
        this.host.healthShown = GameData.currentHealth;
        this.host.healthTrail = this.host.healthWidthBefore - this.host.getHealthWidth();
        // A negative attack becomes 2, and equipSlots[3] at 12 doubles it. Example: 10 − 14 = −4
        // becomes 2, then 4. The slot can hold only one value, so halving and doubling never apply
        // together.
        if (damage < 0) {
            damage = 2;
        }
        if (GameData.equipSlots[3] == 12) {
            damage *= 2;
        }
        this.host.enemyWidthBefore = this.host.getEnemyHpWidth();
        GameData.enemyHp = GameData.hitEnemy(maxHp, hp, damage);
        this.host.enemyHpShown = GameData.enemyHp;
        this.host.enemyTrail = this.host.enemyWidthBefore - this.host.getEnemyHpWidth();
        return GameData.enemyHp;
    }

    /**
     * Lays the characters around the screen centre, bottom-anchored (anchor 33) 5 px above the
     * bottom. Character i reads bobTable[bobIndex − i], so the bump runs along the text as
     * bobIndex rises.
     */
    private void drawTitle(Graphics graphics) {
        if (guardTag5 != Guard.tags[5]) {
            return;
        }
        for (int i = 0; i < this.titleText.length(); i++) {
            graphics.setColor(-1);
            graphics.setFont(UiTools.smallFont);
            // Example with bobIndex 9: character 0 rises 3 px, character 1 rises 2, character 2
            // rises 1, character 3 stays put.
            graphics.drawString(this.titleText.substring(i, i + 1), ScreenSize.halfScreenWidth + 8 + (i * UiTools.wideCharWidth) - (this.titleWidth >> 1), (ScreenSize.screenHeight - 5) - this.bobTable[this.bobIndex - i], 33);
        }
    }

    /**
     * With equipSlots[3] at 15, an empty skillSlots[3][0] and a lastAutoTime above zero, each
     * mode-0 tick costs 20 health. Reaching zero starts the death sequence from its first step.
     */
    private void applyEquipmentDrain() {
        if (guardTag0 != Guard.tags[0]) {
            return;
        }
        if (GameData.equipSlots[3] == 15 && GameData.skillSlots[3][0] == -1 && this.host.lastAutoTime > 0L) {
            GameData.currentHealth -= 20;
            if (GameData.currentHealth <= 0) {
                this.fadeTicks = 0;
                sceneMode = 5;
            }
        }
    }

    /**
     * Pushes the hero one step by the enemy's facing: 0 up, 1 down, 2 left, 3 right. It moves the
     * enemy back by its own speed unless that is blocked, shows the matching hit pose, and charges
     * the hero the enemy's attack minus defence.
     */
    private void knockBackHero(Npc enemy) {
        int i;
        int i2;
        if (guardTag2 != Guard.tags[2]) {
            return;
        }
        switch (enemy.facing) {
            case 0:
                if (this.hero.getY() > ScreenSize.halfScreenHeight - 16 || !this.tileMap.scroll(0, -this.hero.frameDelay, 0, this.mapGraphics)) {
                    this.hero.translate(0, -this.hero.frameDelay);
                    lastMoveResult = tryMove(1, 0, -this.hero.frameDelay);
                } else {
                    lastMoveResult = tryMove(0, 0, -this.hero.frameDelay);
                }
                // The enemy backs off by its current speed. If that lands it in a blocked cell it
                // is moved straight back, so it never ends inside a wall.
                enemy.translate(-enemy.dx, -enemy.dy);
                if (enemy.findBlockingTile(this.tileMap.triggerMap, 16, 16, 0, 16, 0) != 0) {
                    enemy.translate(enemy.dx, enemy.dy);
                }
                this.hero.setSequence(null);
                this.hero.setFrame(11);
                this.host.addEffect(this.hero.getX() - 8, this.hero.getY() + 16);
                break;
            case 1:
                if (this.hero.getY() < ScreenSize.halfScreenHeight - 16 || !this.tileMap.scroll(0, this.hero.frameDelay, 0, this.mapGraphics)) {
                    this.hero.translate(0, this.hero.frameDelay);
                    i = 1;
                    i2 = this.hero.frameDelay;
                } else {
                    i = 0;
                    i2 = this.hero.frameDelay;
                }
                lastMoveResult = tryMove(i, 0, i2);
                enemy.translate(-enemy.dx, -enemy.dy);
                if (enemy.findBlockingTile(this.tileMap.triggerMap, 16, 16, 0, 16, 0) != 0) {
                    enemy.translate(enemy.dx, enemy.dy);
                }
                this.hero.setSequence(null);
                this.hero.setFrame(5);
                this.host.addEffect(this.hero.getX() - 8, this.hero.getY());
                break;
            case 2:
                if (this.hero.getX() > ScreenSize.halfScreenWidth - 6 || !this.tileMap.scroll(-this.hero.frameDelay, 0, 0, this.mapGraphics)) {
                    this.hero.translate(-this.hero.frameDelay, 0);
                    lastMoveResult = tryMove(1, -this.hero.frameDelay, 0);
                } else {
                    lastMoveResult = tryMove(0, -this.hero.frameDelay, 0);
                }
                enemy.translate(-enemy.dx, -enemy.dy);
                if (enemy.findBlockingTile(this.tileMap.triggerMap, 16, 16, 0, 16, 0) != 0) {
                    enemy.translate(enemy.dx, enemy.dy);
                }
                this.hero.setSequence(null);
                this.hero.setFrame(23);
                this.host.addEffect(this.hero.getX() + 16, this.hero.getY() + 10);
                break;
            case 3:
                if (this.hero.getX() < ScreenSize.halfScreenWidth - 6 || !this.tileMap.scroll(this.hero.frameDelay, 0, 0, this.mapGraphics)) {
                    this.hero.translate(this.hero.frameDelay, 0);
                    i = 1;
                    i2 = this.hero.frameDelay;
                } else {
                    i = 0;
                    i2 = this.hero.frameDelay;
                }
                lastMoveResult = tryMove(i, i2, 0);
                enemy.translate(-enemy.dx, -enemy.dy);
                if (enemy.findBlockingTile(this.tileMap.triggerMap, 16, 16, 0, 16, 0) != 0) {
                    enemy.translate(enemy.dx, enemy.dy);
                }
                this.hero.setSequence(null);
                this.hero.setFrame(17);
                this.host.addEffect(this.hero.getX(), this.hero.getY() + 10);
                break;
        }
        // Only the hero is hurt here; the enemy takes 0.
        enemy.stats.hp = exchangeHits(enemy.stats.maxHp, 0, enemy.stats.hp, enemy.stats.attack - GameData.defense);
    }

    /**
     * A child of a boss touched the hero. The child's own stats supply the attack, so the damage
     * follows the kind it was built with.
     */
    private void onHit(Npc enemy) {
        if (guardTag4 != Guard.tags[4]) {
            return;
        }
        // Keeps the hero's direction row (sequenceIndex / 6) and jumps to its last frame, the hit
        // pose. Example: frame 14 is row 2, giving frame 17.
        if (this.hero.sequenceIndex % 6 != 5) {
            int i = this.hero.sequenceIndex / 6;
            this.hero.setSequence(null);
            this.hero.setFrame(5 + (i * 6));
        }
        this.host.addEffect(this.hero.getX() + 8, this.hero.getY() + 10);
        heldKey = 0;
        enemy.stats.hp = exchangeHits(enemy.stats.maxHp, 0, enemy.stats.hp, enemy.stats.attack - GameData.defense);
    }

    /**
     * Kind 100 alternates between enabled and disabled every 10 global ticks. While disabled it
     * jumps 20 px in a random direction each tick and builds its 6x5 child grid once.
     */
    private void updateEnemy(Npc enemy) {
        if (guardTag1 != Guard.tags[1]) {
            return;
        }
        // Frame 1 is the struck pose set on contact; it is cleared on the next update.
        if (enemy.sequenceIndex == 1) {
            enemy.setFrame(0);
        }
        if (!enemy.enabled) {
            if (this.bossImage == null) {
                this.bossImage = UiTools.loadImage("/game/bosshuo.png");
                this.childSprites = null;
                this.childSprites = new Npc[6][5];
                for (int i = 0; i < this.childSprites.length; i++) {
                    for (int i2 = 0; i2 < this.childSprites[i].length; i2++) {
                        // Rows 0–2 run right from x = 16 and rows 3–5 run left from x = 288, at
                        // tile rows 14, 18 and 22. Example: row 4, column 2 gives (18 − 2) × 16 =
                        // 256 and (14 + 4) × 16 = 288. Rows 1, 3 and 5 start disabled; rows 0, 2
                        // and 4 keep a new Npc's default.
                        if (i < 3) {
                            this.childSprites[i][i2] = new Npc(this.bossImage, 16, 16);
                            this.childSprites[i][i2].setPosition((1 + i2) * 16, (14 + i * 4) * 16);
                            this.childSprites[i][i2].stats = new ElementConfig(100);
                            this.childSprites[i][i2].setBounds(3, 20, 10, 10);
                            this.childSprites[i][i2].setSequence(null);
                            if (i != 1) {
                                continue;
                            }
                        } else {
                            this.childSprites[i][i2] = new Npc(this.bossImage, 16, 16);
                            this.childSprites[i][i2].setPosition((18 - i2) * 16, (14 + i % 3 * 4) * 16);
                            this.childSprites[i][i2].stats = new ElementConfig(100);
                            this.childSprites[i][i2].setBounds(3, 20, 10, 10);
                            this.childSprites[i][i2].setSequence(null);
                            if (i != 3 && i != 5) {
                                continue;
                            }
                        }
                        this.childSprites[i][i2].enabled = false;
                    }
                }
                this.animIndex = 0;
            }
            enemy.facing = UiTools.randomRange(0, 3);
            switch (enemy.facing) {
                case 0:
                    enemy.dx = 0;
                    enemy.dy = -20;
                    break;
                case 1:
                    enemy.dx = 0;
                    enemy.dy = 20;
                    break;
                case 2:
                    enemy.dx = -20;
                    enemy.dy = 0;
                    break;
                case 3:
                    enemy.dx = 20;
                    enemy.dy = 0;
                    break;
            }
            enemy.translate(enemy.dx, enemy.dy);
            // A jump into a blocked cell is undone and sets cooldown to 16.
            if (enemy.findBlockingTile(this.tileMap.triggerMap, 16, 16, 0, 16, 0) != 0) {
                enemy.translate(-enemy.dx, -enemy.dy);
                enemy.cooldown = 16;
            }
        }
        if (globalTick % 10 == 0) {
            enemy.enabled = !enemy.enabled;
        }
        // For each filled cell of a row, the cell at column animIndex % 5 is flipped, so a full
        // row of five flips it five times, a net single flip. Example: animIndex 7 flips column 2
        // of every row, and every child advances a frame.
        if (this.childSprites != null) {
            for (int i = 0; i < this.childSprites.length; i++) {
                for (int i2 = 0; i2 < this.childSprites[i].length; i2++) {
                    if (this.childSprites[i][i2] != null) {
                        if (i % 2 == 0) {
                            this.childSprites[i][this.animIndex % 5].enabled = !this.childSprites[i][this.animIndex % 5].enabled;
                        } else {
                            this.childSprites[i][this.animIndex % 5].enabled = !this.childSprites[i][this.animIndex % 5].enabled;
                        }
                        this.childSprites[i][i2].nextFrame();
                    }
                }
            }
        }
        this.animIndex++;
    }

    /**
     * Kind 101 runs on a 25-tick cycle from globalTick. While disabled it homes in on the hero
     * with its 3x5 swarm scattered around it. When enabled it stands and animates with the swarm
     * hidden above it.
     */
    private void updateSmallBoss(Npc enemy) {
        if (guardTag1 != Guard.tags[1]) {
            return;
        }
        if (!enemy.enabled) {
            if (this.bossImage == null) {
                this.bossImage = UiTools.loadImage("/game/xiaobianfu.png");
                this.childSprites = null;
                this.childSprites = new Npc[3][5];
                for (int i = 0; i < this.childSprites.length; i++) {
                    for (int i2 = 0; i2 < this.childSprites[i].length; i2++) {
                        this.childSprites[i][i2] = new Npc(this.bossImage, 16, 16);
                        this.childSprites[i][i2].setPosition(enemy.getX() + (i2 * 16), enemy.getY() + (i * 16));
                        this.childSprites[i][i2].stats = new ElementConfig(101);
                        this.childSprites[i][i2].setBounds(3, 20, 10, 10);
                        this.childSprites[i][i2].setSequence(null);
                        this.childSprites[i][i2].enabled = true;
                    }
                }
                this.animIndex = 0;
            }
            // Steps 5 px per axis toward the hero's world feet (hero y + 28); equal positions
            // count as below or right, so it moves up or left.
            if (enemy.getY() + 16 >= this.hero.getY() + ScrollMap.pixelOffsetY + (ScrollMap.viewRow * 16) + 28) {
                enemy.dy = -5;
            } else {
                enemy.dy = 5;
            }
            if (enemy.getX() >= this.hero.getX() + ScrollMap.pixelOffsetX + (ScrollMap.viewCol * 16)) {
                enemy.dx = -5;
            } else {
                enemy.dx = 5;
            }
            enemy.translate(enemy.dx, enemy.dy);
            // A blocked step is undone and the speed zeroed, so the swarm below drifts only by its
            // jitter until the next tick sets a new direction.
            if (enemy.findBlockingTile(this.tileMap.triggerMap, 16, 16, 0, 16, 0) != 0) {
                enemy.translate(-enemy.dx, -enemy.dy);
                enemy.dx = 0;
                enemy.dy = 0;
                enemy.cooldown = 16;
            }
        }
        this.animIndex = globalTick % 25;
        if (this.animIndex == 0) {
            enemy.enabled = !enemy.enabled;
            // On becoming enabled the swarm is hidden and lined up in a 5x3 block starting 32 px
            // above the boss. On becoming disabled the whole swarm is shown again.
            if (enemy.enabled) {
                if (this.childSprites != null) {
                    for (int i3 = 0; i3 < this.childSprites.length; i3++) {
                        for (int i4 = 0; i4 < this.childSprites[i3].length; i4++) {
                            if (this.childSprites[i3][i4] != null) {
                                this.childSprites[i3][i4].enabled = false;
                                this.childSprites[i3][i4].setPosition(enemy.getX() + (i4 * 16), (enemy.getY() - 32) + (i3 * 16));
                            }
                        }
                    }
                }
            } else if (this.childSprites != null) {
                for (int i5 = 0; i5 < this.childSprites.length; i5++) {
                    for (int i6 = 0; i6 < this.childSprites[i5].length; i6++) {
                        if (this.childSprites[i5][i6] != null) {
                            this.childSprites[i5][i6].enabled = true;
                        }
                    }
                }
            }
        }
        // While disabled each swarm member follows the boss's speed plus a random offset in each
        // axis from randomRange(-5, 5), and the frame cycle below is skipped.
        if (this.childSprites != null && !enemy.enabled) {
            for (int i7 = 0; i7 < this.childSprites.length; i7++) {
                for (int i8 = 0; i8 < this.childSprites[i7].length; i8++) {
                    if (this.childSprites[i7][i8] != null) {
                        this.childSprites[i7][i8].nextFrame();
                        this.childSprites[i7][i8].translate(enemy.dx + UiTools.randomRange(-5, 5), enemy.dy + UiTools.randomRange(-5, 5));
                    }
                }
            }
            return;
        }
        // When enabled, frames 0, 1, 2, 1, 0 fall at ticks 0, 5, 10, 15 and 20 of the cycle.
        switch (this.animIndex) {
            case 0:
                enemy.setFrame(0);
                return;
            case 5:
                enemy.setFrame(1);
                return;
            case 10:
                enemy.setFrame(2);
                return;
            case 15:
                enemy.setFrame(1);
                return;
            case 20:
                enemy.setFrame(0);
                return;
            default:
                return;
        }
    }

    /**
     * Kind 102 patrols by facing and throws a 1x3 set of knives. Each knife has an active flag
     * (flying at a target) or is inactive (circling back near the thrower).
     */
    private void updateKnife(Npc enemy) {
        int i;
        if (guardTag4 != Guard.tags[4]) {
            return;
        }
        if (enemy.enabled) {
            if (this.bossImage == null) {
                this.bossImage = UiTools.loadImage("/game/xiaofeidao.png");
                this.childSprites = null;
                this.childSprites = new Npc[1][3];
                for (int i2 = 0; i2 < this.childSprites.length; i2++) {
                    for (int i3 = 0; i3 < this.childSprites[i2].length; i3++) {
                        this.childSprites[i2][i3] = new Npc(this.bossImage, 16, 16);
                        this.childSprites[i2][i3].setPosition(enemy.getX() + (i3 * 16), enemy.getY() + (i2 * 16));
                        this.childSprites[i2][i3].stats = new ElementConfig(102);
                        this.childSprites[i2][i3].setBounds(3, 20, 10, 10);
                        this.childSprites[i2][i3].setSequence(null);
                        this.childSprites[i2][i3].enabled = true;
                        // Each knife's target is the hero's world position at its feet (y + 28),
                        // captured when thrown. Only knife 0 starts out flying.
                        this.childSprites[i2][i3].originX = this.hero.getX() + ScrollMap.pixelOffsetX + (ScrollMap.viewCol * 16);
                        this.childSprites[i2][i3].originY = this.hero.getY() + ScrollMap.pixelOffsetY + (ScrollMap.viewRow * 16) + 28;
                        if (i3 == 0) {
                            this.childSprites[i2][i3].active = true;
                        }
                    }
                }
                this.animIndex = 0;
            }
            if (this.childSprites != null) {
                for (int i4 = 0; i4 < this.childSprites.length; i4++) {
                    for (int i5 = 0; i5 < this.childSprites[i4].length; i5++) {
                        if (this.childSprites[i4][i5].active) {
                            // knife flies toward the position the hero had when it was thrown
                            if (this.childSprites[i4][i5].getY() + 28 >= this.childSprites[i4][i5].originY && this.childSprites[i4][i5].getX() >= this.childSprites[i4][i5].originX && this.childSprites[i4][i5].getX() <= this.childSprites[i4][i5].originX + 16) {
                                this.childSprites[i4][i5].active = false;
                            }
                            // Dives 8 px down until its lower edge nears the target row, and
                            // closes horizontally 8 px a tick, keeping its last dx once level.
                            if (this.childSprites[i4][i5].getY() + 16 < this.childSprites[i4][i5].originY) {
                                this.childSprites[i4][i5].dy = 8;
                            } else {
                                this.childSprites[i4][i5].dy = 0;
                            }
                            if (this.childSprites[i4][i5].getX() > this.childSprites[i4][i5].originX) {
                                this.childSprites[i4][i5].dx = -8;
                            } else if (this.childSprites[i4][i5].getX() < this.childSprites[i4][i5].originX) {
                                this.childSprites[i4][i5].dx = 8;
                            }
                        } else {
                            // Inside the return box (up to 6 px above the thrower, 50 px to its
                            // right) a knife is hidden. animIndex counts these returns across all
                            // knives, and the fourth rethrows the knife that made it at the hero's
                            // current feet.
                            if (this.childSprites[i4][i5].getY() <= enemy.getY() && this.childSprites[i4][i5].getY() >= enemy.getY() - 6 && this.childSprites[i4][i5].getX() >= enemy.getX() && this.childSprites[i4][i5].getX() <= enemy.getX() + 50) {
                                this.animIndex++;
                                this.childSprites[i4][i5].enabled = false;
                                if (this.animIndex == 4) {
                                    this.animIndex = 0;
                                    this.childSprites[i4][i5].enabled = true;
                                    this.childSprites[i4][i5].active = true;
                                    this.childSprites[i4][i5].originX = this.hero.getX() + ScrollMap.pixelOffsetX + (ScrollMap.viewCol * 16);
                                    this.childSprites[i4][i5].originY = this.hero.getY() + ScrollMap.pixelOffsetY + (ScrollMap.viewRow * 16) + 28;
                                }
                            }
                            // Inactive knives keep moving even while hidden, bouncing between the
                            // thrower's x and x + 50 at its height, so a rethrow starts from near
                            // the thrower.
                            if (this.childSprites[i4][i5].getY() < enemy.getY()) {
                                this.childSprites[i4][i5].dy = 8;
                            } else if (this.childSprites[i4][i5].getY() > enemy.getY()) {
                                this.childSprites[i4][i5].dy = -8;
                            }
                            if (this.childSprites[i4][i5].getX() <= enemy.getX()) {
                                this.childSprites[i4][i5].dx = 8;
                            } else if (this.childSprites[i4][i5].getX() >= enemy.getX() + 50) {
                                this.childSprites[i4][i5].dx = -8;
                            }
                        }
                        this.childSprites[i4][i5].translate(this.childSprites[i4][i5].dx, this.childSprites[i4][i5].dy);
                        this.childSprites[i4][i5].nextFrame();
                    }
                }
            }
        }
        // Patrol speed is 8 px vertically or 6 px horizontally by facing.
        switch (enemy.facing) {
            case 0:
                enemy.dx = 0;
                enemy.dy = -8;
                break;
            case 1:
                enemy.dx = 0;
                enemy.dy = 8;
                break;
            case 2:
                enemy.dx = -6;
                enemy.dy = 0;
                break;
            case 3:
                enemy.dx = 6;
                enemy.dy = 0;
                break;
        }
        enemy.translate(enemy.dx, enemy.dy);
        // A blocked patrol step is undone. The thrower then faces right (3) if it was moving left,
        // and left (2) otherwise, including after a vertical move.
        if (enemy.findBlockingTile(this.tileMap.triggerMap, 16, 16, 0, 16, 0) != 0) {
            enemy.translate(-enemy.dx, -enemy.dy);
            if (enemy.dx < 0) {
                i = 3;
            } else {
                i = 2;
            }
            enemy.facing = i;
            enemy.cooldown = 16;
        }
        // The walk cycle advances on even ticks and is kept within frames 0–2.
        if (this.tickCount % 2 == 0) {
            enemy.nextFrame();
        }
        if (enemy.sequenceIndex >= 3) {
            enemy.setFrame(0);
        }
    }

    /**
     * Kind 103 bounces around by its speed, and so do its clones. Being struck sets frame 2, which
     * leads it to trade places with its first clone.
     */
    private void updateBossShooter(Npc enemy) {
        if (guardTag5 != Guard.tags[5]) {
            return;
        }
        enemy.translate(enemy.dx, enemy.dy);
        if (enemy.findBlockingTile(this.tileMap.triggerMap, 16, 16, 0, 16, 0) != 0) {
            // bounce off the wall: flip vertical speed if moving back horizontally is still blocked, else flip horizontal
            enemy.translate(-enemy.dx, -enemy.dy);
            // After a blocked move it is back where it started and tests the mirrored move (−dx,
            // dy). Example: dx −10 and dy −10 hitting a wall test (10, −10); if that is clear dx
            // becomes 10, otherwise dy becomes 10. Either way it stays put this tick.
            enemy.translate(-enemy.dx, enemy.dy);
            if (enemy.findBlockingTile(this.tileMap.triggerMap, 16, 16, 0, 16, 0) != 0) {
                enemy.translate(enemy.dx, -enemy.dy);
                enemy.dy = -enemy.dy;
            } else {
                enemy.translate(enemy.dx, -enemy.dy);
                enemy.dx = -enemy.dx;
            }
        }
        // Clones bounce by the same probe-and-flip rule as the boss.
        if (this.childSprites != null) {
            for (int i = 0; i < this.childSprites.length; i++) {
                for (int i2 = 0; i2 < this.childSprites[i].length; i2++) {
                    this.childSprites[i][i2].translate(this.childSprites[i][i2].dx, this.childSprites[i][i2].dy);
                    if (this.childSprites[i][i2].findBlockingTile(this.tileMap.triggerMap, 16, 16, 0, 16, 0) != 0) {
                        this.childSprites[i][i2].translate(-this.childSprites[i][i2].dx, -this.childSprites[i][i2].dy);
                        this.childSprites[i][i2].translate(-this.childSprites[i][i2].dx, this.childSprites[i][i2].dy);
                        if (this.childSprites[i][i2].findBlockingTile(this.tileMap.triggerMap, 16, 16, 0, 16, 0) != 0) {
                            this.childSprites[i][i2].translate(this.childSprites[i][i2].dx, -this.childSprites[i][i2].dy);
                            this.childSprites[i][i2].dy = -this.childSprites[i][i2].dy;
                        } else {
                            this.childSprites[i][i2].translate(this.childSprites[i][i2].dx, -this.childSprites[i][i2].dy);
                            this.childSprites[i][i2].dx = -this.childSprites[i][i2].dx;
                        }
                    }
                    this.childSprites[i][i2].nextFrame();
                }
            }
        }
        // Frame 2, set on being struck, becomes 3. At 3 the boss and its first clone swap
        // positions before the frame resets, so its other frames cycle through 0 and 1.
        if (enemy.sequenceIndex == 2) {
            enemy.setFrame(3);
        } else {
            if (enemy.sequenceIndex == 3 && this.childSprites != null) {
                int x = enemy.getX();
                int y = enemy.getY();
                enemy.setPosition(this.childSprites[0][0].getX(), this.childSprites[0][0].getY());
                this.childSprites[0][0].setPosition(x, y);
            }
            enemy.nextFrame();
            if (enemy.sequenceIndex >= 2) {
                enemy.setFrame(0);
            }
        }
        this.animIndex++;
    }

    /**
     * Kind 104 bounces around and fires shells at the hero's feet. Each of five rows holds a 16x16
     * shell in column 0 and four 8x8 fragments, and a shell that reaches its mark bursts into the
     * fragments.
     */
    private void updateBullets(Npc enemy) {
        if (guardTag3 != Guard.tags[3]) {
            return;
        }
        // The grid is built once, when the boss is enabled and has no sheet. Every piece spawns 60
        // px right of the boss, aimed at the hero's feet at that moment.
        if (enemy.enabled && this.bossImage == null) {
            this.bossImage = UiTools.loadImage("/game/zidan.png");
            this.childSprites = null;
            this.childSprites = new Npc[5][5];
            for (int i2 = 0; i2 < this.childSprites.length; i2++) {
                for (int i3 = 0; i3 < this.childSprites[i2].length; i3++) {
                    if (i3 != 0) {
                        this.childSprites[i2][i3] = new Npc(this.bossImage, 8, 8);
                    } else {
                        this.childSprites[i2][i3] = new Npc(this.bossImage, 16, 16);
                    }
                    this.childSprites[i2][i3].setPosition(enemy.getX() + 60, enemy.getY());
                    this.childSprites[i2][i3].stats = new ElementConfig(104);
                    this.childSprites[i2][i3].setBounds(3, 20, 10, 10);
                    this.childSprites[i2][i3].setSequence(null);
                    // column 0 is the shell, columns 1..4 are the fragments flying up, down, left and right
                    if (i3 != 0) {
                        this.childSprites[i2][i3].enabled = false;
                        this.childSprites[i2][i3].active = false;
                        switch (i3) {
                            case 1:
                                this.childSprites[i2][i3].dx = 0;
                                this.childSprites[i2][i3].dy = -8;
                                break;
                            case 2:
                                this.childSprites[i2][i3].dx = 0;
                                this.childSprites[i2][i3].dy = 8;
                                break;
                            case 3:
                                this.childSprites[i2][i3].dy = 0;
                                this.childSprites[i2][i3].dx = -8;
                                break;
                            case 4:
                                this.childSprites[i2][i3].dy = 0;
                                this.childSprites[i2][i3].dx = 8;
                                break;
                        }
                    } else if (i2 == 0) {
                        this.childSprites[i2][i3].active = true;
                        this.childSprites[i2][i3].enabled = true;
                    }
                    this.childSprites[i2][i3].originX = this.hero.getX() + ScrollMap.pixelOffsetX + (ScrollMap.viewCol * 16);
                    this.childSprites[i2][i3].originY = this.hero.getY() + ScrollMap.pixelOffsetY + (ScrollMap.viewRow * 16) + 28;
                }
            }
            this.animIndex = 0;
        }
        if (this.childSprites != null) {
            for (int i4 = 0; i4 < this.childSprites.length; i4++) {
                for (int i5 = 0; i5 < this.childSprites[i4].length; i5++) {
                    if (this.childSprites[i4][i5].active && this.childSprites[i4][i5].enabled) {
                        // A flying shell bursts when it reaches the target row or enters the 16 px
                        // band at the target column. It hides and releases that row's four
                        // fragments from its position.
                        if (this.childSprites[i4][i5].getY() + 28 >= this.childSprites[i4][i5].originY || (this.childSprites[i4][i5].getX() >= this.childSprites[i4][i5].originX && this.childSprites[i4][i5].getX() <= this.childSprites[i4][i5].originX + 16)) {
                            this.host.addEffect(this.childSprites[i4][i5].getX(), this.childSprites[i4][i5].getY());
                            this.childSprites[i4][i5].enabled = false;
                            for (int i6 = 1; i6 < this.childSprites[i4].length; i6++) {
                                this.childSprites[i4][i6].setPosition(this.childSprites[i4][i5].getX(), this.childSprites[i4][i5].getY());
                                this.childSprites[i4][i6].enabled = true;
                            }
                        }
                        // The shell drops 8 px while above the target and rises 8 px once past it,
                        // and closes horizontally 8 px a tick.
                        if (this.childSprites[i4][i5].getY() + 16 < this.childSprites[i4][i5].originY) {
                            this.childSprites[i4][i5].dy = 8;
                        } else {
                            this.childSprites[i4][i5].dy = -8;
                        }
                        if (this.childSprites[i4][i5].getX() > this.childSprites[i4][i5].originX) {
                            this.childSprites[i4][i5].dx = -8;
                        } else if (this.childSprites[i4][i5].getX() < this.childSprites[i4][i5].originX) {
                            this.childSprites[i4][i5].dx = 8;
                        }
                    }
                    // Every visible piece moves by its speed. A piece that enters a blocked cell
                    // shows an effect and is hidden.
                    if (this.childSprites[i4][i5].enabled) {
                        this.childSprites[i4][i5].translate(this.childSprites[i4][i5].dx, this.childSprites[i4][i5].dy);
                        if (this.childSprites[i4][i5].findBlockingTile(this.tileMap.triggerMap, 16, 16, 0, 16, 0) != 0) {
                            this.host.addEffect(this.childSprites[i4][i5].getX(), this.childSprites[i4][i5].getY());
                            this.childSprites[i4][i5].enabled = false;
                        }
                        this.childSprites[i4][i5].nextFrame();
                    }
                }
            }
        }
        // The boss bounces by the same probe-and-flip rule as kind 103.
        enemy.translate(enemy.dx, enemy.dy);
        if (enemy.findBlockingTile(this.tileMap.triggerMap, 16, 16, 0, 16, 0) != 0) {
            enemy.translate(-enemy.dx, -enemy.dy);
            enemy.translate(-enemy.dx, enemy.dy);
            if (enemy.findBlockingTile(this.tileMap.triggerMap, 16, 16, 0, 16, 0) != 0) {
                enemy.translate(enemy.dx, -enemy.dy);
                enemy.dy = -enemy.dy;
            } else {
                enemy.translate(enemy.dx, -enemy.dy);
                enemy.dx = -enemy.dx;
            }
        }
        enemy.nextFrame();
        if (enemy.sequenceIndex >= 3) {
            enemy.setFrame(0);
        }
        this.animIndex++;
        // every fifth tick fire a new shell from the first idle row
        if (this.animIndex % 5 == 0 && this.childSprites != null) {
            for (int i7 = 0; i7 < this.childSprites.length; i7++) {
                // Every fifth update, the first row whose shell and first fragment are both hidden
                // relaunches its shell toward the hero's current feet. At most one shell fires per
                // call.
                if (!this.childSprites[i7][0].enabled && !this.childSprites[i7][1].enabled) {
                    this.childSprites[i7][0].setPosition(enemy.getX() + 60, enemy.getY());
                    this.childSprites[i7][0].active = true;
                    this.childSprites[i7][0].enabled = true;
                    this.childSprites[i7][0].originX = this.hero.getX() + ScrollMap.pixelOffsetX + (ScrollMap.viewCol * 16);
                    this.childSprites[i7][0].originY = this.hero.getY() + ScrollMap.pixelOffsetY + (ScrollMap.viewRow * 16) + 28;
                    return;
                }
            }
        }
    }

}
