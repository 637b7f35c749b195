/*
 * A single particle that rises from its origin, drifts left and right within swingRange and
 * shrinks as it climbs. Its x and y move only in update. draw and drawHighlight paint it as a
 * small pixel cluster chosen by shape. alive becomes 0 when shape falls below 1 or the particle
 * rises more than maxDrop above originY, and y then goes back to originY.
 */
package elements;

import javax.microedition.lcdui.Graphics;

public final class Projectile {

	public int x = 0;
	public int y = 0;
	public int direction = 0;
	public int speed = 0;
	/**
	 * 1 while moving, 0 after update ends it.
	 */
	public int alive = 0;
	/**
	 * Cluster size from 1 (one pixel) to 5 (a 3x3 block); any other value draws nothing.
	 */
	public int shape = 0;
	public int originX = 0;
	public int originY = 0;
	public int offsetY = 0;
	public int swingRange = 0;
	public int maxDrop = 0;
	public int period = 0;

	/**
	 * period must be nonzero before update is called, since update takes offsetY % period.
	 */
	public Projectile(int shape, int speed, int centerX, int centerY,
			int swing, int maxDrop, int period, int direction) {
		setup(shape, speed, centerX, centerY, swing, maxDrop, period, direction);
	}

	public Projectile() {
	}

	private void setup(int shape, int speed, int centerX, int centerY,
			int swing, int maxDrop, int period, int direction) {
		this.x = centerX;
		this.y = centerY;
		this.shape = shape;
		this.speed = speed;
		this.swingRange = swing;
		this.direction = direction;
		this.maxDrop = maxDrop;
		this.period = period;
		this.originX = centerX;
		this.originY = centerY;
		alive = 1;
	}

	public final void draw(Graphics g) {
		applyDistanceColor(g);
		drawShape(g);
	}

	public final void drawHighlight(Graphics g) {
		g.setColor(-1);
		drawHighlightShape(g);
	}

	/**
	 * Picks the color from x + y: white in a band just past the screen height (50 pixels wide on
	 * screens up to 240 tall, 30 to 80 past it otherwise), gray (170,170,170) below and above that
	 * band; for example, a height of 208 with x + y of 230 gives white.
	 */
	private void applyDistanceColor(Graphics g) {
		Graphics target = g;
		if (tools.ScreenSize.screenHeight <= 240) {
			if (x + y <= tools.ScreenSize.screenHeight) {
			} else if (x + y <= tools.ScreenSize.screenHeight + 50) {
				g.setColor(-1);
				return;
			}
		} else if (x + y <= tools.ScreenSize.screenHeight + 30) {

		} else if (x + y <= tools.ScreenSize.screenHeight + 80) {
			g.setColor(-1);
			return;
		}
		target.setColor(170, 170, 170);
	}

	/**
	 * Each case plots some pixels and leaves one more to the shared final drawLine: 2 and 3 both
	 * fill a 2x2 square, 4 a plus sign, 5 a full 3x3 block.
	 */
	private void drawShape(Graphics g) {
		Graphics target = g;
		int fromX;
		int fromY;
		int toX;
		int toY;
		switch (shape) {
		case 1:
			target = g;
			fromX = x;
			fromY = y;
			toX = x;
			toY = y;

			break;
		case 2:
			g.drawLine(x, y, x, y);
			g.drawLine(x, y, x, y + 1);
			target = g;
			fromX = x + 1;
			fromY = y;
			toX = x + 1;
			toY = y + 1;

			break;
		case 3:
			g.drawLine(x, y, x, y);
			g.drawLine(x, y, x, y + 1);
			g.drawLine(x + 1, y, x + 1, y);
			target = g;
			fromX = x + 1;
			fromY = y + 1;
			toX = x + 1;
			toY = y + 1;

			break;
		case 4:
			g.drawLine(x, y, x, y);
			g.drawLine(x + 1, y, x + 1, y);
			g.drawLine(x - 1, y, x - 1, y);
			g.drawLine(x, y + 1, x, y + 1);
			target = g;
			fromX = x;
			fromY = y - 1;
			toX = x;
			toY = y - 1;

			break;
		case 5:
			g.drawLine(x, y, x, y);
			g.drawLine(x + 1, y, x + 1, y);
			g.drawLine(x - 1, y, x - 1, y);
			g.drawLine(x, y + 1, x, y + 1);
			g.drawLine(x, y - 1, x, y - 1);
			g.drawLine(x + 1, y + 1, x + 1, y + 1);
			g.drawLine(x - 1, y - 1, x - 1, y - 1);
			g.drawLine(x - 1, y + 1, x - 1, y + 1);
			target = g;
			fromX = x + 1;
			fromY = y - 1;
			toX = x + 1;
			toY = y - 1;

			break;
		default:
			return;
		}

		target.drawLine(fromX, fromY, toX, toY);
	}

