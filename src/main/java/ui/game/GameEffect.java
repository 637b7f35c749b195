/*
 * A floating damage number. The constructor fixes the value, draw paints it from the shared digit
 * sheet shifted down by yOffset, and each advanceAge call shrinks that shift so the number rises
 * over its first five ticks.
 */
package ui.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import tools.ListNode;
import tools.UiTools;

/**
 * 游戏内战斗数字特效，渲染飘浮伤害数字
 */
public final class GameEffect extends ListNode {
	public int x, y;
	public int age = 0;
	public int frame, yOffset = 0;
	public static Image sheet = UiTools.loadImage("/game/shu.png");

	GameEffect(int x, int y, int frame) {
		this.x = x;
		this.y = y;
		// A non-positive value becomes 1 before the random bonus is added, so the drawn number
		// always stays positive.
		this.frame = (frame <= 0 ? 1 : frame) + UiTools.randomRange(1, 5);
	}

	/**
	 * Draws the number, centred on its digit count.
	 */
	public final void draw(Graphics g) {
		// Each extra digit moves the start 3 pixels right; for example, 3 digits start at x+2.
		UiTools.drawNumber(g, sheet, 7, 11, x - 4 + (UiTools.digitCount(frame) - 1) * 3, y - 4 + yOffset, frame);
	}

	/**
	 * Updates this object's state.
	 */
	public final void advanceAge() {
		age++;

		// Ticks 1–5 step the offset 7, 5, 3, 2, 1, and later ticks leave it at 1.
		if (age == 1) {
			yOffset = 7;
		} else if (age == 2) {
			yOffset = 5;
		} else if (age == 3) {
			yOffset = 3;
		} else if (age == 4) {
			yOffset = 2;
		} else if (age == 5) {
			yOffset = 1;
		}
	}
}
