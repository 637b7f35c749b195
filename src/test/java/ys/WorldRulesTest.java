/*
 * Checks the shipped map, scene, mission and script files against one another, and checks
 * GameData's item, money and level rules, on one phone started once for the class. The map test
 * works through a queue of state and entrance pairs, starting from the two new-game starts. It
 * loads each state's map and scene, checks an entrance index on every visit and the rest only on
 * the first, then queues every exit and every map-change command found in that state's scripts.
 * The GameData test calls reset before its checks and again at the end, because the data is static
 * and shared with every later test on the phone.
 */
package ys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the maps rest on: the loaders on the shipped files, the data rules, missions, items and scripts. */
public class WorldRulesTest {
    private static Phone phone;

    @BeforeClass
    public static void startGame() throws Exception {
        phone = Phone.start();
        // A fresh ItemCatalog is put into GameModel's static itemCatalog before any test runs.
        phone.set("ui.game.GameModel", "itemCatalog", phone.type("elements.ItemCatalog").getConstructor().newInstance());
    }

    private Object create(String type) throws Exception {
        return phone.type(type).getConstructor().newInstance();
    }

    /**
     * Turns an id list held as strings into ints; any entry that is not a number throws and fails
     * the test.
     */
    private static int[] ints(Object ids) {
        String[] s = (String[]) ids;
        int[] out = new int[s.length];
        for (int i = 0; i < s.length; i++) {
            out[i] = Integer.parseInt(s[i]);
        }
        return out;
    }

