/*
 * Plays a title and prologue sequence: step() loads resources one phase per call, then update()
 * advances timers and animation once per tick, render() draws the current stage, and keyPressed()
 * moves through the story text or leaves the screen. The integer stage picks the scene: 0–3 still
 * frames, 4 a scrolling landscape with a walking figure, 5 a still frame, 6 a timed lightning and
 * wave sequence, and 10 the tutorial question. chapter and lineIndex pick the current text from
 * TextResources.prologueLines, and advanceLine moves chapter and stage forward together. Text is
 * wrapped into lines and revealed left to right by growing per-row offsets behind black masks.
 * Most drawing is placed relative to margin, which centers a 182 by 108 picture, so initLayout
 * must run before the first render.
 */
package ui.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import control.GameCanvas;
import control.GameConfig;
import tools.KeyFlags;
import tools.ScreenSize;
import tools.SpriteDraw;
import tools.TextResources;
import tools.UiTools;
import ui.Screen;

public final class TitleScreen extends Screen {
    /**
     * Filled by loadTitleImages: 0 still-frame strip, 1 back grass, 2 walking figure, 3 wave, 4
     * thunder, 5 front grass.
     */
    public Image[] titleImages;
    public Image blackImage;
    public Image whiteImage;
    /**
     * 0 hill, 1 sun, 2 sky; loaded lazily on a key press in stage 3 and only read by drawScene in
     * stage 4.
     */
    public Image[] hillImages;
    /**
     * Row of prologueLines being shown, and in stages below 4 also the frame of titleImages[0]
     * that render draws.
     */
    public int chapter;
    public int lineIndex;
    public int stage;
    /**
     * Update counter that the lightning, band and fade timings are measured in; advanceLine zeroes
     * it except in stage 4, and update wraps it past 100000.
     */
    public int tick;
    public int frameIndex;
    /**
     * Hill offset relative to margin; it starts at -10 and creeps right to 0 in stage 4.
     */
    public int hillX;
    /**
     * Counts updates since the last accepted key press; keyPressed ignores input until it reaches
     * 5.
     */
    public int inputCooldown;
    public int pageCount;
    /**
     * Horizontal and vertical offset of the picture area, set once by initLayout.
     */
    public int margin;
    /**
     * Left x of three 182-pixel grass strips each; grassX is the back layer, grass2X the front.
     */
    public int[] grassX;
    public int[] grass2X;
    /**
     * Per text row, how many pixels of the row are revealed, counted from margin.
     */
    public int[] scrollOffsets;
    public int[] walkFrames;
    /**
     * In stage 4 an index into walkFrames; in stage 6 a direct wave frame from 0 to 2.
     */
    public int walkFrame;
    public Vector lines;
    public boolean hillsLoaded;

    public TitleScreen(GameCanvas gameCanvas) {
        int[] unusedOffsets = {-1, -1, -1};
        titleImages = null;
        lines = null;
        chapter = 0;
        stage = 0;
        hillsLoaded = false;
        inputCooldown = 0;
        walkFrame = 0;
        tick = 0;
        pageCount = 1;
        lineIndex = 0;
        walkFrames = new int[]{0, 1, 2, 1, 0, 3, 4, 3, 0, 1, 2, 1, 0, 3, 4, 3, 0, 1, 1, 0, 3, 3};
        grassX = new int[]{0, 0, 0};
        grass2X = new int[]{0, 0, 0};
        scrollOffsets = new int[]{0, 0, 0};
        blackImage = null;
        whiteImage = null;
        hillX = 0;
        hillImages = null;
        byte[] frameSequence = {6, 7, 8, 7, 6, 8, 7, 8, 7, 8};
        frameIndex = 0;
        margin = 0;
        // Kept so keyPressed can call switchScreen when the tutorial question is answered.
        controller = gameCanvas;
    }

    // Loads resources one step per call; returns true once everything is ready.
    @Override
    public final boolean step() {
        // phase comes from Screen; phases 2, 4 and any value outside 1–7 only advance. Phase 7
        // returns before the increment, so later calls keep returning true.
        switch (phase) {
            case 1: {
                loadTitleImages();
                break;
            }
            case 2: {
                break;
            }
            case 3: {
                loadIntroImages();
                break;
            }
            case 4: {
                break;
            }
            case 5: {
                initLayout();
                break;
            }
            case 6: {
                buildTextLines();
                break;
            }
            case 7: {
                return true;
            }
            default:
                break;
        }
        ++phase;
        return false;
    }

