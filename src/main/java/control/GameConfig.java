package control;

import tools.SoundPlayer;

public final class GameConfig
{
    public static int state = 1;
    public static int index = 0;

    public static SoundPlayer lifecycleListener = null;
    public static boolean lifecycleEnabled = false;

    public static boolean paused = false;

    public static int score = 0;

    public static int tileWidth = 20;
    public static int tileHeight = 16;

    public static boolean showPause = false;
    public static boolean resetState = false;
    public static int updatePause = 158;
    public static int rotation = 0;

    static
    {
        byte[] faceStates = new byte[]{0,0,0,0,0,0,0};
    }
}
