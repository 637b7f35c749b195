/*
 * Handles the app lifecycle: the first startApp hands startup to a Guard thread, and later starts
 * and pauses are forwarded to the canvas's show and hide handlers. initGame reads the screen size
 * from a packed resource and then builds the canvas, and showCanvas puts that canvas on the
 * display.
 */
package control;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import tools.ScreenSize;
import unnamed.Guard;

public class GameMIDlet extends MIDlet
{

    private GameCanvas screen;

    private Display display;


    public static int statusCheck = 0;

    protected void startApp()
    {
        // statusCheck separates the first start from resumes after a pause; it goes from 0 to 1
        // only once.
        if (statusCheck == 0)
        {
            new Guard(this).start();
            statusCheck++;
        }
        else
        {
            // Calling showNotify directly restarts the music and lets the frame loop draw again on
            // resume.
            screen.showNotify();
        }
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    protected void pauseApp()
    {
        screen.hideNotify();
    }

    // Reads the screen size (and other unused header values) from the packed resource
    private static void readInfo()
    {
        InputStream is = new Object().getClass().getResourceAsStream("/scnb.png");
        DataInputStream dis = new DataInputStream(is);
        try
        {
            dis.skip(20);
            String s = dis.readUTF();
            // The width is exactly the first three characters and the height is everything from
            // index 4 on, so character 3 is skipped. A width of 176 gives a half width of 176 >> 1
            // = 88.
            ScreenSize.screenWidth = Integer.parseInt(s.substring(0, 3));
            ScreenSize.screenHeight = Integer.parseInt(s.substring(4, s.length()));
            ScreenSize.halfScreenWidth = (ScreenSize.screenWidth >> 1);
            ScreenSize.halfScreenHeight = (ScreenSize.screenHeight >> 1);
            s = dis.readUTF();
            s = dis.readUTF();
            String c = s.substring(0, 1) + "." + s.substring(1, 2);
            boolean A = s.substring(2, 3).equals("1") ? true : false;
            s.substring(3, s.length());
            dis.readInt();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                dis.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

    }

    public void initGame()
    {
        screen = null;
        display = null;
        // This must run before the canvas is built, since the canvas constructor sizes its frame
        // buffer from ScreenSize.
        GameMIDlet.readInfo();
        screen = new GameCanvas(this);
        // initGame does not show the canvas; showCanvas has to follow it.
        display = Display.getDisplay(this);
    }


    public void showCanvas()
    {
        display.setCurrent(screen);
    }

    // The old canvas's loop ends before a new canvas starts its own
    public void restart()
    {
        screen.running = false;
        // The new canvas starts again from the logo screen with its own loop thread; showCanvas is
        // still needed to display it.
        initGame();
    }

    public void resume()
    {
        // Shows the existing canvas again without rebuilding it.
        showCanvas();
    }
}
