/*
 * Plays a staged intro: sprite frames appear one by one in six slots, the set rotates through the
 * slot layouts and blinks, and a widening white bar covers it. Paged text is then shown with a
 * waving prompt, and after the last page a closing title screen appears. The stage field selects
 * what update advances and what render draws, and frameTick, reset at each stage change, times
 * every stage. step loads the sprite sheet and runs layout, which also builds the first title box
 * that render draws through stage 8. Key presses only matter in the paging stage 10 and the
 * closing stage 20, which hands over to screen 3.
 */
package ui.intro;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import control.GameCanvas;
import tools.ScreenSize;
import tools.SpriteDraw;
import tools.TextImage;
import tools.TextResources;
import tools.UiTools;
import ui.Screen;

public final class IntroScreen extends Screen {
    /**
     * Ticks since the current stage or page began; most transitions test it and reset it to 0.
     */
    private int frameTick = 0;
    /**
     * Separate counter for title colour cycling, so it keeps running when frameTick is reset.
     */
    private int animTick = 0;
    /**
     * Six rows of six slot positions, each row the previous one shifted by one slot. Indexing from
     * pageOffset (0, 6, … 30) picks a row, so advancing it moves every frame to the next slot.
     */
    private int[][] frameCoords = new int[][]{
            {68, 35}, {120, 64}, {119, 123}, {68, 153}, {16, 123}, {17, 63},
            {120, 64}, {119, 123}, {68, 153}, {16, 123}, {17, 63}, {68, 35},
            {119, 123}, {68, 153}, {16, 123}, {17, 63}, {68, 35}, {120, 64},
            {68, 153}, {16, 123}, {17, 63}, {68, 35}, {120, 64}, {119, 123},
            {16, 123}, {17, 63}, {68, 35}, {120, 64}, {119, 123}, {68, 153},
            {17, 63}, {68, 35}, {120, 64}, {119, 123}, {68, 153}, {16, 123}
    };
    /**
     * Visible height of the frame being revealed, grown by 4 per tick up to 40.
     */
    private int fallOffset = 0;
    /**
     * Start of the current row in frameCoords: a multiple of 6 from 0 to 30.
     */
    private int pageOffset = 0;
    /**
     * Ticks per rotation step in stage 6; it shrinks from 5 to 3 so the spin speeds up.
     */
    private int stepDelay = 5;
    private String text = null;
    /**
     * Used first for the width of the growing white bar in stage 8, then reset by loadText to the
     * prompt's width for centring it.
     */
    private int textWidth = 0;
    private int stage;
    /**
     * Vertical lift per character of the prompt. The 1, 2, 3, 3, 2, 1 bump sits at indices 7–12
     * and travels as waveIndex rises.
     */
    private int[] waveTable = {0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 3, 2, 1, 0, 0, 0, 0, 0, 0, 0};
    private int waveIndex = 6;
    private TextImage textBox;
    int colorIndex = 0;
    int[] colors = new int[]{16711680, 65280, 255, 16776960, 16711935, 65535};
    /**
     * Number of screen pages the current text needs, set by computePages.
     */
    public int pageCount = 1;
    /**
     * Page shown within the current text, from 0 to pageCount - 1.
     */
    public int pageIndex = 0;
    /**
     * Wrapped lines of the current entry from TextResources.endingLines.
     */
    public Vector lines = null;
    public String pageName = null;
    /**
     * Index of the current entry in TextResources.endingLines.
     */
    public int pageNo = 0;
    /**
     * Top-left corner of a 176 by 208 layout area, centred on larger screens; set by layout.
     */
    private int originX = 0;
    private int originY = 0;
    private int linesPerPage = 0;
    private int clipHeight = 0;
    private Image image = null;

    public IntroScreen(GameCanvas canvas) {
        this.controller = canvas;
    }

    /**
     * Loads the sprite sheet, restarts at stage 0 and computes the layout, which also creates the
     * title box drawn in the early stages.
     */
    public final boolean step() {
        this.image = UiTools.loadImage("/pro/pro_he40.png");
        this.stage = 0;
        this.layout();
        return true;
    }

