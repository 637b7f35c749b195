/*
 * Plays parts of a new game in the village on the shipped data, driving the game through the Phone
 * helper with key presses, held keys and waits until a condition on game fields turns true. Each
 * test starts from a fresh phone and a new game set up by VillageStart, then reads scene, dialog,
 * shop and GameData fields by name to check the result. Keys go to the title screen and the shop
 * only after waits on their counters, inputCooldown and tick. The private helpers read the current
 * dialog line, the money and item ownership, and runScript and startScript store a script under id
 * 99 and start it on the scene.
 */
package ys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;

/** The prologue, walking, talking, the chest, the shop, combat and dying, on the shipped data. */
public class VillageTest extends VillageStart {
    /**
     * Read again on each call because starting a script puts a new DialogPlayer on the scene.
     */
    private Object dialog() throws Exception {
        return Phone.of(phone.scene(), "dialog");
    }

    /**
     * entries holds the script lines of the open dialog and entryIndex the one being shown.
     */
    private String line() throws Exception {
        Object d = dialog();
        return (String) ((Vector) Phone.of(d, "entries")).elementAt((Integer) Phone.of(d, "entryIndex"));
    }

    private int money() throws Exception {
        return (Integer) phone.get("elements.GameData", "money");
    }

    /**
     * hasItem returns a boxed Boolean, which is unboxed here.
     */
    private boolean owns(int item) throws Exception {
        return (Boolean) phone.call("elements.GameData", "hasItem", item);
    }

    @Test
    public void prologueThenEitherStart() throws Exception {
        // A new game starts on map 31 with the hero at cell 4,6.
        assertEquals("no: the village", 31, phone.get("control.GameConfig", "mapId"));
        assertArrayEquals(new int[] {4, 6}, phone.heroCell());
        // Switching the screen to 2 shows the title screen, whose captions the keys below step
        // through.
        phone.call(Phone.of(phone.midlet, "screen"), "switchScreen", 2);
        phone.waitForScreen("TitleScreen");
        Object title = phone.screen();
        // The title screen is treated as ready once inputCooldown reaches 5, and the same wait
        // comes before each key below.
        Callable<Boolean> ready = () -> (Integer) Phone.of(title, "inputCooldown") >= 5;
        phone.waitFor(ready, 3000);
        phone.key(Phone.FIRE);
        assertEquals("the next key turns the caption", 1, Phone.of(title, "lineIndex"));
        phone.waitFor(ready, 3000);
        phone.key(Phone.RIGHT_SOFT);
        assertEquals("the right soft key skips to the question", 10, Phone.of(title, "stage"));
        phone.waitFor(ready, 3000);
        // The left soft key answers the question and starts on map 47 at cell 7,5, the other
        // start.
        phone.key(Phone.LEFT_SOFT);
        phone.waitForMap(47);
        assertArrayEquals(new int[] {7, 5}, phone.heroCell());
        // Mode 1 is the dialog mode; on the first visit the tutorial dialog opens without any key.
        phone.waitFor(() -> phone.mode() == 1, 3000);
        assertTrue("its first visit opens the tutorial", line().contains("这里是哪里"));
        phone.finishDialog();
        // Finishing the tutorial sets mission 5 to kind 3.
        assertEquals(3, phone.missionKind(5));
    }

    /**
     * Hides JUnit's int-array check so that a failure shows the actual cell.
     */
    private static void assertArrayEquals(int[] expected, int[] actual) {
        org.junit.Assert.assertArrayEquals(java.util.Arrays.toString(actual), expected, actual);
    }

