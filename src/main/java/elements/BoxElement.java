/*
 * Base for rectangular elements with a position, a stored origin, a size and a visibility flag;
 * setPosition sets both position and origin, while translate shifts only the position, so the
 * origin keeps the last set position.
 */
package elements;

public abstract class BoxElement {
    int x = 0, y = 0;
    public int originX = 0, originY = 0;

    public int width = 0;
    public int height = 0;

    boolean visible = true;

    BoxElement(int width, int height) {
        setWidth(width);
        setHeight(height);
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        originX = x;
        originY = y;
    }

    public final void translate(int dx, int dy) {
        x += dx;
        y += dy;
    }

    public final int getX() { return x; }
    public final int getY() { return y; }

    final void setWidth(int value) {
        // Zero is allowed; negatives throw.
        if (value < 0) throw new IllegalArgumentException();
        width = value;
    }

    final void setHeight(int value) {
        if (value < 0) throw new IllegalArgumentException();
        height = value;
    }
}