    public final void keyPressed(int keyCode) {
        // Only stages 10 and 20 react; the earlier stages cannot be skipped.
        switch (this.stage) {
            case 0:
                return;
            case 10:
                // frameTick > 5 matches the moment render starts showing the page, so a key does
                // nothing until the text is visible. Resetting frameTick after each press hides
                // the text for six ticks again.
                if (this.frameTick > 5) {
                    this.pageIndex++;
                    // Past the last page of an entry, the next entry is wrapped and shown from its
                    // first page. After the final entry the closing stage starts with a new title.
                    // colorIndex is zeroed first because startPage increments it before use.
                    if (this.pageIndex > this.pageCount - 1) {
                        if (this.pageNo >= TextResources.endingLines.length - 1) {
                            this.colorIndex = 0;
                            this.stage = 20;
                            this.startPage();
                        } else {
                            this.pageIndex = 0;
                            this.pageNo++;
                            this.loadPage();
                        }
                    }

                    this.frameTick = 0;
                }
                break;
            case 20:
                // After more than ten ticks on the closing screen, a key hands control to screen 3
                // through the controller.
                if (this.frameTick > 10) {
                    this.controller.switchScreen(3);
                }
        }
    }

    public final void keyReleased(int keyCode) {
    }

    /**
     * Clears to black, then draws by stage; the title box stays on top of the animation through
     * stage 8.
     */
    public final void render(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        if (this.stage <= 8) {
            this.drawTextBox(g);
        }

        // Stages 0–4: earlier frames are drawn whole at their slots, and the current one takes
        // fallOffset where the others take 40, so it grows into view over the ticks.
        if (this.stage <= 4 && this.image != null) {
            for (int i = 0; i < this.stage; i++) {
                SpriteDraw.drawFrame(g, this.image, i, 0, 40, 40,
                        this.originX + this.frameCoords[i][0], this.originY + this.frameCoords[i][1]);
            }

            SpriteDraw.drawFrame(g, this.image, this.stage, 0, 40, this.fallOffset,
                    this.originX + this.frameCoords[this.stage][0],
                    this.originY + this.frameCoords[this.stage][1]);
        } else if (this.stage == 5) {
            // Stage 5 reveals the last slot by covering it with a black rectangle that shrinks
            // from the top as fallOffset grows; at fallOffset 12 the lower 28 rows are still
            // hidden.
            this.drawFrames(g);
            g.setColor(0);
            g.fillRect(this.originX + this.frameCoords[5][0],
                    this.originY + this.frameCoords[5][1] + this.fallOffset, 40, 40 - this.fallOffset);
        } else {
            switch (this.stage) {
                case 6:
                    this.drawFrames(g);
                    break;
                case 7:
                    // Drawing only on even ticks makes the set blink for the 11 ticks of stage 7.
                    if (this.frameTick % 2 == 0) {
                        this.drawFrames(g);
                    }
                    break;
                case 8:
                    this.drawFrames(g);
                    g.setColor(-1);
                    // The white bar grows in height over three ticks (a third, two thirds, then
                    // full) while its width, textWidth, widens in update, centred on the screen.
                    if (this.frameTick == 1) {
                        g.fillRect(ScreenSize.halfScreenWidth - (this.textWidth >> 1), 0,
                                this.textWidth, ScreenSize.screenHeight / 3);
                    } else if (this.frameTick == 2) {
                        g.fillRect(ScreenSize.halfScreenWidth - (this.textWidth >> 1), 0,
                                this.textWidth, ScreenSize.screenHeight * 2 / 3);
                    } else if (this.frameTick > 2) {
                        g.fillRect(ScreenSize.halfScreenWidth - (this.textWidth >> 1), 0,
                                this.textWidth, ScreenSize.screenHeight);
                    }
                    break;
                case 9:
                    g.setColor(-1);
                    g.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                    break;
                case 10:
                    if (this.frameTick > 5) {
                        g.setClip(0, this.originY, ScreenSize.screenWidth, this.clipHeight);
                        if (this.lines != null) {
                            g.setColor(-1);
                            g.setFont(UiTools.smallFont);

                            for (int i = 0; i < this.lines.size(); i++) {
                                g.drawString((String) this.lines.elementAt(i), this.originX + 3,
                                        this.originY + i * UiTools.lineHeight - this.pageIndex * this.linesPerPage * UiTools.lineHeight,
                                        20);
                            }
                        }

                        // The clip is restored so the prompt at the bottom is not cut off.
                        g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                        this.drawText(g);
                    }
                    break;
                case 20:
                    g.setColor(0);
                    g.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                    g.setColor(-1);
                    g.drawString("敬请期待续作", ScreenSize.halfScreenWidth, ScreenSize.halfScreenHeight, 17);
            }
        }
    }