    @Test
    public void walkingScrollsAndIsBlocked() throws Exception {
        Object hero = Phone.of(phone.scene(), "hero");
        // The starting view column, kept to show that the map has scrolled once the hero walks far
        // enough right.
        int viewCol = (Integer) phone.get("elements.ScrollMap", "viewCol");
        // A short hold moves the hero from column 6 to 7, and a sequence index other than 6 shows
        // that a walking sequence was chosen.
        phone.hold(Phone.RIGHT, 6);
        assertEquals(7, phone.heroCell()[0]);
        assertNotEquals("the hero walks", 6, Phone.of(hero, "sequenceIndex"));
        phone.hold(Phone.RIGHT, 16);
        assertTrue("the map scrolls sideways", (Integer) phone.get("elements.ScrollMap", "viewCol") > viewCol);
        // a wall (1) blocks while the hero keeps pushing
        phone.walkUntil(Phone.DOWN, () -> (Integer) phone.get("ui.game.GameScene", "lastMoveResult") == 1
                && (Integer) phone.get("ui.game.GameScene", "heldKey") == Phone.DOWN);
        // Walking down stops once the last move result is 1 while down is still held, so the hero
        // is pushing against a wall below row 9.
        assertEquals("the wall stops the hero above it", 9, phone.heroCell()[1]);
        phone.hold(Phone.UP, 20);
        // A long hold up ends at row 0 and goes no further.
        assertEquals("the map's edge stops the hero", 0, phone.heroCell()[1]);
        // The digit 8 walks down like the arrow, through key normalisation: from row 0 to row 2.
        phone.hold('8', 4);
        assertEquals("2/4/6/8 walk too", 2, phone.heroCell()[1]);
        // A positive passMap value at [7][8] is what the test takes as a roof cell drawn over the
        // hero.
        short[][] roof = (short[][]) Phone.of(Phone.of(phone.scene(), "tileMap"), "passMap");
        assertTrue("a roof row is drawn over the hero", roof[7][8] > 0);
    }

    @Test
    public void talkingShowsTextPortraitsAndConditions() throws Exception {
        // The first line of NPC 51 has type 4, the number before '#', and is shown with a
        // portrait.
        phone.talkTo(51);
        assertTrue(line().startsWith("4#村民"));
        assertNotNull("a portrait", Phone.of(dialog(), "portrait"));
        // One page moves entryIndex from 0 to 1.
        phone.page();
        assertEquals("fire pages on", 1, Phone.of(dialog(), "entryIndex"));
        phone.finishDialog();

        // NPC 52 gives her first line while her conditions are unmet.
        phone.talkTo(52);
        assertTrue("before the condition", line().contains("要是有人"));
        phone.finishDialog();
        // 1000 money, and opening chest 53 (which gives item 2), meet her conditions;
        // theGirlNeedsEveryCondition checks each condition on its own.
        phone.set("elements.GameData", "money", 1000);
        phone.talkTo(53);
        phone.finishDialog();
        phone.talkTo(52);
        assertTrue("after money, the ring and the chest", line().contains("你带来了戒指"));
        phone.finishDialog();
        // That dialog sets mission 1 to kind 2, and after it she gives another line.
        assertEquals("the north road opens", 2, phone.missionKind(1));
        phone.talkTo(52);
        assertTrue(line().contains("已经打开"));
        phone.finishDialog();
    }

    @Test
    public void everyScriptCommandRuns() throws Exception {
        phone.talkTo(56);
        phone.page();
        // flagSet marks a question waiting for an answer; left and then fire choose the answer
        // that lets the script go on, and that clears the flag.
        assertTrue("command 0 asks", (Boolean) Phone.of(dialog(), "flagSet"));
        phone.key(Phone.LEFT);
        phone.key(Phone.FIRE);
        assertFalse((Boolean) Phone.of(dialog(), "flagSet"));
        assertTrue("yes goes on", line().contains("很久以前"));
        phone.page();
        // The script then shakes the screen and sets a caption in nextScene, and actionDone turns
        // true when that step ends.
        phone.waitFor(() -> (Boolean) Phone.of(dialog(), "shaking"), 3000);
        phone.waitFor(() -> "黑暗笼罩了整个大地……".equals(Phone.of(dialog(), "nextScene"))
                && (Boolean) Phone.of(dialog(), "actionDone"), 5000);
        Object elder = phone.npc(56);
        // The elder first moves below y 48 and then back to exactly 48, so the two waits must run
        // in this order.
        phone.waitFor(() -> (Integer) phone.call(elder, "getY") > 48, 8000);
        phone.waitFor(() -> (Integer) phone.call(elder, "getY") == 48, 8000);
        phone.waitFor(() -> line().startsWith("4#村长：去海边"), 5000);
        assertEquals("command 12 placed the elder back with its frame", 2, Phone.of(elder, "sequenceIndex"));
        phone.page();
        // The last page changes to map 47 and brings the model back to state 0, with the hero at
        // 7,9; the 20-second limit covers the change of map.
        phone.waitFor(() -> (Integer) phone.get("control.GameConfig", "mapId") == 47
                && (Integer) phone.get("ui.game.GameModel", "state") == 0, 20000);
        assertArrayEquals(new int[] {7, 9}, phone.heroCell());
    }

