/*
 * Pages and animates wrapped dialog text inside a fixed box, one draw call per frame. start wraps
 * the text into lines and measures the box, advance reacts to a key press, and draw picks a
 * renderer by the state code. start always sets state 2, which shows two wrapped lines at a time
 * and moves forward two lines per advance. States 100 and 200 instead show fixed-width lines that
 * appear one at a time or one character at a time. The draw methods share firstLine, visibleLines,
 * frameCounter and advancePending, and all of them read the geometry that start sets up.
 */
package dialog;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import tools.UiTools;

public final class TextPager {

	private Font font = null;
	private String text = "";
	private int lineHeight = 0;
	private int charWidth = 0;
	private int pageCount = 0;
	private int textLength = 0;
	private int x = 0;
	private int y = 0;
	private int maxLines = 0;
	private int charsPerLine = 0;
	private int firstLine = 0;
	private int visibleLines = 0;
	private int lineLength = 0;
	private int revealCount = 0;
	private int frameCounter = 0;
	private boolean pageFinished = false;
	private boolean advancePending = false;
	private int frameInterval = 0;
	private int state = 0;
	private Vector lines = null;
	/**
	 * Holds the two wrapped lines of the current state-2 page.
	 */
	private String[] displayLines = new String[2];
	/**
	 * Position of the full-width colon in the first wrapped line, or -1 if it has none.
	 */
	private int colonIndex = 0;

	public TextPager(Font font) {
		this.font = font;
	}

	/**
	 * width must be at least one '好' wide, otherwise charsPerLine is 0 and the pageCount division
	 * throws ArithmeticException.
	 */
	public final synchronized void start(String text, int x, int y, int width,
			int height, int interval) {
		reset();
		state = 2;
		// With state just set to 2, this is always 1.
		visibleLines = state == 0 ? 0 : 1;
		this.text = text;
		lines = null;
		lines = new Vector();
		UiTools.wrapChars(lines, this.text, width);
		// Fills the first page; if the text wraps to one line, the second slot keeps whatever it
		// held before, but drawStatic never reads it.
		for (int i = 0; i < 2 && firstLine + i < lines.size(); i++) {
			displayLines[i] = (String) lines.elementAt(firstLine + i);
			if (i + firstLine == 0) {
				colonIndex = ((String) lines.elementAt(firstLine + i))
						.indexOf("：");
			}
		}

		this.x = x;
		this.y = y;
		charWidth = font.charWidth('好');
		// For example, a width of 176 with a 16-pixel glyph gives 11 characters per line.
		charsPerLine = width / charWidth;
		lineHeight = font.getHeight() + 2;
		// For example, a height of 40 with a line height of 14 gives 40/14 + 1 = 3 lines.
		maxLines = height / lineHeight + 1;
		textLength = text.length();
		pageCount = textLength / charsPerLine + 1;
		frameInterval = interval;
	}

	public final boolean draw(Graphics g2, int color) {
		switch (state) {
		case 0:
		case 1:
		case 2:
			return drawStatic(g2, color);
		case 100:
			return drawScrolling(g2, color);
		case 200:
			return drawReveal(g2, color);
		default:
			return false;
		}
	}

	/**
	 * In states 0 and 1 it only flags the press, which the draw methods consume on their next
	 * frame; it always returns false.
	 */
	public final synchronized boolean advance() {
		switch (state) {
		case 0:
			advancePending = true;
			break;
		case 1:
			advancePending = true;
			break;
		case 2:
			// Moves on by one two-line page, so firstLine can step past the last line; drawStatic
			// then draws nothing and reports the end.
			if (firstLine < lines.size()) {
				firstLine += 2;
			}
			for (int i = 0; i < 2 && firstLine + i < lines.size(); i++) {
				displayLines[i] = (String) lines.elementAt(firstLine + i);
				if (i + firstLine == 0) {
					colonIndex = ((String) lines.elementAt(firstLine + i))
							.indexOf("：");
				}
			}

			break;
		}
		return false;
	}

