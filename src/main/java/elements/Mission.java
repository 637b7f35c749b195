/*
 * Decodes one mission record from a binary stream in fixed field order: a kind byte, a counted
 * list of byte pairs, two counted lists of byte-and-short pairs, then a UTF label.
 */
package elements;

import java.io.DataInputStream;

public final class Mission {

    public int kind = 0;
    public String[][] keys = null;
    public int[][] values = null;
    public int[][] triggers = null;
    public int[][] events = null;
    public String label = "";

    public final void read(DataInputStream in) throws Exception {
        this.kind = in.readByte();
        this.keys = new String[4][];
        this.values = new int[4][];
        int i;
        // Only pass 2 reads anything, so only keys[2] and values[2] are filled; slots 0, 1 and 3
        // stay null.
        for (i = 0; i < 3; i++) {
            if (i == 2) {
                int count = in.readByte();
                String[] missionIds = new String[count];
                int[] requiredKinds = new int[count];
                for (int m = 0; m < count; m++) {
                    // Ids are read as bytes and stored as decimal strings, e.g. byte 7 becomes
                    // "7".
                    missionIds[m] = Integer.toString(in.readByte());
                    requiredKinds[m] = in.readByte();
                }
                this.keys[2] = missionIds;
                this.values[2] = requiredKinds;
            }
        }

        // Counts are signed bytes, so a count byte above 127 reads negative and the array creation
        // throws.
        int triggerCount = in.readByte();
        this.triggers = new int[triggerCount][2];
        for (i = 0; i < triggerCount; i++) {
            this.triggers[i][0] = in.readByte();
            this.triggers[i][1] = in.readShort();
        }

        int eventCount = in.readByte();
        this.events = new int[eventCount][2];
        for (i = 0; i < eventCount; i++) {
            this.events[i][0] = in.readByte();
            this.events[i][1] = in.readShort();
        }

        this.label = in.readUTF();
    }
}