    private void initLayout() {
        // Shift binds looser than minus, so this is (width - 182) / 2 rounded down: width 240
        // gives 29, width 176 gives -6 >> 1 = -3.
        margin = ScreenSize.screenWidth - 182 >> 1;
        grassX[0] = grass2X[0] = margin;
        // Places the strips edge to edge to the left of the first, covering 546 pixels in all.
        grassX[1] = grass2X[1] = -182 + margin;
        grassX[2] = grass2X[2] = -364 + margin;
        frameIndex = 9;
        chapter = 0;
        stage = 0;
        // loadHillImages later sets hillX to -10 before stage 4 first draws the hill.
        hillX = margin - 10;
        scrollOffsets[0] = 0;
        scrollOffsets[1] = 0;
        scrollOffsets[2] = 0;
        hillsLoaded = false;
        inputCooldown = 0;
        pageCount = 1;
        lineIndex = 0;
        tick = 0;
    }

    private void loadTitleImages() {
        titleImages = new Image[6];
        titleImages[0] = UiTools.loadImage("/title/00.png");
        titleImages[1] = UiTools.loadImage("/title/grass1.png");
        titleImages[2] = UiTools.loadImage("/title/walk.png");
        titleImages[3] = UiTools.loadImage("/title/wave.png");
        titleImages[4] = UiTools.loadImage("/title/thunder.png");
        titleImages[5] = UiTools.loadImage("/title/grass2.png");
    }

    private void loadIntroImages() {
        whiteImage = UiTools.loadImage("/Intro/white.png");
        blackImage = UiTools.loadImage("/Intro/black.png");
    }

    private void loadHillImages() {
        hillImages = new Image[3];
        hillImages[0] = UiTools.loadImage("/title/hill.png");
        hillImages[1] = UiTools.loadImage("/title/sun.png");
        hillImages[2] = UiTools.loadImage("/title/sky.png");
        hillX = -10;
        hillsLoaded = true;
    }

