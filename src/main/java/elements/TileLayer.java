/*
 * Draws a fixed grid of tiles from a sheet, one 16-pixel cell per grid entry, shifted by an offset
 * chosen from the screen size. setTiles must run first: it numbers the sheet's tiles from 1 and
 * precomputes, for each grid cell, where the whole sheet must be drawn so that tile shows in that
 * cell. paint then clips to each non-empty cell, draws the sheet at that spot plus shiftX and
 * shiftY from computeOffsets, and finally resets the clip to the full screen.
 */
package elements;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileLayer {
      public Image image = null;
      public int tileWidth = 0;
      public int tileHeight = 0;
      private int[] tileXs = null;
      private int[] tileYs = null;
      private int[][] tiles;
      /**
       * Per-cell sheet draw positions; setTiles sizes them, and the grid passed in must not be
       * larger.
       */
      private int[][] drawX = new int[13][11];
      private int[][] drawY = new int[13][11];
      /**
       * The screenWidth last given to setTiles; 240 selects the overriding shifts in
       * computeOffsets.
       */
      private int mode = 0;
      private int shiftX = 0;
      private int shiftY = 0;
    
    public TileLayer(Image image, int tileWidth, int tileHeight) {
        this.image = image;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
    }
    
    public final void paint(Graphics g) {
          int i = 0;
          int j = 0;
          int k = 0;
          int m = 0;
          int n = 0;
        
        j = 0;
        k = 0;
        for (m = 0; m < this.tiles.length; m++) {
            for (n = 0; n < this.tiles[0].length; n++) {
                  int i1 = 0;
                if ((i1 = this.tiles[m][n]) != 0) {
                    // Shifts are recomputed for every drawn cell from the current screen size.
                    computeOffsets();
                    g.setClip(j + this.shiftX, k + this.shiftY, 16, 16);
                    g.drawImage(this.image, this.drawX[m][n] + this.shiftX, this.drawY[m][n] + this.shiftY, 0);
                }
                j += 16;
            }
            k += 16;
            j = 0;
        }
        
        g.setClip(0, 0, tools.ScreenSize.screenWidth, tools.ScreenSize.screenHeight);
    }
    
    // Centres the layer on the current screen size.
    private void computeOffsets() {
        // Screen sizes not listed leave the previous shift in place; a 240x320 screen in 176 mode
        // gets (32, 56).
        if (tools.ScreenSize.screenWidth == 176) {
            this.shiftX = 0;
        } else if (tools.ScreenSize.screenWidth == 240) {
            this.shiftX = 32;
        } else if (tools.ScreenSize.screenWidth == 208) {
            this.shiftX = 16;
        }
        if (tools.ScreenSize.screenHeight == 204 || tools.ScreenSize.screenHeight == 208 || tools.ScreenSize.screenHeight == 205) {
            this.shiftY = 0;
        } else if (tools.ScreenSize.screenHeight == 220) {
            this.shiftY = 6;
        } else if (tools.ScreenSize.screenHeight == 240) {
            this.shiftY = 16;
        } else if (tools.ScreenSize.screenHeight == 300 || tools.ScreenSize.screenHeight == 320) {
            this.shiftY = 56;
        }
        
        // Grids set up for width 240 override both shifts, e.g. on a 176-wide screen they move the
        // layer by (-32, -24).
        if (this.mode == 240 && tools.ScreenSize.screenWidth == 240) {
            this.shiftX = 0;
            this.shiftY = 0;
        } else if (this.mode == 240 && tools.ScreenSize.screenWidth == 176) {
            this.shiftX = -32;
            this.shiftY = -24;
        } else if (this.mode == 240 && tools.ScreenSize.screenWidth == 208) {
            this.shiftX = -16;
            this.shiftY = tools.ScreenSize.screenHeight == 208 ? -24 : 0;
        }
    }
    
    /**
     * drawX, drawY and mode are kept; because tileWidth, tileHeight and image are cleared, they
     * must be set again before setTiles.
     */
    public final void clear() {
        this.tileWidth = 0;
        this.tileHeight = 0;
        this.image = null;
        this.tileXs = null;
        this.tileYs = null;
        this.tiles = null;
        System.gc();
    }

    public final void setTiles(int[][] tiles, int screenWidth) {
         int i = 0;
         int j = 0;
         int k = 0;
         int m = 0;
         int n = 0;
         int i1 = 0;
         int i2 = 0;
         int i3 = 0;
        
      // Only 176 and 240 resize the draw tables, to 13x11 and 20x15; other widths keep the current
      // ones.
      if (screenWidth == 176) {
          this.drawX = (new int[13][11]);
          this.drawY = (new int[13][11]);
      } else if (screenWidth == 240) {
          this.drawX = (new int[20][15]);
          this.drawY = (new int[20][15]);
      }
      
        this.mode = screenWidth;

        i = 1;
        j = this.image.getWidth() / this.tileWidth;
        k = this.image.getHeight() / this.tileHeight;
        // One extra slot lets tile numbers 1..j*k index directly; slot 0 stays (0, 0).
        this.tileXs = new int[j * k + 1];
        this.tileYs = new int[j * k + 1];

        
        // Tile indices start at 1; index 0 means an empty cell.
        for (n = 0; n < this.image.getHeight(); n += this.tileHeight) {
            for (m = 0; m < this.image.getWidth(); m += this.tileWidth) {
                this.tileXs[i] = m;
                this.tileYs[i] = n;
                i++;
            }
        }

        
        // The cell at row 1, column 2 sits at (32, 16); for a tile at sheet (32, 16) that gives
        // draw position (0, 0), which puts the tile in the cell.
        m = 0;
        n = 0;
        for (i1 = 0; i1 < tiles.length; i1++) {
            for (i2 = 0; i2 < tiles[0].length; i2++) {
                i3 = tiles[i1][i2];
                this.drawX[i1][i2] = (m - this.tileXs[i3]);
                this.drawY[i1][i2] = (n - this.tileYs[i3]);
                m += 16;
            }
            n += 16;
            m = 0;
        }

        // Kept by reference, so later changes to the caller's array change which cells paint skips
        // but not the precomputed positions.
        this.tiles = tiles;
    }
}
