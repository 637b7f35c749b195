/*
 * Holds a tile map of up to three static layers plus pass and trigger grids, and draws the visible
 * window into a buffer whose columns and rows wrap around. load reads the map file, adds a
 * one-cell border to every grid and builds the sheet offset tables, where tile number 0 means
 * empty. centerOn picks the window's top-left cell, drawLayers paints the whole window, and scroll
 * accumulates pixel offsets and, once a full tile is crossed, moves the window and redraws only
 * the exposed column or row at wrapCol or wrapRow. The window position and pixel offsets are
 * static, so all instances share them.
 */
package elements;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollMap {

    public Image image = null;
    private int layerCount = 0;
    /**
     * Trigger cells; border cells hold -1 rather than 0.
     */
    public short[][] triggerMap = null;
    /**
     * Static layers in load order, filled up to layerCount; drawing goes from the highest index
     * down, so layer 0 ends on top.
     */
    public short[][][] layers = null;
    public short[][] passMap = null;
    public int tileWidth = 0;
    public int tileHeight = 0;
    /**
     * Sheet offsets indexed by tile number; entry 0 is unused because 0 means empty.
     */
    private int[] spriteOffsetX = null;
    private int[] spriteOffsetY = null;
    public int mapCols = 0;
    public int mapRows = 0;
    /**
     * Top-left map cell of the window; static, so shared by every instance.
     */
    public static int viewCol = 0;
    public static int viewRow = 0;
    public int viewCols = 0;
    public int viewRows = 0;
    /**
     * Pixels moved since the last whole-tile step; scroll resets each to 0 when it reaches a tile
     * size.
     */
    public static int pixelOffsetX = 0;
    public static int pixelOffsetY = 0;
    /**
     * Buffer column and row that currently hold the window's leftmost column and top row.
     */
    public int wrapCol = 0;
    public int wrapRow = 0;
    
    public ScrollMap(int viewCols, int viewRows) {
        this.viewCols = viewCols;
        this.viewRows = viewRows;
        this.layers = new short[3][][];
    }
    
    public final int getPixelX() {
        // Adds one tile to the window position, e.g. viewCol 3, 16-pixel tiles and offset 5 give
        // 16*4+5 = 69.
        return tileWidth * (this.viewCol + 1) + this.pixelOffsetX;
    }
    
    public final int getPixelY() {
        return tileHeight * (this.viewRow + 1) + this.pixelOffsetY;
    }
    
    public final void centerOn(int col, int row) {
        // Places col about half a window plus one from the left, clamped at both map ends; with
        // viewCols 11 and mapCols 40 the margin is 6, so col 3 gives viewCol 0, col 20 gives 14
        // and col 36 gives 29.
        if (col < (this.viewCols >> 1) + 1) {
            this.viewCol = 0;
        } else if (col + ((this.viewCols >> 1) + 1) < this.mapCols) {
            this.viewCol = col - ((this.viewCols >> 1) + 1);
        } else if (this.mapCols - this.viewCols >= 0) {
            this.viewCol = this.mapCols - this.viewCols;
        }
        
        if (row < (this.viewRows >> 1) + 1) {
            this.viewRow = 0;
        } else if (row + ((this.viewRows >> 1) + 1) < this.mapRows) {
            this.viewRow = row - ((this.viewRows >> 1) + 1);
        } else if (this.mapRows - this.viewRows > 0) {
            this.viewRow = this.mapRows - this.viewRows;
        }
    }
    
    public final boolean scroll(int dx, int dy, int blockingTile, Graphics g) {
        // The edge checks run only when blockingTile is 0 and at least one pixel offset is 0;
        // otherwise the move is applied regardless.
        if (blockingTile == 0 && (this.pixelOffsetX == 0 || this.pixelOffsetY == 0)) {
            if (dx < 0 && this.viewCol == 0) {
                return false;
            }
            if (dx > 0 && this.viewCol + this.viewCols >= this.mapCols) {
                return false;
            }
            if (dy < 0 && this.viewRow == 0) {
                return false;
            }
            if (dy > 0 && this.viewRow + this.viewRows >= this.mapRows) {
                return false;
            }
        }
          int i = 0;
        // Offsets accumulate: with 16-pixel tiles and dx 4, the fourth call brings pixelOffsetX to
        // 16, steps viewCol by one and resets it to 0; any amount past one tile is dropped.
        this.pixelOffsetX += dx;
        this.pixelOffsetY += dy;
        
        if (Math.abs(this.pixelOffsetX) >= this.tileWidth) {
            // The window moves before redrawing so the draw helpers read the new viewCol; layers
            // go from highest index down so layer 0 ends on top.
            this.viewCol += this.pixelOffsetX > 0 ? 1 : -1;
            if (this.pixelOffsetX > 0) {
                for (i = this.layerCount - 1; i >= 0; i--) {
                    drawColumnRight(g, this.layers[i], i);
                }
                // Moving right draws at the old wrapCol, the column that just left on the left,
                // before advancing it; moving left steps wrapCol back first and then draws there.
                this.wrapCol = (this.wrapCol + 1 > this.viewCols - 1) ? 0 : this.wrapCol + 1;
            } else {
                this.wrapCol = (this.wrapCol - 1 < 0) ? this.viewCols - 1 : this.wrapCol - 1;
                for (i = this.layerCount - 1; i >= 0; i--) {
                    drawColumnLeft(g, this.layers[i], i);
                }
            }
            this.pixelOffsetX = 0;
        }
        
        if (Math.abs(this.pixelOffsetY) >= this.tileHeight) {
            this.viewRow += this.pixelOffsetY > 0 ? 1 : -1;
            if (this.pixelOffsetY > 0) {
                for (i = this.layerCount - 1; i >= 0; i--) {
                    drawRowBottom(g, this.layers[i], i);
                }
                this.wrapRow = (this.wrapRow + 1 > this.viewRows - 1) ? 0 : this.wrapRow + 1;
            } else {
                this.wrapRow = (this.wrapRow - 1 < 0) ? this.viewRows - 1 : this.wrapRow - 1;
                for (i = this.layerCount - 1; i >= 0; i--) {
                    drawRowTop(g, this.layers[i], i);
                }
            }
            this.pixelOffsetY = 0;
        }
        return true;
    }
    
    /**
     * Paints every layer's window from the origin, cell (row m, column n) at (n*tileWidth,
     * m*tileHeight), highest layer index first; tile 0 cells are skipped.
     */
    public final void drawLayers(Graphics g) {
          int i = 0;
          int j = 0;
          int k = 0;
          int m = 0;
          int n = 0;
          int i1 = 0;
        
        for (i = this.layerCount - 1; i >= 0; i--) {
            for (m = 0, k = 0; m < this.viewRows && m < this.mapRows; k += this.tileHeight) {
                for (n = 0, j = 0; n < this.viewCols && n < this.mapCols;) {
                    if ((i1 = this.layers[i][(m + this.viewRow)][(n + this.viewCol)]) != 0) {
                        g.setClip(j, k, this.tileWidth, this.tileHeight);
                        g.drawImage(this.image, j - this.spriteOffsetX[i1], k - this.spriteOffsetY[i1], 20);
                    }
                    n++;
                    j += this.tileWidth;
                }
                m++;
            }
        }
    }
    
    /**
     * Draws the pass grid over the window, shifted by the pixel offsets and by one tile up and
     * left, then restores the translation.
     */
    public final void drawPassMap(Graphics g) {
        if (this.passMap == null) {
            return;
        }
        g.translate(-pixelOffsetX, -pixelOffsetY);
          int j = 0;
          int k = 0;
        int l = 0;
          int i1 = 0;
          // Starting at -tileHeight and -tileWidth puts window cell (0, 0) one tile above and left
          // of the origin.
          int i2 = -tileHeight;
        for (j = 0; j < this.viewRows && j < this.mapRows; i2 += this.tileHeight) {
            for (k = 0, l = -tileWidth; k < this.viewCols && k < this.mapCols;) {
                if ((i1 = this.passMap[(j + this.viewRow)][(k + this.viewCol)]) != 0) {
                    g.setClip(l, i2, this.tileWidth, this.tileHeight);
                    g.drawImage(this.image, l - this.spriteOffsetX[i1], i2 - this.spriteOffsetY[i1], 20);
                }
                k++;
                l += this.tileWidth;
            }
            j++;
        }
        // Undoes the translate so later drawing uses the caller's origin.
        g.translate(pixelOffsetX, pixelOffsetY);
    }
    
    // Redraws the newly exposed bottom row into the wrap-around buffer.
    private void drawRowBottom(Graphics g, short[][] layer, int layerIndex) {
          int i = 0;
          int j = 0;
          int k = this.wrapCol;
          int m = this.wrapRow;
          int n = 0;        
        // The new bottom map row goes into buffer row wrapRow, which before scroll advances it
        // holds the row that left the top; columns start at wrapCol and wrap modulo viewCols, with
        // buffer cells 16 pixels apart.
        j = viewRow + viewRows - 1;
        for (i = 0; i < viewCols && i < mapCols; i++, k = (k + 1) % viewCols) {
            n = layer[j][(i + viewCol)];
                
            // Only the first layer drawn, the highest index, clears the cell to black, so lower
            // layers draw over it rather than over the old tile.
            if (layerIndex == this.layerCount - 1) {
                g.setColor(0);
                g.setClip(k * 16, m * 16, tileWidth, tileHeight);
                g.fillRect(k * 16, m * 16, tileWidth, tileHeight);
            }
                
            if (n != 0) {
                g.setClip(k * 16, m * 16, tileWidth, tileHeight);
                g.drawImage(this.image, k * 16 - this.spriteOffsetX[n], m * 16 - this.spriteOffsetY[n], 20);
            }
        }
    }
    
    /**
     * Fills the new top map row into buffer row wrapRow, which scroll has already stepped back;
     * column wrapping and the black fill match drawRowBottom.
     */
    private void drawRowTop(Graphics g, short[][] layer, int layerIndex) {
          int i = 0;
          int j = 0;
          int k = this.wrapCol;
          int m = this.wrapRow;
          int n = 0;        
        j = this.viewRow;
        for (i = 0; i < this.viewCols && i < this.mapCols; i++, k = (k + 1) % this.viewCols) {
            n = layer[j][(i + this.viewCol)];
                
            if (layerIndex == this.layerCount - 1) {
                g.setColor(0);
                g.setClip(k * 16, m * 16, this.tileWidth, this.tileHeight);
                g.fillRect(k * 16, m * 16, this.tileWidth, this.tileHeight);
            }

            if (n != 0) {
                g.setClip(k * 16, m * 16, this.tileWidth, this.tileHeight);
                g.drawImage(this.image, k * 16 - this.spriteOffsetX[n], m * 16 - this.spriteOffsetY[n], 20);
            }
        }
    }
    
    /**
     * Fills the new rightmost map column into buffer column wrapCol, starting at buffer row
     * wrapRow and wrapping modulo viewRows.
     */
    private void drawColumnRight(Graphics g, short[][] layer, int layerIndex) {
          int i = 0;
          int j = 0;
          int k = wrapCol;
          int m = wrapRow;
          int n = 0;
        
        j = viewCol + viewCols - 1;
        for (i = 0; i < viewRows && i < mapRows; i++, m = (m + 1) % viewRows) {
            n = layer[(i + viewRow)][j];
                
            if (layerIndex == this.layerCount - 1) {
                g.setColor(0);
                g.setClip(k * 16, m * 16, tileWidth, tileHeight);
                g.fillRect(k * 16, m * 16, tileWidth, tileHeight);
            }

            if (n != 0) {
                g.setClip(k * 16, m * 16, tileWidth, tileHeight);
                g.drawImage(this.image, k * 16 - this.spriteOffsetX[n], m * 16 - this.spriteOffsetY[n], 20);
            }
        }
    }
    
    /**
     * Fills the new leftmost map column into buffer column wrapCol after scroll has stepped it
     * back, in the same way as drawColumnRight.
     */
    private void drawColumnLeft(Graphics g, short[][] layer, int layerIndex) {
          int i = 0;
          int j = 0;
          int k = wrapCol;
          int m = wrapRow;
          int n = 0;
        
        j = this.viewCol;
        for (i = 0; i < this.viewRows && i < this.mapRows; i++, m = (m + 1) % this.viewRows) {
            n = layer[(i + this.viewRow)][j];

            if (layerIndex == this.layerCount - 1) {
                g.setColor(0);
                g.setClip(k * 16, m * 16, this.tileWidth, this.tileHeight);
                g.fillRect(k * 16, m * 16, this.tileWidth, this.tileHeight);
            }

            if (n != 0) {
                g.setClip(k * 16, m * 16, this.tileWidth, this.tileHeight);
                g.drawImage(this.image, k * 16 - this.spriteOffsetX[n], m * 16 - this.spriteOffsetY[n], 20);
            }
        }
    }

    /**
     * Zeroing the static window and offsets affects every instance; the view size and the
     * three-slot layers array are kept.
     */
    public final void reset() {
        this.wrapCol = 0;
        this.wrapRow = 0;
        this.tileWidth = 0;
        this.tileHeight = 0;
        this.mapCols = 0;
        this.mapRows = 0;
        this.image = null;
        this.viewCol = 0;
        this.viewRow = 0;
        this.pixelOffsetX = 0;
        this.pixelOffsetY = 0;
        this.layerCount = 0;
        this.triggerMap = null;
        this.passMap = null;
        this.layers[0] = null;
        this.layers[1] = null;
        this.layers[2] = null;
        this.spriteOffsetX = null;
        this.spriteOffsetY = null;
    }

    /**
     * Reads tagged sections until "MapE"; ElementB must come before any grid section because
     * readLayer sizes grids from mapCols and mapRows, and a tag matching no prefix consumes no
     * body bytes.
     */
    public final void load(String path) throws Exception {
        InputStream inputStream = getClass().getResourceAsStream(path);
          DataInputStream dataInputStream = new DataInputStream(inputStream);
        String str = dataInputStream.readUTF();

        if (!str.startsWith("MapB")) {
            throw new IllegalStateException("Map file error");
        }
        str = null;
        while (!(str = dataInputStream.readUTF()).startsWith("MapE")) {
            if (str.startsWith("ElementB")) {
                this.tileWidth = dataInputStream.readByte();
                this.tileHeight = dataInputStream.readByte();
                this.mapCols = dataInputStream.readByte();
                this.mapRows = dataInputStream.readByte();
                // Room for an empty border around the stored map.
                this.mapCols += 2;
                this.mapRows += 2;
                this.image = tools.UiTools.loadImage("/game/" + dataInputStream.readUTF());
            } else if (str.startsWith("PassMapB")) {
                readLayer(dataInputStream, 1);
            } else if (str.startsWith("StaticMapB")) {
                readLayer(dataInputStream, 0);
            } else if (str.startsWith("TriggerMapB")) {
                readLayer(dataInputStream, 2);
            }
        }
        dataInputStream.close();

          // Tile numbers count from 1 row by row: a 64x48 sheet with 16-pixel tiles has 12 tiles
          // numbered 1 to 12, and tile 6 sits at (16, 16).
          int j = image.getWidth() / this.tileWidth;
          int k = image.getHeight() / this.tileHeight;
        this.spriteOffsetX = new int[j * k + 1];
        this.spriteOffsetY = new int[j * k + 1];

        int n = 1;
        for (int i1 = 0; i1 < image.getHeight(); i1 += this.tileHeight) {
            for (int i2 = 0; i2 < image.getWidth(); i2 += this.tileWidth) {
                this.spriteOffsetX[n] = i2;
                this.spriteOffsetY[n] = i1;
                n++;
            }
        }
    }

      // Border cells are not stored in the file and get a fixed value.
      private final void readLayer(DataInputStream in, int kind) throws Exception {

        // Each grid reads (mapRows-2)*(mapCols-2) shorts in row order, e.g. a stored 10x8 map
        // becomes 12x10 and reads 80 shorts.
        if (kind == 1) {
            this.passMap = new short[this.mapRows][this.mapCols];
            for (int i = 0; i < this.mapRows; i++) {
                for (int j = 0; j < this.mapCols; j++) {
                    this.passMap[i][j] = (short) ((i == 0) || (j == 0) || (i == this.mapRows - 1) || (j == this.mapCols - 1) ? 0 : in.readShort());
                }
            }
        } else if (kind == 0) {
              short[][] layer = new short[this.mapRows][this.mapCols];
            for (int i = 0; i < this.mapRows; i++) {
                for (int j = 0; j < this.mapCols; j++) {
                    layer[i][j] = ((i == 0) || (j == 0) || (i == this.mapRows - 1) || (j == this.mapCols - 1) ? 0 : in.readShort());
                }
            }
            // Layers fill slots in file order; layerCount tracks how many are set.
            this.layers[this.layerCount] = layer;
            this.layerCount += 1;
        } else if (kind == 2) {
            this.triggerMap = new short[this.mapRows][this.mapCols];
            for (int i = 0; i < this.mapRows; i++) {
                for (int j = 0; j < this.mapCols; j++) {
                    // Trigger border cells are -1, while pass and static borders are 0.
                    this.triggerMap[i][j] = ((i == 0) || (j == 0) || (i == this.mapRows - 1) || (j == this.mapCols - 1) ? -1 : in.readShort());
                }
            }
        }
    }
}