    /** Loads every state reachable from the two new-game starts through exits and script map changes. */
    @Test
    public void everyReachableMapKeepsTheDataRules() throws Exception {
        Object missionLoader = create("elements.MissionLoader");
        phone.call(missionLoader, "load", "/script/mission.bin");
        Hashtable missions = (Hashtable) Phone.of(missionLoader, "missions");
        int count = (Integer) Phone.of(missionLoader, "missionCount");
        // Mission ids must run from 1 to missionCount with none missing, and the gate, source,
        // talk and spawn ids below are looked up in this table.
        for (int i = 1; i <= count; i++) {
            assertNotNull("mission keys run 1..count", missions.get(Integer.toString(i)));
        }
        Hashtable scripts = (Hashtable) phone.get("dialog.DialogPlayer", "scripts");
        // Each entry is {state, entrance index}: state 31 with entrance 1 and state 47 with
        // entrance 0 are the two starts.
        Deque<int[]> todo = new ArrayDeque<>();
        todo.add(new int[] {31, 1});
        todo.add(new int[] {47, 0});
        Set<Integer> seen = new HashSet<>();
        while (!todo.isEmpty()) {
            int[] entry = todo.poll();
            int state = entry[0];
            String where = "state " + state;
            Object map = phone.type("elements.ScrollMap").getConstructor(int.class, int.class).newInstance(17, 19);
            phone.call(map, "load", "/script/map" + state + ".bin");
            // Cleared before each scene load, so the script table holds only what this state's
            // scene loads, and the checks below see that state's scripts alone.
            scripts.clear();
            Object scene = create("elements.SceneLoader");
            phone.call(scene, "loadScene", "/script/scene" + state + ".bin");
            int[][] interfaces = (int[][]) Phone.of(scene, "interfaces");
            // Checked on every visit, even to a state already seen, because each exit or map
            // change can name a different entrance.
            assertTrue(where + ": interface " + entry[1], entry[1] < interfaces.length);
            // The remaining checks run only on a state's first visit; this also ends the loop once
            // no new states turn up.
            if (!seen.add(state)) {
                continue;
            }
            short[][] trigger = (short[][]) Phone.of(map, "triggerMap");
            int[][] outputs = (int[][]) Phone.of(scene, "outputs");
            Hashtable npcs = (Hashtable) Phone.of(scene, "npcs");
            // NPC keys must run 51, 52 and on to 50 plus the NPC count, with no gap.
            for (int i = 0; i < npcs.size(); i++) {
                assertNotNull(where + ": NPC keys run from 51", npcs.get(Integer.toString(51 + i)));
            }
            for (short[] row : trigger) {
                for (short v : row) {
                    // Trigger values 11 to 50 are exits and index outputs at the value minus 11
                    // (13 is outputs[2]); values 51 to 100 must name an NPC.
                    assertTrue(where + ": exit " + v, v < 11 || v > 50 || v - 11 < outputs.length);
                    assertTrue(where + ": talk cell " + v, v < 51 || v > 100 || npcs.get(Short.toString(v)) != null);
                }
            }
            Set<String> used = new HashSet<>();
            int[][] sources = (int[][]) Phone.of(scene, "interfaceSources");
            int[][] targets = (int[][]) Phone.of(scene, "interfaceTargets");
            for (int i = 0; i < interfaces.length; i++) {
                // An entrance's cell is read as trigger[y + 1][x + 1], and both it and the cell
                // below must be 0.
                assertEquals(where + ": interface cells are free", 0, trigger[interfaces[i][1] + 1][interfaces[i][0] + 1]);
                assertEquals(where, 0, trigger[interfaces[i][1] + 2][interfaces[i][0] + 1]);
                assertTrue(where + ": facing", interfaces[i][2] >= 0 && interfaces[i][2] < 4);
                // Each source mission needs a target at the same position, and every target id
                // must be a script.
                assertTrue(where + ": a target per source", targets[i].length >= sources[i].length);
                for (int id : sources[i]) {
                    assertNotNull(where + ": mission " + id, missions.get(Integer.toString(id)));
                }
                for (int id : targets[i]) {
                    used.add(Integer.toString(id));
                }
            }
            // Output rows are {state, entrance, gate}; a gate of 0 means none, and any other gate
            // must be a mission. Every output is queued, even to a state already seen.
            for (int[] out : outputs) {
                assertTrue(where + ": gate", out[2] == 0 || missions.get(Integer.toString(out[2])) != null);
                todo.add(new int[] {out[0], out[1]});
            }
            for (Object o : npcs.values()) {
                int kind = (Integer) Phone.of(o, "kind");
                int frames = (Integer) Phone.of(o, "frameCount");
                int range = (Integer) Phone.of(o, "range");
                // Kinds from 105 up need at least 16 frames; an NPC with a positive range and a
                // kind below 100 needs at least 12.
                assertTrue(where + ": enemy frames", kind < 105 || frames >= 16);
                assertTrue(where + ": walking frames", range <= 0 || kind >= 100 || frames >= 12);
                String id = (String) Phone.of(o, "id");
                assertTrue(where + ": mission " + id, id.equals("0") || missions.get(id) != null);
                // The lists are compared only by length, and ints also makes sure each entry is a
                // number.
                assertTrue(where + ": lists 2 and 4 cover list 6", ints(Phone.of(o, "moveIds")).length >= ints(Phone.of(o, "spawnIds")).length
                        && ints(Phone.of(o, "deathIds")).length >= ints(Phone.of(o, "spawnIds")).length);
                assertTrue(where + ": list 3 covers list 5", ints(Phone.of(o, "attackIds")).length >= ints(Phone.of(o, "talkIds")).length);
                // Ids in the hit, move, attack and death lists must be scripts, while talk and
                // spawn ids must be missions.
                for (String list : new String[] {"hitIds", "moveIds", "attackIds", "deathIds"}) {
                    for (String s : (String[]) Phone.of(o, list)) {
                        used.add(s);
                    }
                }
                for (String list : new String[] {"talkIds", "spawnIds"}) {
                    for (String s : (String[]) Phone.of(o, list)) {
                        assertNotNull(where + ": mission " + s, missions.get(s));
                    }
                }
                // NPCs of kinds 100 to 104 and 112 also need script 1.
                if (kind >= 100 && kind <= 104 || kind == 112) {
                    used.add("1");
                }
            }
            for (String id : used) {
                assertNotNull(where + ": script " + id, scripts.get(id));
            }
            for (Object lines : scripts.values()) {
                Vector v = (Vector) lines;
                for (int i = 0; i < v.size(); i++) {
                    String line = (String) v.elementAt(i);
                    int type = Integer.parseInt(line.substring(0, line.indexOf('#')));
                    // The type is the number before '#': it must be at least -1, and a -1 line may
                    // not be the last.
                    assertTrue(where + ": " + line, type >= -1 && (type != -1 || i < v.size() - 1));
                    int at = line.indexOf("13(");
                    // A 13( command counts in a type 0 or -1 line, either first after '#' or
                    // chained after '<>'; its first two arguments are queued, so 0#13(47,2) queues
                    // {47, 2}.
                    if (type <= 0 && (line.indexOf('#') + 1 == at || line.indexOf(">13(") >= 0)) {
                        String args = line.substring(line.indexOf('(', at) + 1, line.indexOf(')', at));
                        todo.add(new int[] {Integer.parseInt(args.split(",")[0]), Integer.parseInt(args.split(",")[1])});
                    }
                }
            }
        }
        // Both starts must have been visited.
        assertTrue(seen.contains(31) && seen.contains(47));
    }

