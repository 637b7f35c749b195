/*
 * A screen that draws nothing, ignores every key and does no work on update, leave or release; it
 * only stores the game canvas it was given.
 */
package ui.intro;

import javax.microedition.lcdui.Graphics;

import control.GameCanvas;
import ui.Screen;

public final class BlankScreen extends Screen {
    public BlankScreen(GameCanvas canvas) {
        this.controller = canvas;
    }

    public final void onLeave() {
    }

    public final void render(Graphics g) {
    }

    public final void update() {
    }

    public final void keyPressed(int keyCode) {
    }

    public final void keyReleased(int keyCode) {
    }

    public final void release() {
    }

    /**
     * Returns false on every call, since the class holds no state that could change.
     */
    public final boolean step() {
        return false;
    }
}
