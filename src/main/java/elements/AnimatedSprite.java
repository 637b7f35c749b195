/*
 * Cuts a sprite sheet into equal frames and plays them through a frame sequence, drawing the
 * current frame at the element's position by clipping to one frame and shifting the whole sheet.
 * setImage builds frameOffsetX and frameOffsetY, indexed by frame number in row-major order, and
 * the sequence maps sequenceIndex to a frame number; paint, getRow and nextFrame all read through
 * that chain. bounds holds a collision box used both for tile checks against a short[][] map and
 * for box overlap tests against another sprite.
 */
package elements;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite extends BoxElement {

    public Image image;
    public int frameCount = 0;
    protected int[] frameOffsetX;
    protected int[] frameOffsetY;
    protected int frameWidth;
    protected int frameHeight;
    /**
     * Maps play positions to frame numbers; its length can differ from frameCount once a custom
     * sequence is set.
     */
    protected int[] sequence;
    public int sequenceIndex;
    /**
     * True once setSequence was given an array; setImage then keeps that sequence instead of
     * rebuilding the identity one.
     */
    private boolean customSequence;
    /**
     * Collision box as {left, top, right, bottom} offsets from x and y; setBounds stores right and
     * bottom as sums, not widths.
     */
    public int[] bounds = null;
    public int frameDelay = 8;
    /**
     * Static frame-number tables: walkFrames has four rows of eight, standFrames and attackFrames
     * four rows of four; row 0 of walkFrames plays 0,0,1,1,0,0,2,2.
     */
    public static int[][] walkFrames = {{0, 0, 1, 1, 0, 0, 2, 2}, {3, 3, 4, 4, 3, 3, 5, 5}, {6, 6, 7, 7, 6, 6, 8, 8}, {9, 9, 10, 10, 9, 9, 11, 11}};
    public static int[][] standFrames = {{0, 1, 0, 2}, {4, 5, 4, 6}, {8, 9, 8, 10}, {12, 13, 12, 14}};
    public static int[][] attackFrames = {{1, 2, 3, 4}, {7, 8, 9, 10}, {13, 14, 15, 16}, {19, 20, 21, 22}};

    /**
     * Drops the references so they can be collected; the frame tables stay null until setImage
     * runs again.
     */
    public final void release() {
        this.image = null;
        this.frameOffsetX = null;
        this.frameOffsetY = null;
        this.sequence = null;
        this.bounds = null;
    }

    public AnimatedSprite(Image image, int frameWidth, int frameHeight) {
        super(frameWidth, frameHeight);

        if (image != null) {
            // The sheet must divide evenly into frames: a 64x32 sheet with 16x16 frames passes and
            // gives 8 frames, while 20-pixel-wide frames throw.
            if (frameWidth < 1 || frameHeight < 1 || image.getWidth() % frameWidth != 0 || image.getHeight() % frameHeight != 0) {
                throw new IllegalArgumentException();
            }
            setImage(image, frameWidth, frameHeight, false);
        }
        // Without an image the frame tables stay null, so setImage must run before painting; the
        // default box covers the whole frame.
        this.bounds = new int[] {0, 0, frameWidth, frameHeight};
    }

    public final void setFrame(int frame) {
        if (frame < 0 || frame >= this.frameCount) {
            throw new IndexOutOfBoundsException();
        }
        // Stores the frame number as a play position; because frame is already below frameCount,
        // the modulo leaves it unchanged.
        this.sequenceIndex = (frame == 0 ? 0 : frame % this.frameCount);
    }

    public final void nextFrame() {
        // Wraps to the start of the sequence: with a 4-entry sequence, index 3 goes to 0.
        this.sequenceIndex = ((this.sequenceIndex + 1) % this.sequence.length);
    }

    public final int getRow() {
        // Converts the current frame's y offset to a sheet row, e.g. offset 32 with 16-pixel
        // frames gives row 2.
        return this.frameOffsetY[this.sequence[this.sequenceIndex]] / this.frameHeight;
    }

    public void paint(Graphics g) {
        if (g == null) {
            throw new NullPointerException();
        }
        if (this.visible) {
            // Clips to one frame so only that cell of the sheet shows, then draws the sheet
            // shifted left and up by the cell's offset; anchor 20 is TOP|LEFT.
            g.setClip(this.x, this.y, this.frameWidth, this.frameHeight);
            g.drawImage(this.image, this.x - this.frameOffsetX[this.sequence[this.sequenceIndex]], this.y - this.frameOffsetY[this.sequence[this.sequenceIndex]], 20);
        }
    }

    public final void setSequence(int[] sequence) {
          int i = 0;
        // Null restores the identity sequence 0..frameCount-1 and clears the custom flag.
        if (sequence == null) {
            this.sequenceIndex = 0;
            this.customSequence = false;
            this.sequence = new int[this.frameCount];
            for (i = 0; i < this.frameCount; i++) {
                this.sequence[i] = i;
            }
            return;
        }
        if (sequence.length < 1) {
            throw new IllegalArgumentException();
        }
        // Each entry must be a valid frame number; on a bad entry the exception leaves the old
        // sequence in place.
        for (i = 0; i < sequence.length; i++) {
            if (sequence[i] < 0 || sequence[i] >= this.frameCount) {
                throw new ArrayIndexOutOfBoundsException();
            }
        }
        this.customSequence = true;
        // Copies the caller's array, so later changes to it do not affect playback.
        this.sequence = new int[sequence.length];
        System.arraycopy(sequence, 0, this.sequence, 0, sequence.length);
        this.sequenceIndex = 0;
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.bounds[0] = x;
        this.bounds[1] = y;
        // Width and height become absolute right and bottom edges, e.g. (2, 4, 12, 10) stores {2,
        // 4, 14, 14}.
        this.bounds[2] = (x + width);
        this.bounds[3] = (y + height);
    }

    // Returns the first tile under the bounds that differs from the given value, or 0.
    public final int findBlockingTile(short[][] map, int tileWidth, int tileHeight, int freeTile, int dx, int dy) {
        int j = 0;
        int k = 0;
        int l = 0;
          // Tile rows and columns come from the box moved by dx, dy; for y 30, dy 2, top 0 and
          // bottom 16 with 16-pixel tiles, rows 2 through 3 are scanned. Right and bottom edges
          // are included, and cells are read without range checks, so the moved box must lie
          // inside the map.
          int i = (this.y + dy + this.bounds[1]) / tileHeight;
        j = 0;
        k = (this.y + dy + this.bounds[3]) / tileHeight;
        l = (this.x + dx + this.bounds[2]) / tileWidth;
        while (i <= k) {
            for (j = (this.x + dx + this.bounds[0]) / tileWidth; j <= l; j++) {
                // The scan runs row by row, left to right, so the top-left non-free tile is the
                // one returned.
                if (map[i][j] != freeTile) {
                    return map[i][j];
                }
            }
            i++;
        }
        return 0;
    }

    public final boolean collidesWith(AnimatedSprite other, int dx, int dy) {
        // A hidden sprite never collides.
        if ((!other.visible) || (!this.visible)) {
            return false;
        }
        // This sprite's box is shifted right by 16 pixels and not moved, while the other sprite's
        // box is moved by dx, dy.
        int i = this.x + this.bounds[0] + 16;
        int j = this.x + this.bounds[2] + 16;
        int k = this.y + this.bounds[1];
        int l = this.y + this.bounds[3];
        int i1 = other.x + dx + other.bounds[0];
        int i2 = other.x + dx + other.bounds[2];
        int i3 = other.y + dy + other.bounds[1];
        int i4 = other.y + dy + other.bounds[3];
        return overlaps(i, k, j, l, i1, i3, i2, i4);
    }

    public final void setImage(Image image, int frameWidth, int frameHeight, boolean keepFrame) {
        int i = image.getWidth();
        int j = image.getHeight();
          int k = i / frameWidth;
        int l = j / frameHeight;
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        // Frames are numbered row by row: a 64x32 sheet with 16x16 frames gives k 4, l 2, 8
        // frames, and frame 5 at (16, 16).
        this.frameCount = (k * l);
        this.frameOffsetX = (new int[this.frameCount]);
        this.frameOffsetY = (new int[this.frameCount]);
        // keepFrame keeps the current play position across the image change.
        if (!keepFrame) {
            this.sequenceIndex = 0;
        }
        // A custom sequence survives the image change, and its frame numbers are not rechecked
        // against the new frameCount.
        if (!this.customSequence) {
            this.sequence = (new int[this.frameCount]);
        }
          int n = 0;
        int i1 = 0;
        n = 0;
        for (i1 = 0; i1 < j; i1 += frameHeight) {
            for (int i2 = 0; i2 < i; i2 += frameWidth) {
                this.frameOffsetX[n] = i2;
                this.frameOffsetY[n] = i1;
                if (!this.customSequence) {
                    this.sequence[n] = n;
                }
                n++;
            }
        }
    }

    private static boolean overlaps(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        // Strict comparisons mean boxes that share only an edge do not overlap.
        return (left2 < right1) && (top2 < bottom1) && (right2 > left1) && (bottom2 > top1);
    }
}