    @Override
    public final void render(Graphics graphics) {
        TitleScreen.fillScreen(graphics, 0);
        graphics.setFont(UiTools.smallFont);
        if (stage < 4) {
            SpriteDraw.drawRowFrame(graphics, titleImages[0], chapter, 182, 108, margin,
                    margin);
            if (stage == 2) {
                // The overlays are five 32-pixel rows (160 pixels) tall, so the two black fills
                // after them crop them to the 108-pixel picture; text is drawn afterwards so the
                // fills don't hide it.
                drawBlackBand(graphics);
                drawWhiteBand(graphics);
                graphics.setColor(0);
                graphics.fillRect(0, margin + 108, ScreenSize.screenWidth,
                        ScreenSize.screenHeight);
                graphics.fillRect(0, 0, ScreenSize.screenWidth, margin);
            }
            drawTextLines(graphics);
        } else if (stage == 4) {
            drawScene(graphics);
            // Black side bars hide the scrolling grass strips wherever they reach past the
            // picture's left or right edge.
            if (ScreenSize.screenWidth > titleImages[0].getWidth()) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, margin, ScreenSize.screenHeight);
                graphics.fillRect(ScreenSize.screenWidth - margin, 0, margin,
                        ScreenSize.screenHeight);
            }
            drawTextLines(graphics);
        } else if (stage == 5) {
            SpriteDraw.drawRowFrame(graphics, titleImages[0], 0, 182, 108, margin,
                    margin);
            drawTextLines(graphics);
        } else if (stage == 6) {
            drawLightning(graphics);
            // Wave frames are 71 high, so y = margin + 108 - 71 puts the wave's bottom on the
            // picture's bottom edge.
            SpriteDraw.drawColumnFrame(graphics, titleImages[3], walkFrame, 182, 71,
                    margin, margin + 108 - 71);
            drawWhiteBand(graphics);
            graphics.setColor(0);
            graphics.fillRect(0, margin + 108, ScreenSize.screenWidth,
                    ScreenSize.screenHeight);
            graphics.fillRect(0, 0, ScreenSize.screenWidth, margin);
            // Drawn last so the fade covers lightning, wave and band alike.
            drawFade(graphics);
        } else if (stage == 10) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
            graphics.setColor(-1);
            graphics.setFont(UiTools.smallFont);
            // Anchor 17 is HCENTER|TOP; below, 36 is LEFT|BOTTOM and 40 is RIGHT|BOTTOM, pinning
            // the two labels to the lower corners.
            graphics.drawString(TextResources.tutorialQuestion, ScreenSize.halfScreenWidth,
                    ScreenSize.halfScreenHeight, 17);
            graphics.drawString(TextResources.confirmText, 0, ScreenSize.screenHeight, 36);
            graphics.drawString(TextResources.skipText, ScreenSize.screenWidth,
                    ScreenSize.screenHeight, 40);
        }
        if (stage < 6) {
            graphics.setColor(-1);
            graphics.drawString(TextResources.skipText, ScreenSize.screenWidth,
                    ScreenSize.screenHeight, 40);
            // Blink the left soft-key label
            if (tick % 10 >= 0 && tick % 10 < 5) {
                // Ticks 0–4 of every ten use this color and ticks 5–9 keep the white set above,
                // giving a ten-tick blink.
                graphics.setColor(14858596);
            }
            graphics.drawString(TextResources.nextPageText, 0, ScreenSize.screenHeight, 36);
        }
    }

    private void drawLightning(Graphics graphics) {
        // Stage 6 timeline: frame (0,0) at ticks 12, 13 and 16–30, frame (1,0) at 15, then the
        // same pattern 40 ticks later on row 1 of the thunder sheet.
        if (tick == 12 || tick == 13 || tick >= 16 && tick <= 30) {
            SpriteDraw.drawFrame(graphics, titleImages[4], 0, 0, 41, 61,
                    margin + 60, margin);
        } else if (tick == 15) {
            SpriteDraw.drawFrame(graphics, titleImages[4], 1, 0, 41, 61,
                    margin + 60, margin);
        } else if (tick == 52 || tick == 53 || tick >= 56 && tick <= 70) {
            SpriteDraw.drawFrame(graphics, titleImages[4], 0, 1, 41, 61,
                    margin + 60, margin);
        } else if (tick == 55) {
            SpriteDraw.drawFrame(graphics, titleImages[4], 1, 1, 41, 61,
                    margin + 60, margin);
        }
        // Black rows are drawn after the bolt, so on these ticks they cover it.
        if (tick == 12 || tick == 52) {
            for (int i = 0; i < 5; i = i + 1) {
                SpriteDraw.drawRowFrame(graphics, blackImage, 5, 182, 32, margin,
                        margin + i * 32);
            }
        } else if (tick == 25 || tick == 65) {
            for (int i = 0; i < 5; i = i + 1) {
                SpriteDraw.drawRowFrame(graphics, blackImage, 2, 182, 32, margin,
                        margin + i * 32);
            }
        } else if (tick == 26 || tick == 66) {
            for (int i = 0; i < 5; i = i + 1) {
                SpriteDraw.drawRowFrame(graphics, blackImage, 4, 182, 32, margin,
                        margin + i * 32);
            }
        } else if (tick == 27 || tick == 67) {
            for (int i = 0; i < 5; i = i + 1) {
                SpriteDraw.drawRowFrame(graphics, blackImage, 6, 182, 32, margin,
                        margin + i * 32);
            }
        } else if (tick == 28 || tick == 68) {
            for (int i = 0; i < 5; i = i + 1) {
                SpriteDraw.drawRowFrame(graphics, blackImage, 7, 182, 32, margin,
                        margin + i * 32);
            }
        } else if (tick == 29 || tick == 69) {
            for (int i = 0; i < 5; i = i + 1) {
                SpriteDraw.drawRowFrame(graphics, blackImage, 8, 182, 32, margin,
                        margin + i * 32);
            }
        } else if (tick == 30 || tick == 70) {
            for (int i = 0; i < 5; i = i + 1) {
                SpriteDraw.drawRowFrame(graphics, blackImage, 9, 182, 32, margin,
                        margin + i * 32);
            }
        }
    }

    private void drawBlackBand(Graphics graphics) {
        // Only drawn in stage 2; its ticks count from the reset advanceLine makes on entering that
        // stage, so the band plays frames 6 down to 1 once over ticks 25–30.
        if (tick == 25) {
            for (int i = 0; i < 5; i = i + 1) {
                SpriteDraw.drawRowFrame(graphics, blackImage, 6, 182, 32, margin,
                        margin + i * 32);
            }
        } else if (tick == 26) {
            for (int i = 0; i < 5; i = i + 1) {
                SpriteDraw.drawRowFrame(graphics, blackImage, 5, 182, 32, margin,
                        margin + i * 32);
            }
        } else if (tick == 27) {
            for (int i = 0; i < 5; i = i + 1) {
                SpriteDraw.drawRowFrame(graphics, blackImage, 4, 182, 32, margin,
                        margin + i * 32);
            }
        } else if (tick == 28) {
            for (int i = 0; i < 5; i = i + 1) {
                SpriteDraw.drawRowFrame(graphics, blackImage, 3, 182, 32, margin,
                        margin + i * 32);
            }
        } else if (tick == 29) {
            for (int i = 0; i < 5; i = i + 1) {
                SpriteDraw.drawRowFrame(graphics, blackImage, 2, 182, 32, margin,
                        margin + i * 32);
            }
        } else if (tick == 30) {
            for (int i = 0; i < 5; i = i + 1) {
                SpriteDraw.drawRowFrame(graphics, blackImage, 1, 182, 32, margin,
                        margin + i * 32);
            }
        }
    }

    private void drawWhiteBand(Graphics graphics) {
        // Frames 9 down to 0 over ticks 14 and 16–24, repeated 40 ticks later; tick 15 draws no
        // white band.
        if (tick == 14 || tick == 54) {
            for (int i = 0; i < 5; i = i + 1) {
                SpriteDraw.drawRowFrame(graphics, whiteImage, 9, 182, 32, margin,
                        margin + i * 32);
            }
        } else if (tick == 16 || tick == 56) {
            for (int i = 0; i < 5; i = i + 1) {
                SpriteDraw.drawRowFrame(graphics, whiteImage, 8, 182, 32, margin,
                        margin + i * 32);
            }
        } else if (tick == 17 || tick == 57) {
            for (int i = 0; i < 5; i = i + 1) {
                SpriteDraw.drawRowFrame(graphics, whiteImage, 7, 182, 32, margin,
                        margin + i * 32);
            }
        } else if (tick == 18 || tick == 58) {
            for (int i = 0; i < 5; i = i + 1) {
                SpriteDraw.drawRowFrame(graphics, whiteImage, 6, 182, 32, margin,
                        margin + i * 32);
            }
        } else if (tick == 19 || tick == 59) {
            for (int i = 0; i < 5; i = i + 1) {
                SpriteDraw.drawRowFrame(graphics, whiteImage, 5, 182, 32, margin,
                        margin + i * 32);
            }
        } else if (tick == 20 || tick == 60) {
            for (int i = 0; i < 5; i = i + 1) {
                SpriteDraw.drawRowFrame(graphics, whiteImage, 4, 182, 32, margin,
                        margin + i * 32);
            }
        } else if (tick == 21 || tick == 61) {
            for (int i = 0; i < 5; i = i + 1) {
                SpriteDraw.drawRowFrame(graphics, whiteImage, 3, 182, 32, margin,
                        margin + i * 32);
            }
        } else if (tick == 22 || tick == 62) {
            for (int i = 0; i < 5; i = i + 1) {
                SpriteDraw.drawRowFrame(graphics, whiteImage, 2, 182, 32, margin,
                        margin + i * 32);
            }
        } else if (tick == 23 || tick == 63) {
            for (int i = 0; i < 5; i = i + 1) {
                SpriteDraw.drawRowFrame(graphics, whiteImage, 1, 182, 32, margin,
                        margin + i * 32);
            }
        } else if (tick == 24 || tick == 64) {
            for (int i = 0; i < 5; i = i + 1) {
                SpriteDraw.drawRowFrame(graphics, whiteImage, 0, 182, 32, margin,
                        margin + i * 32);
            }
        }
    }

    private void drawFade(Graphics graphics) {
        // Only at the start (tick below 10) and end (tick above 70) of stage 6, which ends after
        // tick 80.
        if (tick < 10 || tick > 70) {
            drawFadeOverlay(graphics, 0);
        }
    }

    // Wraps the current story line and counts its three-line pages
    private void buildTextLines() {
        lines = null;
        lines = new Vector();
        // With a positive margin the text is as wide as the picture; otherwise it keeps 3 pixels
        // free on each side.
        if (margin > 0) {
            UiTools.wrapText(lines, TextResources.prologueLines[chapter][lineIndex], ScreenSize.screenWidth - margin * 2, 0);
        } else {
            UiTools.wrapText(lines, TextResources.prologueLines[chapter][lineIndex], ScreenSize.screenWidth - 6, 0);
        }
        // Rounds up to whole pages of three lines: 7 lines give 2 + 1 = 3, 6 give 2, an empty
        // vector gives 0.
        pageCount = lines.size() % 3 == 0 ? lines.size() / 3 : lines.size() / 3 + 1;
    }

    private void drawTextLines(Graphics graphics) {
        if (lines != null) {
            // 10 pixels below the 108-pixel picture.
            int textTop = margin + 118;
            for (int i = 0; i < lines.size(); i = i + 1) {
                graphics.setColor(-1);
                graphics.drawString((String) lines.elementAt(i), margin + 4, textTop + i * UiTools.lineHeight, 20);
            }
            // Cover the not yet revealed part of each line
            for (int i = 0; i < scrollOffsets.length; i = i + 1) {
                graphics.setColor(0);
                // The mask starts scrollOffsets[i] pixels into the row and runs past the right
                // edge, so an offset of 0 hides the whole row.
                graphics.fillRect(margin + scrollOffsets[i], textTop + i * UiTools.lineHeight, ScreenSize.screenWidth,
                        UiTools.lineHeight);
            }
            graphics.setColor(0);
            // Covers everything from the fourth row down, so only the first three wrapped lines
            // can show.
            graphics.fillRect(0, textTop + 3 * UiTools.lineHeight, ScreenSize.screenWidth,
                    ScreenSize.screenHeight - textTop + 3 * UiTools.lineHeight);
        }
    }

    private void drawScene(Graphics graphics) {
        // Back to front: sky, sun, hill with its bottom on the picture's bottom edge, back grass,
        // walker centered on its 39-pixel width, then front grass over the walker's feet.
        graphics.drawImage(hillImages[2], margin, margin, 20);
        graphics.drawImage(hillImages[1], margin + 72, margin + 69, 20);
        graphics.drawImage(hillImages[0], hillX + margin, margin + 108 - 39, 20);
        for (int i = 0; i < grassX.length; i = i + 1) {
            graphics.drawImage(titleImages[1], grassX[i], margin + 108 - 31, 20);
        }
        SpriteDraw.drawColumnFrame(graphics, titleImages[2], walkFrames[walkFrame],
                39, 73, ScreenSize.halfScreenWidth - 19, margin + 35);
        for (int i = 0; i < grass2X.length; i = i + 1) {
            graphics.drawImage(titleImages[5], grass2X[i], margin + 108 - 14, 20);
        }
    }

    private void drawFadeOverlay(Graphics graphics, int fadeMode) {
        // Ten 32-pixel rows of a 240-wide frame cover 320 pixels; fadeMode 0 picks the black
        // sheet, any other value the white one.
        for (int i = 0; i < 10; ++i) {
            SpriteDraw.drawRowFrame(graphics,
                    fadeMode == 0 ? blackImage : whiteImage, frameIndex,
                    240, 32, 0, i * 32);
        }
    }

    private static void fillScreen(Graphics graphics, int argb) {
        graphics.setColor(argb);
        graphics.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
    }

    @Override
    public final void update() {
        // Stages 0–3 and 5 only reveal text; stage 4 also animates the scene.
        if (stage == 0) {
            scrollGrass();
        } else if (stage == 1 || stage == 2 || stage == 3) {
            scrollGrass();
        } else if (stage == 4) {
            // ++hillX only runs every 40th tick because of the short-circuit; once it reaches 0 it
            // stays there.
            if (tick % 40 == 0 && ++hillX >= 0) {
                hillX = 0;
            }
            for (int i = 0; i < grassX.length; i = i + 1) {
                // A strip whose next x would reach the picture's right edge jumps back 364 pixels
                // left of margin: at margin + 180 the next x is margin + 182, so it moves to
                // margin - 364.
                grassX[i] = grassX[i] + 2 >= margin + 182 ? -364
                        + margin : grassX[i] + 2;
            }
            for (int i = 0; i < grass2X.length; i = i + 1) {
                grass2X[i] = grass2X[i] + 5 >= margin + 182 ? -364
                        + margin : grass2X[i] + 5;
            }
            if (tick % 2 == 0) {
                // After the last of the 22 entries the index returns to 0.
                walkFrame = ++walkFrame > walkFrames.length - 1 ? 0 : walkFrame;
            }
            scrollGrass();
        } else if (stage == 5) {
            scrollGrass();
        } else if (stage == 6) {
            if (tick % 3 == 0) {
                walkFrame = ++walkFrame > 2 ? 0 : walkFrame;
            }
            // advanceLine zeroed tick on entry to stage 6, so the question appears about 81
            // updates later.
            if (tick > 80) {
                stage = 10;
            }
        }
        ++inputCooldown;
        // Wrapping keeps tick from overflowing; the timings above only use small values.
        if (++tick > 100000) {
            tick = 0;
        }
    }

    // Reveals the three text lines one after another
    private void scrollGrass() {
        // With a step of 12, row 0 reaches 192 after 16 calls; the 17th clamps it to 190 and
        // starts row 1 at 12. Row 2 is not clamped, and once it reaches 190 pageCount grows on
        // every call.
        if (scrollOffsets[0] < 190) {
            scrollOffsets[0] = scrollOffsets[0] + UiTools.wideCharWidth;
        } else if (scrollOffsets[0] >= 190) {
            scrollOffsets[0] = 190;
            scrollOffsets[1] = scrollOffsets[1] + UiTools.wideCharWidth;
        }
        if (scrollOffsets[1] >= 190) {
            scrollOffsets[1] = 190;
            scrollOffsets[2] = scrollOffsets[2] + UiTools.wideCharWidth;
        }
        if (scrollOffsets[2] >= 190) {
            ++pageCount;
        }
    }

    private void advanceLine() {
        // Checked before stage can change; in stage 4 tick keeps running so the hill crawl and
        // walk cycle keep their pace.
        if (stage != 4) {
            tick = 0;
        }
        walkFrame = 0;
        scrollOffsets[0] = 0;
        scrollOffsets[1] = 0;
        scrollOffsets[2] = 0;
        ++lineIndex;
        if (stage <= 5) {
            // When the chapter's lines run out, chapter and stage step together, so prologueLines
            // needs a row for each chapter from 0 to 6: moving from stage 5 to 6 reads row 6 in
            // buildTextLines.
            if (lineIndex == TextResources.prologueLines[chapter].length) {
                lineIndex = 0;
                ++chapter;
                ++stage;
            }
        }
        buildTextLines();
    }

    @Override
    public final void keyPressed(int key) {
        // Any press once the cooldown reaches 5 resets it, even a key that ends up unhandled.
        if (inputCooldown < 5) {
            return;
        }
        inputCooldown = 0;
        key = KeyFlags.normalizeKey(key);
        // Stage 6 ignores all keys; stage 10 reacts only to -6 and -7 and stores the answer before
        // leaving.
        if (stage >= 6) {
            if (stage == 10) {
                if (-7 == key) {
                    GameConfig.watchTutorial = false;
                } else if (-6 == key) {
                    GameConfig.watchTutorial = true;
                } else {
                    return;
                }
                controller.switchScreen(4);
            }
        } else if (-7 == key) {
            // Skipping jumps straight to the tutorial question and bypasses stage 6.
            stage = 10;
        } else if (-6 == key || -5 == key) {
            // Loaded before advanceLine because that call may enter stage 4, where drawScene reads
            // hillImages; the flag prevents a second load on later presses.
            if (stage == 3 && !hillsLoaded) {
                loadHillImages();
            }
            advanceLine();
        }
    }

    @Override
    public final void keyReleased(int key) {
    }

    /**
     * Drops the wrapped text and requests a garbage collection.
     */
    private void releaseText() {
        lines = null;
        System.gc();
    }

    @Override
    public final void release() {
        if (titleImages != null) {
            for (int i = 0; i < titleImages.length; i = i + 1) {
                titleImages[i] = null;
            }
            titleImages = null;
        }
        if (hillImages != null) {
            for (int i = 0; i < hillImages.length; i = i + 1) {
                hillImages[i] = null;
            }
            hillImages = null;
        }
        blackImage = null;
        whiteImage = null;
        // The player is a shared static, so it is stopped, released and cleared here to end title
        // music when this screen is released.
        if (GameConfig.musicPlayer != null) {
            GameConfig.musicPlayer.stop();
            GameConfig.musicPlayer.release();
            GameConfig.musicPlayer = null;
        }
        System.gc();
        // Clears the text after the first collection request and then requests another through
        // releaseText.
        releaseText();
    }

    @Override
    public final void onLeave() {
    }
}
