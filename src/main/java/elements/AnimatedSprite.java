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
    protected int[] sequence;
    public int sequenceIndex;
    private boolean customSequence;
    public int[] bounds = null;
    public int frameDelay = 8;
    public static int[][] walkFrames = {{0, 0, 1, 1, 0, 0, 2, 2}, {3, 3, 4, 4, 3, 3, 5, 5}, {6, 6, 7, 7, 6, 6, 8, 8}, {9, 9, 10, 10, 9, 9, 11, 11}};
    public static int[][] standFrames = {{0, 1, 0, 2}, {4, 5, 4, 6}, {8, 9, 8, 10}, {12, 13, 12, 14}};
    public static int[][] attackFrames = {{1, 2, 3, 4}, {7, 8, 9, 10}, {13, 14, 15, 16}, {19, 20, 21, 22}};

    public final void release() {
        this.image = null;
        this.frameOffsetX = null;
        this.frameOffsetY = null;
        this.sequence = null;
        this.bounds = null;
    }

    public AnimatedSprite(Image paramImage, int paramInt1, int paramInt2) {
        super(paramInt1, paramInt2);

        if (paramImage != null) {
            if (paramInt1 < 1 || paramInt2 < 1 || paramImage.getWidth() % paramInt1 != 0 || paramImage.getHeight() % paramInt2 != 0) {
                throw new IllegalArgumentException();
            }
            setImage(paramImage, paramInt1, paramInt2, false);
        }
        this.bounds = new int[] {0, 0, paramInt1, paramInt2};
    }

    public final void setFrame(int paramInt) {
        if (paramInt < 0 || paramInt >= this.frameCount) {
            throw new IndexOutOfBoundsException();
        }
        this.sequenceIndex = (paramInt == 0 ? 0 : paramInt % this.frameCount);
    }

    public final void nextFrame() {
        this.sequenceIndex = ((this.sequenceIndex + 1) % this.sequence.length);
    }

    public final int getRow() {
        return this.frameOffsetY[this.sequence[this.sequenceIndex]] / this.frameHeight;
    }

    public void paint(Graphics paramGraphics) {
        if (paramGraphics == null) {
            throw new NullPointerException();
        }
        if (this.visible) {
            paramGraphics.setClip(this.x, this.y, this.frameWidth, this.frameHeight);
            paramGraphics.drawImage(this.image, this.x - this.frameOffsetX[this.sequence[this.sequenceIndex]], this.y - this.frameOffsetY[this.sequence[this.sequenceIndex]], 20);
        }
    }

    public final void setSequence(int[] paramArrayOfInt) {
          int i = 0;
        if (paramArrayOfInt == null) {
            this.sequenceIndex = 0;
            this.customSequence = false;
            this.sequence = new int[this.frameCount];
            for (i = 0; i < this.frameCount; i++) {
                this.sequence[i] = i;
            }
            return;
        }
        if (paramArrayOfInt.length < 1) {
            throw new IllegalArgumentException();
        }
        for (i = 0; i < paramArrayOfInt.length; i++) {
            if (paramArrayOfInt[i] < 0 || paramArrayOfInt[i] >= this.frameCount) {
                throw new ArrayIndexOutOfBoundsException();
            }
        }
        this.customSequence = true;
        this.sequence = new int[paramArrayOfInt.length];
        System.arraycopy(paramArrayOfInt, 0, this.sequence, 0, paramArrayOfInt.length);
        this.sequenceIndex = 0;
    }

    public final void setBounds(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
        this.bounds[0] = paramInt1;
        this.bounds[1] = paramInt2;
        this.bounds[2] = (paramInt1 + paramInt3);
        this.bounds[3] = (paramInt2 + paramInt4);
    }

    // Returns the first tile under the bounds that differs from the given value, or 0.
    public final int findBlockingTile(short[][] paramArrayOfShort, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5) {
        int j = 0;
        int k = 0;
        int l = 0;
          int i = (this.y + paramInt5 + this.bounds[1]) / paramInt2;
        j = 0;
        k = (this.y + paramInt5 + this.bounds[3]) / paramInt2;
        l = (this.x + paramInt4 + this.bounds[2]) / paramInt1;
        while (i <= k) {
            for (j = (this.x + paramInt4 + this.bounds[0]) / paramInt1; j <= l; j++) {
                if (paramArrayOfShort[i][j] != paramInt3) {
                    return paramArrayOfShort[i][j];
                }
            }
            i++;
        }
        return 0;
    }

    public final boolean collidesWith(AnimatedSprite paramAnimatedSprite, int paramInt1, int paramInt2) {
        if ((!paramAnimatedSprite.visible) || (!this.visible)) {
            return false;
        }
        int i = this.x + this.bounds[0] + 16;
        int j = this.x + this.bounds[2] + 16;
        int k = this.y + this.bounds[1];
        int l = this.y + this.bounds[3];
        int i1 = paramAnimatedSprite.x + paramInt1 + paramAnimatedSprite.bounds[0];
        int i2 = paramAnimatedSprite.x + paramInt1 + paramAnimatedSprite.bounds[2];
        int i3 = paramAnimatedSprite.y + paramInt2 + paramAnimatedSprite.bounds[1];
        int i4 = paramAnimatedSprite.y + paramInt2 + paramAnimatedSprite.bounds[3];
        return overlaps(i, k, j, l, i1, i3, i2, i4);
    }

    public final void setImage(Image paramImage, int paramInt1, int paramInt2, boolean paramBoolean) {
        int i = paramImage.getWidth();
        int j = paramImage.getHeight();
          int k = i / paramInt1;
        int l = j / paramInt2;
        this.image = paramImage;
        this.frameWidth = paramInt1;
        this.frameHeight = paramInt2;
        this.frameCount = (k * l);
        this.frameOffsetX = (new int[this.frameCount]);
        this.frameOffsetY = (new int[this.frameCount]);
        if (!paramBoolean) {
            this.sequenceIndex = 0;
        }
        if (!this.customSequence) {
            this.sequence = (new int[this.frameCount]);
        }
          int n = 0;
        int i1 = 0;
        n = 0;
        for (i1 = 0; i1 < j; i1 += paramInt2) {
            for (int i2 = 0; i2 < i; i2 += paramInt1) {
                this.frameOffsetX[n] = i2;
                this.frameOffsetY[n] = i1;
                if (!this.customSequence) {
                    this.sequence[n] = n;
                }
                n++;
            }
        }
    }

    private static boolean overlaps(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8) {
        return (paramInt5 < paramInt3) && (paramInt6 < paramInt4) && (paramInt7 > paramInt1) && (paramInt8 > paramInt2);
    }
}