    @Test
    public void theChestPaysOnceAndShowsOpen() throws Exception {
        int before = money();
        phone.talkTo(53);
        // Touching the chest opens a message box (mode 2), not a dialog.
        assertEquals("a message box", 2, phone.mode());
        phone.frames(2);
        phone.snap("chest");
        phone.finishDialog();
        // The chest adds 200 money and item 2, and sets mission 3 to kind 7.
        assertEquals(before + 200, money());
        assertTrue(owns(2));
        assertEquals(7, phone.missionKind(3));
        phone.frames(2);
        // Two frames later the chest shows its open frame, sequence 1.
        assertEquals("open", 1, Phone.of(phone.npc(53), "sequenceIndex"));
        // Stepping off and back onto the chest opens no box and pays nothing more.
        phone.hold(Phone.DOWN, 2);
        phone.hold(Phone.UP, 4);
        assertEquals("only once", 0, phone.mode());
        assertEquals(before + 200, money());
    }

    private void shopKey(Object shop, int code) throws Exception {
        // Before each key, waits until the shop's tick reaches 3.
        phone.waitFor(() -> (Integer) Phone.of(shop, "tick") >= 3, 2000);
        phone.key(code);
    }

    @Test
    public void theShopSellsAndRefuses() throws Exception {
        phone.talkTo(54);
        phone.page();
        // Paging on from NPC 54 opens the shop, which is model state 20.
        phone.waitFor(() -> (Integer) phone.get("ui.game.GameModel", "state") == 20, 3000);
        Object shop = Phone.of(Phone.of(phone.screen(), "hud"), "shopPanel");
        shopKey(shop, Phone.RIGHT);
        phone.snap("shop");
        // Right moves the selection from 0 to 1, and that item's info includes its price of 400.
        assertEquals(1, Phone.of(shop, "selected"));
        assertTrue("price and text", ((String) Phone.of(shop, "itemInfo")).contains("400"));
        shopKey(shop, Phone.LEFT);
        // With 150 money, two fires on item 0 buy it: infoType 4, 100 spent leaving 50, and item
        // 20 owned.
        phone.set("elements.GameData", "money", 150);
        shopKey(shop, Phone.FIRE);
        shopKey(shop, Phone.FIRE);
        assertEquals("bought", 4, Phone.of(shop, "infoType"));
        phone.snap("shop-bought");
        assertEquals(50, money());
        assertTrue(owns(20));
        shopKey(shop, Phone.FIRE);
        shopKey(shop, Phone.FIRE);
        shopKey(shop, Phone.FIRE);
        // Trying to buy the same item again ends in infoType 3, already owned.
        assertEquals("already owned", 3, Phone.of(shop, "infoType"));
        // Fire closes the message; the item at selection 1 costs more than the 50 left, so
        // infoType is 2 and item 21 is not given.
        shopKey(shop, Phone.FIRE);
        shopKey(shop, Phone.RIGHT);
        shopKey(shop, Phone.FIRE);
        shopKey(shop, Phone.FIRE);
        assertEquals("not enough money", 2, Phone.of(shop, "infoType"));
        assertFalse(owns(21));
        shopKey(shop, Phone.FIRE);
        // The right soft key leaves the shop and sets the model back to state 0.
        shopKey(shop, Phone.RIGHT_SOFT);
        assertEquals(0, phone.get("ui.game.GameModel", "state"));
        phone.waitFor(() -> phone.mode() == 0, 3000);
    }

    @Test
    public void combatExperienceAndLevels() throws Exception {
        // Both health values are raised so that the hero survives the whole fight.
        phone.set("elements.GameData", "maxHealth", 900000);
        phone.set("elements.GameData", "currentHealth", 900000);
        phone.goSouth();
        Object enemy = phone.npc(58);
        Object stats = Phone.of(enemy, "stats");
        int hp = (Integer) Phone.of(stats, "hp");
        int x = (Integer) phone.call(enemy, "getX");
        int y = (Integer) phone.call(enemy, "getY");
        phone.frames(10);
        // Within ten frames the enemy has moved from its starting position.
        assertTrue("it comes for the hero", x != (Integer) phone.call(enemy, "getX") || y != (Integer) phone.call(enemy, "getY"));
        // approach keeps moving at NPC 58 until its hp drops, which means the hero has hit it.
        phone.approach(58, () -> (Integer) Phone.of(stats, "hp") < hp);
        phone.snap("combat");
        // A hit leaves a damage number at the head of the scene's spriteList.
        assertTrue("a damage number", Phone.of(Phone.of(phone.scene(), "spriteList"), "head") != null);
        int health = (Integer) phone.get("elements.GameData", "currentHealth");
        // Staying close until the hero's health drops shows that the enemy strikes back and starts
        // the healthTrail.
        phone.approach(58, () -> (Integer) phone.get("elements.GameData", "currentHealth") < health);
        assertTrue("the red trail", (Integer) Phone.of(phone.screen(), "healthTrail") >= 0);
        // At 98 experience, the kill that follows makes the enemy glow and reaches level 2, with
        // more money and attack 25.
        phone.set("elements.GameData", "experience", 98);
        int gold = money();
        phone.approach(58, () -> (Boolean) Phone.of(enemy, "glowing"));
        assertTrue("money", money() > gold);
        phone.snap("level-up");
        assertEquals("experience levels up", 2, phone.get("elements.GameData", "level"));
        assertEquals("stats rise", 25, phone.get("elements.GameData", "attackPower"));
    }

