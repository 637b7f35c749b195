/*
 * Reads a mission resource into a table of Mission records keyed by UTF strings: a "MissionB"
 * header, a count byte, then for each entry a key followed by the Mission body. A repeated key
 * replaces the earlier record.
 */
package elements;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public final class MissionLoader {

    public Hashtable missions = null;
    public int missionCount = 0;
    
    public MissionLoader() {
        this.missions = new Hashtable();
    }
    
    public final void load(String path) throws Exception {
        // A missing resource gives a null stream, which fails on the first read below.
        InputStream inputStream = new Object().getClass().getResourceAsStream(path);
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        String key = dataInputStream.readUTF();

        // Only the header's prefix is checked.
        if (!key.startsWith("MissionB")) {
            throw new IllegalStateException("scene file error");
        }
        this.missionCount = dataInputStream.readByte();
        for (int i = 0; i < this.missionCount; i++) {
            key = dataInputStream.readUTF();
            Mission mission = new Mission();
            mission.read(dataInputStream);
            this.missions.put(key, mission);
        }

        dataInputStream.close();
        dataInputStream = null;
        inputStream = null;
        key = null;
        System.gc();
    }
}
