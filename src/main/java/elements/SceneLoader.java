/*
 * Reads a scene resource made of sections, each introduced by a UTF tag, and fills the interface,
 * output, NPC and event tables while delegating dialog scripts to DialogPlayer. The stream must
 * start with a SceneB tag, and sections are read in whatever order they appear until a tag
 * starting with SceneE. The NPC and event tables persist across loads, so clear is expected
 * between scenes; the array fields are replaced whenever their section is read.
 */
package elements;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import dialog.DialogPlayer;
import tools.UiTools;

/** 场景加载器：负责读取场景二进制资源并构建 NPC、事件与界面交互数据。 */
public final class SceneLoader {

    /** 场景接口矩阵，每个接口五个数值。 */
    public int[][] interfaces = null;
    /** 当前输出列表，每项三个数值。 */
    public int[][] outputs = null;
    /** 当前接口来源 ID 数组。 */
    public int[][] interfaceSources = null;
    /** 当前接口目标 ID 数组。 */
    public int[][] interfaceTargets = null;

    /** 当前场景的 NPC 表，按名称登记。 */
    public Hashtable npcs = null;
    /** 当前场景的事件表，按名称登记。 */
    public Hashtable events = null;

    /**
     * Both tables exist from construction, so readNpcs and readEvents can put into them without
     * null checks.
     */
    public SceneLoader() {
        this.npcs = new Hashtable();
        this.events = new Hashtable();
    }

    /** 清空当前场景的临时数据缓冲。 */
    public final void clear() {
        // Without this, NPCs and events from an earlier loadScene would stay next to the new
        // scene's entries.
        this.npcs.clear();
        this.events.clear();
        this.interfaces = null;
        this.outputs = null;
        this.interfaceSources = null;
    }

    /** 解析场景资源包并填充事件表、接口表与脚本数据。 */
    public final void loadScene(String scenePath) throws Exception {
        // A missing resource yields a null stream, so the first readUTF fails with an exception.
        InputStream inputStream = new Object().getClass().getResourceAsStream(scenePath);
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        Object event = null;

        String header = dataInputStream.readUTF();
        if (header.startsWith("SceneB")) {
            // A tag matching none of the prefixes is passed over with nothing else read, and the
            // next UTF read is taken as the following tag.
            while (!(header = dataInputStream.readUTF()).startsWith("SceneE")) {
                if (header.startsWith("IInterfaceB")) {
                    this.readInterfaces(dataInputStream);
                } else if (header.startsWith("OInterfaceB")) {
                    this.readOutputs(dataInputStream);
                } else if (header.startsWith("NPCB")) {
                    this.readNpcs(dataInputStream);
                } else if (header.startsWith("DialogB")) {
                    DialogPlayer.loadScripts(dataInputStream);
                } else if (header.startsWith("EventB")) {
                    this.readEvents(dataInputStream);
                }
            }

            dataInputStream.close();
            System.gc();
        } else {
            throw new IllegalStateException("scene file error");
        }
    }

    /** 解析场景接口段：每个接口读取三个数值及上下游接口列表。 */
    private void readInterfaces(DataInputStream dataInputStream) throws Exception {
        byte interfaceCount = dataInputStream.readByte();
        // Only slots 0 to 2 are read; slots 3 and 4 stay 0 from array creation.
        this.interfaces = new int[interfaceCount][5];
        this.interfaceSources = new int[interfaceCount][];
        this.interfaceTargets = new int[interfaceCount][];
        for (int i = 0; i < this.interfaces.length; i++) {
            this.interfaces[i][0] = dataInputStream.readByte();
            this.interfaces[i][1] = dataInputStream.readByte();
            this.interfaces[i][2] = dataInputStream.readByte();
            byte header;
            // A zero count gives an empty array rather than null, so every interface's source and
            // target lists can be iterated directly.
            if ((header = dataInputStream.readByte()) == 0) {                        // SourcesCount
                this.interfaceSources[i] = new int[0];
            } else {                                                                        // SourcesID
                this.interfaceSources[i] = new int[header];
                for (int j = 0; j < this.interfaceSources[i].length; j++) {
                    this.interfaceSources[i][j] = dataInputStream.readByte();
                }
            }
            if ((header = dataInputStream.readByte()) == 0) {                        // TargetsCount
                this.interfaceTargets[i] = new int[0];
            } else {                                                                        // TargetsID
                this.interfaceTargets[i] = new int[header];
                for (int j = 0; j < this.interfaceTargets[i].length; j++) {
                    this.interfaceTargets[i][j] = dataInputStream.readByte();
                }
            }
        }
    }

