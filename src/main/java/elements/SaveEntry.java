/*
 * Reads a save-slot header and keeps only its type byte.
 */
package elements;

import java.io.DataInputStream;

public final class SaveEntry {

	public int type = 0;

	/**
	 * Skips four bytes, then reads the type; a nonzero type also has two UTF strings, which are
	 * read and discarded.
	 */
	public final void readHeader(DataInputStream dis) throws Exception {
		dis.readByte();
		dis.readByte();
		dis.readByte();
		dis.readByte();
		type = dis.readByte();
		if (type != 0) {
			dis.readUTF();
			dis.readUTF();
		}
	}
}