	/**
	 * Typewriter mode: earlier visible lines are drawn in full and the last one only up to
	 * revealCount characters; frameInterval must be nonzero.
	 */
	private final synchronized boolean drawReveal(Graphics g2, int color) {
		g2.setFont(font);
		g2.setColor(color);
		int remaining = 0;
		for (int i = 0; i < visibleLines; i++) {
			if ((firstLine + i + 1) * charsPerLine > textLength) {
				pageFinished = true;
				lineLength = textLength - (firstLine + i) * charsPerLine;
			} else {
				lineLength = charsPerLine;
			}

			if (i == visibleLines - 1) {
				UiTools.drawStyledSubstring(g2, text, 0, UiTools.smallFont,
						(firstLine + i) * charsPerLine, revealCount, x, y + i
								* lineHeight);
			} else {
				UiTools.drawStyledSubstring(g2, text, 0, UiTools.smallFont,
						(firstLine + i) * charsPerLine, lineLength, x, y + i
								* lineHeight);
			}
		}

		if (advancePending) {
			advancePending = false;
			// A pending key press completes the current line at once; lineLength now holds the
			// last visible line's length.
			revealCount = lineLength;
		}
		frameCounter++;
		// reset leaves frameCounter at -1, so the first increment makes it 0 and a character
		// appears on the first frame.
		if (frameCounter % frameInterval == 0) {
			revealCount++;
			if (revealCount >= lineLength) {
				if (pageFinished) {
					revealCount = lineLength;
				} else {
					revealCount = 0;
					visibleLines++;
					// Once the box is full, a new line scrolls the view down by one line.
					if (visibleLines >= maxLines) {
						firstLine++;
						visibleLines--;
					}

				}
			}
		}
		if (revealCount == lineLength && pageFinished) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Whole-line mode: lines appear one per frameInterval frames until a drawn line reaches the
	 * end of the text, and that end is the return value.
	 */
	private final synchronized boolean drawScrolling(Graphics g2, int color) {
		g2.setFont(font);
		g2.setColor(color);
		for (int i = 0; i < visibleLines; i++) {
			if ((firstLine + i + 1) * charsPerLine > textLength) {
				pageFinished = true;
				lineLength = textLength - (firstLine + i) * charsPerLine;
			} else {
				lineLength = charsPerLine;
			}

			UiTools.drawStyledSubstring(g2, text, 0, UiTools.smallFont,
					(firstLine + i) * charsPerLine, lineLength, x, y + i
							* lineHeight);
		}

		if (!pageFinished && advancePending) {
			advancePending = false;
			visibleLines++;
			if (visibleLines >= maxLines) {
				firstLine++;
				visibleLines--;
			} else {
				// When this test holds, the line added above is taken back, so the key press
				// changes nothing here.
				if (visibleLines + firstLine < pageCount) {
					visibleLines--;
				}

			}
		} else if (!pageFinished) {
			frameCounter++;
			if (frameCounter % frameInterval == 0) {
				visibleLines++;
				if (visibleLines >= maxLines) {
					firstLine++;
					visibleLines--;
				}

			}
		}
		return pageFinished;
	}

	/**
	 * Returns true when the current page is the last one, i.e. two or fewer lines remain from
	 * firstLine.
	 */
	private final synchronized boolean drawStatic(Graphics g2, int color) {
		g2.setFont(font);
		g2.setColor(color);
		if (lines != null) {
			for (int i = 0; i < 2 && firstLine + i < lines.size(); i++) {

				UiTools.drawColoredText(g2, displayLines[i], x, y + i
						* lineHeight);
				// Redraws the part of the first line before the colon on top of it, using
				// different style arguments.
				if (i + firstLine == 0 && colonIndex != -1) {
					UiTools.drawStyledSubstring(g2, text, -1,
							UiTools.smallFont, 0, colonIndex, x, y + i
									* lineHeight);
				}

			}

			if (firstLine >= lines.size() || lines.size() - firstLine <= 2) {
				return true;
			}
		}
		return false;
	}

	private void reset() {
		// -1 so that the first increment in a draw method yields 0.
		frameCounter = -1;
		text = "";
		lineHeight = 0;
		charWidth = 0;
		pageCount = 0;
		textLength = 0;
		x = 0;
		y = 0;
		maxLines = 0;
		charsPerLine = 0;
		firstLine = 0;
		lineLength = 0;
		visibleLines = 0;
		revealCount = 0;
		pageFinished = false;
		advancePending = false;
		System.gc();
	}
}