    @Test
    public void theLastEnemyRunsItsScript() throws Exception {
        phone.goSouth();
        Object boss = phone.npc(60);
        // With hp 1 a single hit kills the boss, and its death opens a dialog.
        Phone.put(Phone.of(boss, "stats"), "hp", 1);
        phone.set("elements.GameData", "currentHealth", 900000);
        phone.approach(60, () -> phone.mode() == 1);
        assertTrue(line().contains("魔物首领"));
        phone.finishDialog();
        // The dialog's script adds 100 experience, enough for level 2.
        assertEquals("its script gave 100 experience", 2, phone.get("elements.GameData", "level"));
    }

    @Test
    public void healingItemAndRest() throws Exception {
        // Two of item 5 are given; key '1' uses one of them, restoring full health and leaving 1
        // in gems.
        phone.call("elements.GameData", "applyItemEffect", 5, 2);
        phone.set("elements.GameData", "currentHealth", 10);
        phone.key('1');
        assertEquals(phone.get("elements.GameData", "maxHealth"), phone.get("elements.GameData", "currentHealth"));
        assertEquals(1, phone.get("elements.GameData", "gems"));
        phone.set("elements.GameData", "currentHealth", 10);
        // With no item used, health climbs from 10 by itself within the 15-second limit.
        phone.waitFor(() -> (Integer) phone.get("elements.GameData", "currentHealth") > 10, 15000);
    }

    @Test
    public void dyingShowsGameOverThenTheMenu() throws Exception {
        phone.set("elements.GameData", "currentHealth", 0);
        // Zero health puts the scene in mode 5; after fadeTicks passes 8, fire leads to the menu
        // screen.
        phone.waitFor(() -> phone.mode() == 5, 2000);
        phone.waitFor(() -> (Integer) Phone.of(phone.scene(), "fadeTicks") > 8, 5000);
        phone.snap("game-over");
        phone.key(Phone.FIRE);
        phone.waitForScreen("MenuScreen");
    }

    @Test
    public void theGirlNeedsEveryCondition() throws Exception {
        // Each try below leaves one condition unmet: first the chest still closed, then 999 money,
        // then no item 2.
        phone.set("elements.GameData", "money", 1000);
        phone.call("elements.GameData", "applyItemEffect", 2, 1);
        phone.talkTo(52);
        assertTrue("the chest is still closed", line().contains("要是有人"));
        phone.finishDialog();
        // Setting mission 3 to kind 7 marks the chest as open without touching it.
        phone.setMission(3, 7);
        phone.set("elements.GameData", "money", 999);
        phone.talkTo(52);
        assertTrue("not enough money", line().contains("要是有人"));
        phone.finishDialog();
        phone.call("elements.GameData", "consumeItem", 2, 1);
        phone.set("elements.GameData", "money", 1000);
        phone.talkTo(52);
        assertTrue("no ring", line().contains("要是有人"));
        phone.finishDialog();
        // Mission 2 stays at kind 1 while any condition is unmet.
        assertEquals(1, phone.missionKind(2));
        // with no lines for the unmet condition and no hints, touching her only turns her back
        Object girl = phone.npc(52);
        // With both lists empty, touching the girl has no script to run.
        Phone.put(girl, "moveIds", new String[0]);
        Phone.put(girl, "hitIds", new String[0]);
        Object panel = Phone.of(phone.scene(), "eventPanel");
        // -1 is a marker; talkTo stops once the panel writes another value into returnState.
        Phone.put(panel, "returnState", -1);
        phone.talkTo(52, () -> (Integer) Phone.of(panel, "returnState") != -1);
        phone.frames(3);
        // The touch ends with no dialog and no event data left on the panel.
        assertEquals("no dialog", 0, phone.mode());
        assertEquals(null, Phone.of(panel, "eventData"));
    }