    @Test
    public void itemsExperienceAndMoneyFollowGameDataRules() throws Exception {
        // Starts from reset, since other tests may have changed the static data.
        phone.call("elements.GameData", "reset");
        // Each of these items is given, held, and gone again after one is taken.
        for (int id : new int[] {2, 20, 31, 32, 35, 50, 65}) {
            assertFalse((Boolean) phone.call("elements.GameData", "hasItem", id));
            phone.call("elements.GameData", "applyItemEffect", id, 1);
            assertTrue("item " + id, (Boolean) phone.call("elements.GameData", "hasItem", id));
            assertTrue((Boolean) phone.call("elements.GameData", "consumeItem", id, 1));
            assertFalse((Boolean) phone.call("elements.GameData", "hasItem", id));
        }
        phone.call("elements.GameData", "applyItemEffect", 5, 2);
        // A healing item stays while some are left, and asking for more than are held fails.
        assertTrue("a healing item is kept while some are left", (Boolean) phone.call("elements.GameData", "consumeItem", 5, 1));
        assertTrue((Boolean) phone.call("elements.GameData", "hasItem", 5));
        assertFalse("more than are held cannot be taken", (Boolean) phone.call("elements.GameData", "consumeItem", 5, 2));
        // Taking the last one removes the item and brings gems to 0.
        assertTrue((Boolean) phone.call("elements.GameData", "consumeItem", 5, 1));
        assertFalse((Boolean) phone.call("elements.GameData", "hasItem", 5));
        assertEquals("the last gem is spent", 0, phone.get("elements.GameData", "gems"));

        // Adding item 1 in a huge amount leaves money at the 99999999 cap.
        phone.call("elements.GameData", "applyItemEffect", 1, 99999999);
        assertEquals("money is capped", 99999999, phone.get("elements.GameData", "money"));
        // With 40 and 1 as the other arguments, a second argument of 6 gives 3, 3 gives 60, and 1
        // gives 120.
        assertEquals("a weaker enemy gives less", 3, phone.call("elements.GameData", "scaleByDistance", 40, 6, 1));
        assertEquals(60, phone.call("elements.GameData", "scaleByDistance", 40, 3, 1));
        assertEquals(120, phone.call("elements.GameData", "scaleByDistance", 40, 1, 1));
        // Twelve grants of 100000 experience through item 0 stop at level 10.
        for (int i = 0; i < 12; i++) {
            phone.call("elements.GameData", "applyItemEffect", 0, 100000);
        }
        assertEquals("ten levels at most", 10, phone.get("elements.GameData", "level"));
        // Resets the shared data so that later tests do not start at level 10 with capped money.
        phone.call("elements.GameData", "reset");
        phone.call("elements.GameData", "recalcStats");
    }
}
