/*
 * Stand-in for Nokia's device class com.nokia.mid.ui.FullCanvas, which no registry serves:
 * a plain MIDP Canvas in full-screen mode (the soft keys reach keyPressed as -6/-7).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's class, this stub defines no KEY_SOFTKEY constants.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