    public final void update() {
        if (this.stage <= 5) {
            // In stages 0–5, fallOffset reaches 40 on the tenth growing tick and holds until
            // frameTick passes 13. The next stage then starts with frameTick and fallOffset back
            // at 0.
            if (this.frameTick > 0) {
                this.fallOffset += 4;
                if (this.fallOffset >= 40) {
                    this.fallOffset = 40;
                }

                if (this.frameTick > 13) {
                    this.frameTick = 0;
                    this.stage++;
                    this.fallOffset = 0;
                }
            }
        } else {
            switch (this.stage) {
                case 6:
                    // Every stepDelay ticks the layout shifts one row (6 entries). After a full
                    // turn of six steps pageOffset wraps to 0 and the delay drops by one, so turns
                    // run at 5, 4 and 3 ticks per step before the drop to 2 starts stage 7.
                    if (this.frameTick > 0 && this.frameTick % this.stepDelay == 0) {
                        this.pageOffset += 6;
                        this.frameTick = 0;
                        if (this.pageOffset >= 36) {
                            this.pageOffset = 0;
                            if (--this.stepDelay <= 2) {
                                this.stepDelay = 5;
                                this.frameTick = 0;
                                this.pageOffset = 0;
                                this.stage = 7;
                            }
                        }
                    }
                    break;
                case 7:
                    if (this.frameTick >= 11) {
                        this.frameTick = 0;
                        this.stage = 8;
                    }
                    break;
                case 8:
                    // After a short pause the bar widens by 12 pixels per tick until it covers the
                    // screen width; e.g. a 240-pixel screen takes 20 ticks.
                    if (this.frameTick > 2) {
                        this.textWidth += 12;
                        if (this.textWidth >= ScreenSize.screenWidth) {
                            this.frameTick = 0;
                            this.stage = 9;
                        }
                    }
                    break;
                case 9:
                    // loadText always returns true, so this loads the prompt and the first entry
                    // and moves to the text stage on the first tick past 2.
                    if (this.frameTick > 2 && this.loadText()) {
                        this.frameTick = 0;
                        this.stage = 10;
                    }
                    break;
                case 10:
                    // Steps the wave, wrapping back to 6 rather than 0 so the bump restarts just
                    // before the first character.
                    this.waveIndex++;
                    if (this.waveIndex > this.waveTable.length - 1) {
                        this.waveIndex = 6;
                    }
                    break;
                case 20:
                    this.animTick++;
                    if (this.animTick % 5 == 0) {
                        this.nextColor();
                    }
            }
        }

        // While the title is shown its colour changes every 15 ticks; stage 20 uses its own faster
        // 5-tick cycle above.
        if (this.stage <= 8) {
            this.animTick++;
            if (this.animTick % 15 == 0) {
                this.nextColor();
            }
        }

        this.frameTick++;
        if (this.frameTick > 100000) {
            this.frameTick = 0;
        }
    }

    /**
     * Draws frames 0–4, plus frame 0 with 1 as the next argument, at the six slots of the row
     * chosen by pageOffset.
     */
    private void drawFrames(Graphics g) {
        for (int i = 0; i < 5; i++) {
            SpriteDraw.drawFrame(g, this.image, i, 0, 40, 40,
                    this.originX + this.frameCoords[this.pageOffset + i][0],
                    this.originY + this.frameCoords[this.pageOffset + i][1]);
        }

        SpriteDraw.drawFrame(g, this.image, 0, 1, 40, 40,
                this.originX + this.frameCoords[this.pageOffset + 5][0],
                this.originY + this.frameCoords[this.pageOffset + 5][1]);
    }