	/**
	 * Covers the same pixels as drawShape, but switches through white, blue, yellow and red part
	 * way through a cluster.
	 */
	private void drawHighlightShape(Graphics g) {
		Graphics target = g;
		int fromX;
		int fromY;
		int toX;
		int toY;
		switch (shape) {
		case 1:
			target = g;
			fromX = x;
			fromY = y;
			toX = x;
			toY = y;

			break;
		case 2:
			g.drawLine(x, y, x, y);
			g.drawLine(x, y, x, y + 1);
			g.setColor(255);
			target = g;
			fromX = x + 1;
			fromY = y;
			toX = x + 1;
			toY = y + 1;

			break;
		case 3:
			g.drawLine(x, y, x, y);
			g.setColor(16776960);
			g.drawLine(x, y, x, y + 1);
			g.setColor(16711680);
			g.drawLine(x + 1, y, x + 1, y);
			target = g;
			fromX = x + 1;
			fromY = y + 1;
			toX = x + 1;
			toY = y + 1;

			break;
		case 4:
			g.drawLine(x, y, x, y);
			g.setColor(16776960);
			g.drawLine(x + 1, y, x + 1, y);
			g.drawLine(x - 1, y, x - 1, y);
			g.setColor(16711680);
			g.drawLine(x, y + 1, x, y + 1);
			target = g;
			fromX = x;
			fromY = y - 1;
			toX = x;
			toY = y - 1;

			break;
		case 5:
			g.drawLine(x, y, x, y);
			g.drawLine(x + 1, y, x + 1, y);
			g.drawLine(x - 1, y, x - 1, y);
			g.setColor(16711680);
			g.drawLine(x, y + 1, x, y + 1);
			g.drawLine(x, y - 1, x, y - 1);
			g.setColor(255);
			g.drawLine(x + 1, y + 1, x + 1, y + 1);
			g.drawLine(x - 1, y - 1, x - 1, y - 1);
			g.setColor(16776960);
			g.drawLine(x - 1, y + 1, x - 1, y + 1);
			target = g;
			fromX = x + 1;
			fromY = y - 1;
			toX = x + 1;
			toY = y - 1;

			break;
		default:
			return;
		}

		target.drawLine(fromX, fromY, toX, toY);
	}

	/**
	 * Call once per frame.
	 */
	public final void update() {
		y -= speed;
		offsetY = originY - y;
		// Shape shrinks only when the risen distance is an exact multiple of period; with speed 4
		// and period 6 the distance goes 4, 8, 12, so the first shrink comes at 12.
		if (offsetY % period == 0) {
			shape--;
			if (shape < 1) {
				alive = 0;
				y = originY;
			}

		}
		if (y < originY - maxDrop) {
			alive = 0;
			y = originY;
		}
		// Steps one pixel per call and reverses once x passes originX by more than swingRange
		// either way.
		if (direction == 0) {
			x--;
			if (x < originX - swingRange) {
				direction = 1;
			}

		} else {
			x++;
			if (x > originX + swingRange) {
				direction = 0;
			}

		}
	}
}
