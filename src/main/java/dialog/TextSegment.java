/*
 * Holds one span of text with its start offset and its pixel size.
 */
package dialog;

final class TextSegment {

	public int startOffset = 0;
	public String text = null;
	public int width = 0;
	public int height = 0;

	public TextSegment() {
	}
}
