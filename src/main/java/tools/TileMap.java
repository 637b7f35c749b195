/*
 * Loads a sprite description from a binary resource and draws its frames from one shared image.
 * The constructor reads three tables in order from big-endian shorts and bytes: source rectangles,
 * frames built from positioned parts that point at those rectangles, and per-animation lists of
 * frame numbers. loadImage must supply the image before drawTile is called. drawTile resolves an
 * animation and frame to one frame, then clips and draws each part, mirroring or flipping it as
 * its flags request. release drops the image and all tables, so it must come after the last draw.
 */
package tools;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
   /**
    * Set only by loadImage. Every part is drawn from this image, either directly under a clip or
    * through a transformed sub-image cut from it.
    */
   private Image image = null;
   /**
    * One entry per source rectangle. Columns 0 and 1 are its x and y inside the image, and columns
    * 2 and 3 are its width and height; parts refer to an entry by its index.
    */
   public int[][] rects = null;
   /**
    * Frames: for each frame, a list of parts with five ints each.
    */
   public int[][][] tileLayers = null;
   /**
    * For each animation, the frame numbers it plays. drawTile uses cellIndex[animation][frame] as
    * the index into tileLayers.
    */
   public int[][] cellIndex = null;

   /**
    * Reads the whole resource in one pass. An IOException is printed, and the tables are then
    * filled only up to the failing read, with later fields left null. Every count is a signed
    * short.
    */
   public TileMap(String path) {
      InputStream resource = (new Object()).getClass().getResourceAsStream(path);
      DataInputStream stream = new DataInputStream(resource);

      try {
         if(this.rects == null) {
            // The count comes first, then four shorts per rectangle.
            this.rects = new int[stream.readShort()][4];

            for(int i = 0; i < this.rects.length; ++i) {
               this.rects[i][0] = stream.readShort();
               this.rects[i][1] = stream.readShort();
               this.rects[i][2] = stream.readShort();
               this.rects[i][3] = stream.readShort();
            }
         } else {
            // Reads and discards the rectangle block so the frame table that follows starts at the
            // right offset.
            short rectCount = stream.readShort();

            for(int i = 0; i < rectCount; ++i) {
               stream.readShort();
               stream.readShort();
               stream.readShort();
               stream.readShort();
            }
         }

         this.tileLayers = new int[stream.readShort()][][];

         for(int i = 0; i < this.tileLayers.length; ++i) {
            short partCount = stream.readShort();
            // Each part holds exactly five values. The two flags are stored as single signed
            // bytes, and drawTile compares them with -1.
            this.tileLayers[i] = new int[partCount][5];

            // each part: rect index, x, y, horizontal flag, vertical flag
            for(int j = 0; j < this.tileLayers[i].length; ++j) {
               this.tileLayers[i][j][0] = stream.readShort();
               this.tileLayers[i][j][1] = stream.readShort();
               this.tileLayers[i][j][2] = stream.readShort();
               this.tileLayers[i][j][3] = stream.readByte();
               this.tileLayers[i][j][4] = stream.readByte();
            }
         }

         // Each animation entry is a short count followed by that many shorts, each the index of a
         // frame in tileLayers.
         this.cellIndex = new int[stream.readShort()][];

         for(int i = 0; i < this.cellIndex.length; ++i) {
            short cellCount = stream.readShort();
            this.cellIndex[i] = new int[cellCount];

            for(int j = 0; j < this.cellIndex[i].length; ++j) {
               this.cellIndex[i][j] = stream.readShort();
            }
         }

         // Closed only when every read succeeds.
         stream.close();
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   public final void loadImage(String path) {
      // Must run before drawTile, which reads the image for every part.
      this.image = UiTools.loadImage(path);
   }

   /**
    * Draws the frame with its origin at (x, y). Each part's offset is added to that origin, and
    * the clip is set to the part's rectangle size so only that piece of the image shows. Anchors
    * are MIDP constants: 20 is TOP|LEFT, 24 is TOP|RIGHT, 36 is BOTTOM|LEFT and 40 is
    * BOTTOM|RIGHT.
    */
   public final void drawTile(Graphics graphics, int x, int y, int animation, int frame) {
      for(int part = 0; part < this.tileLayers[this.cellIndex[animation][frame]].length; ++part) {
         Graphics target;
         Image img;
         int drawX;
         int drawY;
         int anchor;
         // the flag pair selects a mirrored or rotated copy of the rect
         if(this.tileLayers[this.cellIndex[animation][frame]][part][3] == -1 && this.tileLayers[this.cellIndex[animation][frame]][part][4] != -1) {
            // Horizontal flag only: the mirrored copy is anchored top-right at the part's point,
            // so it extends leftward. For a part at (10, 5) with an 8 by 8 rect, the clip covers
            // x+2 to x+10 and the image's right edge sits at x+10.
            graphics.setClip(x + this.tileLayers[this.cellIndex[animation][frame]][part][1] - this.rects[this.tileLayers[this.cellIndex[animation][frame]][part][0]][2], y + this.tileLayers[this.cellIndex[animation][frame]][part][2], this.rects[this.tileLayers[this.cellIndex[animation][frame]][part][0]][2], this.rects[this.tileLayers[this.cellIndex[animation][frame]][part][0]][3]);
            target = graphics;
            img = Image.createImage(this.image, this.rects[this.tileLayers[this.cellIndex[animation][frame]][part][0]][0], this.rects[this.tileLayers[this.cellIndex[animation][frame]][part][0]][1], this.rects[this.tileLayers[this.cellIndex[animation][frame]][part][0]][2], this.rects[this.tileLayers[this.cellIndex[animation][frame]][part][0]][3], 2);
            drawX = x + this.tileLayers[this.cellIndex[animation][frame]][part][1];
            drawY = y + this.tileLayers[this.cellIndex[animation][frame]][part][2];
            anchor = 24;
         } else if(this.tileLayers[this.cellIndex[animation][frame]][part][3] != -1 && this.tileLayers[this.cellIndex[animation][frame]][part][4] == -1) {
            // Vertical flag only: the copy is anchored bottom-left, so it extends upward from the
            // part's point, and the clip starts one rect height above it.
            graphics.setClip(x + this.tileLayers[this.cellIndex[animation][frame]][part][1], y + this.tileLayers[this.cellIndex[animation][frame]][part][2] - this.rects[this.tileLayers[this.cellIndex[animation][frame]][part][0]][3], this.rects[this.tileLayers[this.cellIndex[animation][frame]][part][0]][2], this.rects[this.tileLayers[this.cellIndex[animation][frame]][part][0]][3]);
            target = graphics;
            img = Image.createImage(this.image, this.rects[this.tileLayers[this.cellIndex[animation][frame]][part][0]][0], this.rects[this.tileLayers[this.cellIndex[animation][frame]][part][0]][1], this.rects[this.tileLayers[this.cellIndex[animation][frame]][part][0]][2], this.rects[this.tileLayers[this.cellIndex[animation][frame]][part][0]][3], 1);
            drawX = x + this.tileLayers[this.cellIndex[animation][frame]][part][1];
            drawY = y + this.tileLayers[this.cellIndex[animation][frame]][part][2];
            anchor = 36;
         } else if(this.tileLayers[this.cellIndex[animation][frame]][part][3] == -1 && this.tileLayers[this.cellIndex[animation][frame]][part][4] == -1) {
            // Both flags: the copy turned 180 degrees is anchored bottom-right, so it occupies the
            // rect-sized area up and to the left of the point.
            graphics.setClip(x + this.tileLayers[this.cellIndex[animation][frame]][part][1] - this.rects[this.tileLayers[this.cellIndex[animation][frame]][part][0]][2], y + this.tileLayers[this.cellIndex[animation][frame]][part][2] - this.rects[this.tileLayers[this.cellIndex[animation][frame]][part][0]][3], this.rects[this.tileLayers[this.cellIndex[animation][frame]][part][0]][2], this.rects[this.tileLayers[this.cellIndex[animation][frame]][part][0]][3]);
            target = graphics;
            img = Image.createImage(this.image, this.rects[this.tileLayers[this.cellIndex[animation][frame]][part][0]][0], this.rects[this.tileLayers[this.cellIndex[animation][frame]][part][0]][1], this.rects[this.tileLayers[this.cellIndex[animation][frame]][part][0]][2], this.rects[this.tileLayers[this.cellIndex[animation][frame]][part][0]][3], 3);
            drawX = x + this.tileLayers[this.cellIndex[animation][frame]][part][1];
            drawY = y + this.tileLayers[this.cellIndex[animation][frame]][part][2];
            anchor = 40;
         } else {
            // No flags: the full image is drawn shifted by the rect's origin, so the clipped cell
            // shows just that rect. For a rect at (32, 16), a part at (10, 5) draws the image at
            // (x-22, y-11), which puts image pixel (32, 16) at (x+10, y+5).
            graphics.setClip(x + this.tileLayers[this.cellIndex[animation][frame]][part][1], y + this.tileLayers[this.cellIndex[animation][frame]][part][2], this.rects[this.tileLayers[this.cellIndex[animation][frame]][part][0]][2], this.rects[this.tileLayers[this.cellIndex[animation][frame]][part][0]][3]);
            target = graphics;
            img = this.image;
            drawX = x + this.tileLayers[this.cellIndex[animation][frame]][part][1] - this.rects[this.tileLayers[this.cellIndex[animation][frame]][part][0]][0];
            drawY = y + this.tileLayers[this.cellIndex[animation][frame]][part][2] - this.rects[this.tileLayers[this.cellIndex[animation][frame]][part][0]][1];
            anchor = 20;
         }

         target.drawImage(img, drawX, drawY, anchor);
      }

      // Restores a full-screen clip so later drawing is not cut to the last part's rectangle.
      graphics.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
   }

   public final void release() {
      // After this, drawTile and loadImage's image are both gone, and a new image is needed before
      // any draw.
      this.image = null;
      this.rects = null;
      this.tileLayers = null;
      this.cellIndex = null;
      System.gc();
   }
}
