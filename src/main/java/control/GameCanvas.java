/*
 * Runs the game: a background thread loops, and while the canvas is visible it draws the current
 * screen into an off-screen image, copies that image to the display, then advances the screen's
 * state. Screens change through switchScreen, which puts up the loading screen and builds the
 * requested screen into nextScreen. Key events, drawing and updating all act on currentScreen
 * under the canvas lock.
 */
package control;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import tools.KeyFlags;
import tools.ScreenSize;
import ui.LoadingScreen;
import ui.Screen;
import ui.game.GameModel;
import ui.game.TitleScreen;
import ui.intro.BlankScreen;
import ui.intro.IntroScreen;
import ui.logo.LogoScreen;
import ui.menu.MenuScreen;

public final class GameCanvas extends FullCanvas implements Runnable
{
    /**
     * Static, so other classes can read or replace the active screen; paint, update and the key
     * handlers read it again on every call.
     */
    public static Screen currentScreen = null;
    public static Screen nextScreen = null;
    public static Screen prevScreen = null;

    /**
     * The loading screen is built once; switchScreen shows it, and createScreen falls back to it
     * for unknown ids.
     */
    public Screen defaultScreen = null;

    private Thread thread = null;
    private Graphics screenGraphics = null;
    private GameMIDlet parent = null;
    /**
     * Set by showNotify and hideNotify; while it is false, the loop only sleeps.
     */
    private boolean isShow = false;
    /**
     * This is a minimum frame period in milliseconds, not a rate: a frame that takes 30 ms is
     * followed by a 50 ms sleep.
     */
    private int fps = 80;
    boolean running = false;

    public GameCanvas(GameMIDlet midlet)
    {
        super();
        parent = midlet;
        defaultScreen = new LoadingScreen(this);
        currentScreen = new LogoScreen(this);
        currentScreen.step();
        // The buffer must exist before the thread starts, because the first visible frame renders
        // into it.
        screenGraphics = createBuffer();
        thread = new Thread(this);
        thread.start();
    }

    // Keys arrive on the host's event thread: a frame and a key never run at once
    private synchronized void paint()
    {
        currentScreen.render(screenGraphics);
    }

    private synchronized void update()
    {
        currentScreen.update();
    }

    protected final synchronized void keyPressed(int k)
    {
        currentScreen.keyPressed(k);
        // The screen's handler runs before the shared key bit is set, so it still sees the key
        // state from before this press.
        KeyFlags.setKeyBit(k);
    }

    protected final synchronized void keyReleased(int k)
    {
        currentScreen.keyReleased(k);
        KeyFlags.clearKeyBit(k);
    }

    // Shows the loading screen while the requested screen is prepared
    public final void switchScreen(int id)
    {
        prevScreen = currentScreen;
        currentScreen = defaultScreen;
        nextScreen = createScreen(id);
        // nextScreen is only stored here; this method does not make it current.
        defaultScreen.step();
    }

    private Screen createScreen(int id)
    {
        // Ids 3 and 9 both build a menu screen, and any id not listed returns the loading screen
        // itself.
        switch (id)
        {
        case 1:
            return new LogoScreen(this);
        case 3:
            return new MenuScreen(this);
        case 7:
            return new BlankScreen(this);
        case 8:
            return new IntroScreen(this);
        case 2:
            return new TitleScreen(this);
        case 4:
            return new GameModel(this);
        case 9:
            return new MenuScreen(this);
        }
        return defaultScreen;
    }

    protected final void showNotify()
    {
        isShow = true;
        if (GameConfig.musicOn && GameConfig.musicPlayer != null)
        {
            GameConfig.musicPlayer.start();
        }
    }

    protected final void hideNotify()
    {
        isShow = false;
        if (GameConfig.musicOn && GameConfig.musicPlayer != null)
        {
            GameConfig.musicPlayer.stop();
        }
        // Besides stopping music, this tells the screen that it has lost the display.
        currentScreen.onLeave();
    }

    public static int count = 0;

    public final void run()
    {
        running = true;
        long ticks = 0;
        long counts = 0;
        while (running)
        {
            ticks = System.currentTimeMillis();
            if (isShow)
            {
                //render
                paint();
                //blit to screen
                flushFrame();
                //update
                update();
                count += 13;
            }
            // The elapsed time covers drawing, copying and updating, so the sleep gets shorter as
            // frames get slower; frames longer than the period run back to back with no sleep.
            counts = System.currentTimeMillis() - ticks;
            if (counts < fps)
            {
                try
                {
                    Thread.sleep(fps - counts);
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    public final void stopGame()
    {
        running = false;
        // Clearing running lets the loop exit after its current iteration.
        parent.notifyDestroyed();
    }

    private Image frameBuffer = null;

    private Graphics createBuffer()
    {
        frameBuffer = Image.createImage(ScreenSize.screenWidth, ScreenSize.screenHeight);
        return frameBuffer.getGraphics();
    }

    private void flushFrame()
    {
        repaint(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        // serviceRepaints waits for the pending paint to run, so the buffer is copied before
        // update and the next render change it.
        serviceRepaints();
        // Resets the buffer's clip so that a clip left by a screen's render does not carry into
        // the next frame.
        screenGraphics.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
    }

    public final void paint(Graphics g1)
    {
        Graphics g = g1;
        // The whole canvas is cleared to black first, so any area outside the buffer's size shows
        // black.
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(frameBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
}