    /** 解析输出段：每项读取三个数值，第二项减一存放。 */
    private void readOutputs(DataInputStream dataInputStream) throws Exception {
        byte outputCount = dataInputStream.readByte();
        this.outputs = new int[outputCount][3];
        for (int i = 0; i < this.outputs.length; i++) {
            this.outputs[i][0] = dataInputStream.readByte();
            // The middle value is stored one lower than in the stream; a byte of 3 is kept as 2.
            this.outputs[i][1] = dataInputStream.readByte() - 1;
            this.outputs[i][2] = dataInputStream.readByte();
        }
    }

    /** 解析 NPC 段：读取图像资源（同名资源复用已加载图像）与 NPC 属性。 */
    private void readNpcs(DataInputStream dataInputStream) throws Exception {
        byte npcCount;
        // Each entry is a trimmed key, an image name, two origin bytes, and then the fields that
        // Npc.readFrom reads.
        String[] npcSources = new String[npcCount = dataInputStream.readByte()];
        String[] npcKeys = new String[npcCount];

        for (int i = 0; i < npcCount; i++) {
            npcKeys[i] = dataInputStream.readUTF().trim();
            npcSources[i] = dataInputStream.readUTF();

            Npc npc = null;
            if (i != 0) {
                // Earlier entries are searched backwards for the same image name, and a match
                // shares that NPC's Image object instead of loading it again. For names a.png,
                // b.png, a.png, only two images are loaded.
                for (int j = i - 1; j >= 0; j--) {
                    if (npcSources[j].equals(npcSources[i])) {
                        Npc reuse = (Npc) npcs.get(npcKeys[j]);
                        // In every branch exactly two bytes are read, origin X then Y, in argument
                        // order. They are passed unscaled, whereas readFrom multiplies its own
                        // position bytes by 16.
                        npc = new Npc(reuse.image, dataInputStream.readByte(), dataInputStream.readByte());
                        break;
                    }
                    if (j == 0) {
                        // The name Null creates an NPC with no image; other names are loaded from
                        // the /game/ resource folder.
                        npc = !npcSources[i].equals("Null")
                              ? new Npc(UiTools.loadImage("/game/" + npcSources[i]), dataInputStream.readByte(), dataInputStream.readByte())
                              : new Npc(null, dataInputStream.readByte(), dataInputStream.readByte());
                    }
                }
            } else {
                npc = !npcSources[i].equals("Null")
                      ? new Npc(UiTools.loadImage("/game/" + npcSources[i]), dataInputStream.readByte(), dataInputStream.readByte())
                      : new Npc(null, dataInputStream.readByte(), dataInputStream.readByte());
            }

            // readFrom continues on the same stream, so the two origin bytes must be consumed
            // before it.
            npc.readFrom(dataInputStream);
            npcs.put(npcKeys[i], npc);
        }
    }

    /** 解析事件段：构建 {@link SaveEntry} 并按名称登记。 */
    private void readEvents(DataInputStream dataInputStream) throws Exception {
        byte eventCount = dataInputStream.readByte();
        for (int i = 0; i < eventCount; i++) {
            // Each event is a key followed by data that SaveEntry.readHeader consumes; a repeated
            // key replaces the earlier entry.
            String eventKey = dataInputStream.readUTF();
            SaveEntry saveEntry = new SaveEntry();
            saveEntry.readHeader(dataInputStream);
            events.put(eventKey, saveEntry);
        }
    }
}
