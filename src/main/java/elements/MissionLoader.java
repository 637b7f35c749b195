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
    
    public final void load(String paramString) throws Exception {
          Object localObject = new Object();
        localObject = localObject.getClass().getResourceAsStream(paramString);
          DataInputStream localDataInputStream = new DataInputStream((InputStream) localObject);
          String str = null;
        str = localDataInputStream.readUTF();

        if (!str.startsWith("MissionB")) {
            throw new IllegalStateException("scene file error");
        }
        this.missionCount = localDataInputStream.readByte();
        for (int i = 0; i < this.missionCount; i++) {
            str = localDataInputStream.readUTF();
              Mission localMission = new Mission();
            localMission.read(localDataInputStream);
            this.missions.put(str, localMission);
        }

        localDataInputStream.close();
        localDataInputStream = null;
        localObject = null;
        str = null;
        System.gc();
    }
}
