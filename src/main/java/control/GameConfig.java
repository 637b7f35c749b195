/*
 * Holds game-wide settings in static fields: current map and entry point, the music player and its
 * switch, save slot, tile size, view height and option flags. GameCanvas reads musicOn and
 * musicPlayer when it is shown or hidden.
 */
package control;

import tools.SoundPlayer;

public final class GameConfig
{
    public static int mapId = 1;
    public static int entryIndex = 0;

    public static SoundPlayer musicPlayer = null;
    public static boolean musicOn = false;

    public static boolean loadSaved = false;

    public static int saveSlot = 0;

    public static int tileWidth = 20;
    public static int tileHeight = 16;

    public static boolean healthBonusOn = false;
    public static boolean watchTutorial = false;
    public static int viewHeight = 158;
    public static int rotation = 0;

    static
    {
        byte[] faceStates = new byte[]{0,0,0,0,0,0,0};
    }
}