    /** Runs script lines the way the map starts a script: a new DialogPlayer on the scene. */
    private void runScript(String... lines) throws Exception {
        startScript(lines);
        phone.finishDialog();
    }

    /**
     * The lines go into DialogPlayer's static scripts table under id 99, replacing any earlier
     * script 99.
     */
    private void startScript(String... lines) throws Exception {
        Vector script = new Vector();
        for (String l : lines) {
            script.addElement(l);
        }
        ((java.util.Hashtable) phone.get("dialog.DialogPlayer", "scripts")).put("99", script);
        Object scene = phone.scene();
        // Done while holding the screen's lock, so that code synchronised on the screen sees the
        // new player, dialogOpen and sceneMode set together.
        synchronized (Phone.of(phone.midlet, "screen")) {
            Object player = phone.type("dialog.DialogPlayer").getConstructors()[0].newInstance(scene, null, 2, 1, 10);
            Phone.put(scene, "dialog", player);
            phone.call(player, "startDialog", "99", 0, 0, 60, 28, 33);
            Phone.put(scene, "dialogOpen", true);
            // sceneMode 1 is the dialog mode that finishDialog and page work in.
            phone.set("ui.game.GameScene", "sceneMode", 1);
        }
    }

    @Test
    public void scriptCommandsTakeAndGive() throws Exception {
        phone.set("elements.GameData", "money", 400);
        // From 400, 3(1,300) takes 300 money, leaving 100, and 2(4,9) sets mission 4 to kind 9,
        // both on one type -1 line.
        runScript("1#x", "-1#3(1,300)<>2(4,9)", "1#y");
        assertEquals("type -1 runs its commands and goes on", 100, money());
        assertEquals("commands chain with <>", 9, phone.missionKind(4));
        int attack = (Integer) phone.get("elements.GameData", "attackPower");
        int maxHealth = (Integer) phone.get("elements.GameData", "maxHealth");
        // Command 9 gives: 9(6,0) adds 10 attack, 9(8,0) adds 20 maximum health, 9(1,50) takes
        // money from 100 to 150, and 9(20,1) gives item 20.
        runScript("1#x", "0#9(6,0)", "0#9(8,0)", "0#9(1,50)", "0#9(20,1)");
        assertEquals(attack + 10, phone.get("elements.GameData", "attackPower"));
        assertEquals(maxHealth + 20, phone.get("elements.GameData", "maxHealth"));
        assertEquals(150, money());
        assertTrue(owns(20));
        // Command 3 takes item 20 back.
        runScript("1#x", "0#3(20,1)");
        assertFalse("items are taken", owns(20));
    }

    @Test
    public void commandLinesChainEndAndStandForTheHero() throws Exception {
        // Commands 7, 10 and 11 must each use only their own arguments, or 2(4,7) after them would
        // not set mission 4 to 7; the type 0 line then sets mission 1 to 5.
        runScript("1#x", "-1#7(56,0,4,1)<>10(56,3)<>11(56,1,1)<>2(4,7)", "0#10(56,2)<>2(1,5)", "1#y");
        assertEquals("animate, set-frame and walk leave the next command its own arguments", 7, phone.missionKind(4));
        assertEquals(5, phone.missionKind(1));
        // No actor 0 is in the scene, so commands 10 and 12 act on the hero: 12(0,5,8,18) puts it
        // at cell 5,8 with sequence 18.
        runScript("1#x", "-1#10(0,12)<>12(0,5,8,18)<>2(5,8)", "1#y");
        assertEquals("the hero stands for an actor missing from the scene", 8, phone.missionKind(5));
        assertArrayEquals(new int[] {5, 8}, phone.heroCell());
        assertEquals(18, Phone.of(Phone.of(phone.scene(), "hero"), "sequenceIndex"));
        // A type -1 line as the last line runs its command on the page and closes the dialog, so
        // the mode returns to 0 and mission 4 becomes 5.
        startScript("1#x", "-1#2(4,5)");
        phone.page();
        assertEquals("a closing command line ends the dialog", 0, phone.mode());
        assertEquals(5, phone.missionKind(4));
    }
}
