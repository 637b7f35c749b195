/*
 * Mutable static screen size; the halves are computed once at class load and are not updated
 * afterwards.
 */
package tools;

public final class ScreenSize {
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int halfScreenWidth = screenWidth >> 1;
    public static int halfScreenHeight = screenHeight >> 1;
}