    /**
     * Draws the prompt one character at a time, centred by textWidth and lifted by
     * waveTable[waveIndex - i]; e.g. at waveIndex 9, characters 0, 1, 2 and 3 rise by 3, 2, 1 and
     * 0 pixels.
     */
    private void drawText(Graphics g) {
        if (this.text != null) {
            g.setColor(-1);

            for (int i = 0; i < this.text.length(); i++) {
                g.drawString(this.text.substring(i, i + 1),
                        ScreenSize.halfScreenWidth + 8 + i * UiTools.wideCharWidth - (this.textWidth >> 1),
                        ScreenSize.screenHeight - 5 - this.waveTable[this.waveIndex - i], 33);
            }
        }
    }

    /**
     * Builds the title box, using the closing title in stage 20 and the opening one otherwise, in
     * a bold system font. It advances colorIndex before colouring, so a colorIndex of 0 gives
     * colors[1].
     */
    private void startPage() {
        if (this.stage == 20) {
            this.textBox = null;
            this.textBox = new TextImage("伊苏Ⅱ 敬请期待");
        } else {
            this.textBox = new TextImage("历史 回忆 现实");
        }

        this.textBox.setFont(Font.getFont(0, 1, 0));
        this.textBox.setStyle(5);
        this.colorIndex++;
        this.textBox.setColor(this.colors[this.colorIndex]);
    }

    private void drawTextBox(Graphics g) {
        this.textBox.draw(g, ScreenSize.halfScreenWidth, this.originY + 5, 17);
    }

    /**
     * Steps to the next colour, wrapping from the sixth back to the first, and recolours the title
     * box.
     */
    private void nextColor() {
        this.colorIndex = ++this.colorIndex > this.colors.length - 1 ? 0 : this.colorIndex;
        this.textBox.setColor(this.colors[this.colorIndex]);
    }

    public final void onLeave() {
    }

    /**
     * Drops the text and image references and disposes the title box when one exists.
     */
    public final void release() {
        this.lines = null;
        this.pageName = null;
        this.text = null;
        this.image = null;
        if (this.textBox != null) {
            this.textBox.dispose();
        }

        this.textBox = null;
    }

    /**
     * Centres a 176-pixel-wide area horizontally and, on screens taller than 208, a 208-tall area
     * vertically; e.g. a 240 by 320 screen gives originX 32 and originY 56. clipHeight covers
     * whole lines only, so no partial line shows.
     */
    private void layout() {
        // Subtraction binds tighter than >>, so this is (width - 176) halved.
        this.originX = ScreenSize.screenWidth > 176 ? ScreenSize.screenWidth - 176 >> 1 : 5;
        if (ScreenSize.screenHeight > 208) {
            this.originY = ScreenSize.screenHeight - 208 >> 1;
            this.linesPerPage = 178 / UiTools.lineHeight;
        } else {
            this.linesPerPage = (ScreenSize.screenHeight - 30) / UiTools.lineHeight;
            this.originY = 5;
        }

        this.clipHeight = this.linesPerPage * UiTools.lineHeight;
        this.startPage();
    }

    /**
     * Sets the prompt and its width, loads the current entry, and always reports success.
     */
    private boolean loadText() {
        this.text = new String(TextResources.pressAnyKeyText);
        this.textWidth = UiTools.textWidth(TextResources.pressAnyKeyText);
        this.loadPage();
        return true;
    }

    /**
     * Nulls the previous entry's lines and calls System.gc() before building the next list,
     * wrapping the entry to 170 pixels.
     */
    private void loadPage() {
        this.lines = null;
        this.pageName = null;
        System.gc();
        this.lines = new Vector();
        this.pageName = TextResources.endingLines[this.pageNo];
        UiTools.wrapText(this.lines, this.pageName, 170, 0);
        this.computePages();
    }

    /**
     * Ceiling of lines over linesPerPage, with a minimum of 1: e.g. 7 lines at 3 per page gives 3
     * pages, and 6 lines gives 2.
     */
    private void computePages() {
        this.pageCount = this.lines.size() <= this.linesPerPage ? 1
                : (this.lines.size() % this.linesPerPage == 0 ? this.lines.size() / this.linesPerPage
                : this.lines.size() / this.linesPerPage + 1);
    }
}
