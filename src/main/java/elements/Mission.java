package elements;

import java.io.DataInputStream;

public final class Mission {

    public int kind = 0;
    public String[][] keys = null;
    public int[][] values = null;
    public int[][] triggers = null;
    public int[][] events = null;
    public String label = "";

    public final void read(DataInputStream paramDataInputStream)
            throws Exception {
        this.kind = paramDataInputStream.readByte();
        this.keys = new String[4][];
        this.values = new int[4][];
          int i = 0;
        i = 0;
        for (i = 0; i < 3; i++) {
            if (i == 2) {
                  String[] arrayOfString = null;
                  int[] arrayOfInt = null;
                  int k = 0;
                k = paramDataInputStream.readByte();
                arrayOfString = new String[k];
                arrayOfInt = new int[k];
                for (int m = 0; m < k; m++) {
                    arrayOfString[m] = Integer.toString(paramDataInputStream.readByte());
                    arrayOfInt[m] = paramDataInputStream.readByte();
                }
                this.keys[2] = arrayOfString;
                this.values[2] = arrayOfInt;
            }
        }
  
          int j = paramDataInputStream.readByte();
        this.triggers = new int[j][2];
        for (i = 0; i < j; i++) {
            this.triggers[i][0] = paramDataInputStream.readByte();
            this.triggers[i][1] = paramDataInputStream.readShort();
        }
  
          int k = paramDataInputStream.readByte();
        this.events = new int[k][2];
        for (i = 0; i < k; i++) {
            this.events[i][0] = paramDataInputStream.readByte();
            this.events[i][1] = paramDataInputStream.readShort();
        }

        this.label = paramDataInputStream.readUTF();
    }
}
