/*
 * Draws a black screen with white title text centred in the large font and counts update calls,
 * asking the controller to switch to screen 3 when the count hits 25; step resets the count and
 * returns true, while the key, release and onLeave hooks do nothing.
 */
package ui.logo;

import javax.microedition.lcdui.Graphics;

import control.GameCanvas;
import tools.ScreenSize;
import tools.UiTools;
import ui.Screen;

/**
 * 开场画面：黑底上显示片头字样片刻，随后进入主菜单。
 */
public final class LogoScreen extends Screen {
    private int tick = 0;

    public LogoScreen(GameCanvas controller) {
        this.controller = controller;
    }

    public final void render(Graphics g) {
        g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        g.setColor(0xFFFFFF);
        g.setFont(UiTools.largeFont);
        g.drawString("伊苏", ScreenSize.halfScreenWidth, ScreenSize.halfScreenHeight, Graphics.BASELINE | Graphics.HCENTER);
    }

    public final void update() {
        // The pre-increment fires the switch on the 25th call; later calls pass 25 and never fire
        // again until step resets tick.
        if (++tick == 25) {
            controller.switchScreen(3);
        }
    }

    public final void keyPressed(int keyCode) {
    }

    public final void keyReleased(int keyCode) {
    }

    public final void release() {
    }

    public final boolean step() {
        tick = 0;
        return true;
    }

    public final void onLeave() {
    }
}
