/*
 * Draws one cell of a sprite sheet by clipping to the cell's screen rectangle and offsetting the
 * whole image so only the wanted cell shows. Each method then resets the clip to the full screen
 * size from ScreenSize.
 */
package tools;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteDraw {
   public static void drawFrame(Graphics graphics, Image image, int column, int row, int width, int height, int x, int y) {
      graphics.setClip(x, y, width, height);
      // Anchor 20 is TOP|LEFT; column 2, width 16, x 40 draws the image at 8, so cells 0 and 1
      // fall outside the clip.
      graphics.drawImage(image, x - column * width, y - row * height, 20);
      graphics.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
   }

   /**
    * Only rows are offset, so the sheet's first column is shown.
    */
   public static void drawRowFrame(Graphics graphics, Image image, int row, int width, int height, int x, int y) {
      graphics.setClip(x, y, width, height);
      graphics.drawImage(image, x, y - row * height, 20);
      graphics.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
   }

   /**
    * Only columns are offset, so the sheet's top row is shown.
    */
   public static void drawColumnFrame(Graphics graphics, Image image, int column, int width, int height, int x, int y) {
      graphics.setClip(x, y, width, height);
      graphics.drawImage(image, x - column * width, y, 20);
      graphics.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
   }

   public static void drawCenteredFrame(Graphics graphics, Image image, int column, int width, int height, int x, int y) {
      // x is the horizontal center and y the bottom edge; width 24, height 24, x 100, y 80 clips
      // to 88..111 across and 56..79 down.
      graphics.setClip(x - (width >> 1), y - height, width, height);
      graphics.drawImage(image, x - (width >> 1) - column * width, y - height, 20);
      graphics.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
   }
}
