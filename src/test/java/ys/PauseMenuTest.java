/*
 * Exercises the in-game pause bar, opened with the left soft key on the village map. It covers
 * moving across the six buttons and checking the painted highlight, the upgrade panel, saving to
 * and loading from slots both there and from the main menu, the equipment and item grids, and the
 * system page with music and the way back to the menu. GameModel.state tells which panel is open:
 * 0 while playing, 2 for the bar, and one number per panel, as asserted below. Game data such as
 * money, gems or a stat bonus is often written directly to reach a case.
 */
package ys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pause bar and its six buttons, saving and loading, music. */
public class PauseMenuTest extends VillageStart {
    private int state() throws Exception {
        return (Integer) phone.get("ui.game.GameModel", "state");
    }

    private Object hud() throws Exception {
        return Phone.of(phone.screen(), "hud");
    }

    private Object data(String name) throws Exception {
        return phone.get("elements.GameData", name);
    }

    /** Opens the pause bar and the button at the index. */
    private void open(int button) throws Exception {
        // The bar opens with the cursor on button 0; right presses move it along until it reaches
        // the wanted index, and fire opens that button.
        phone.key(Phone.LEFT_SOFT);
        assertEquals("the pause bar", 2, state());
        while ((Integer) Phone.of(phone.screen(), "menuIndex") != button) {
            phone.key(Phone.RIGHT);
        }
        phone.key(Phone.FIRE);
    }

    /** Checks the painted frame: of the six buttons' 23x11 cells, only the chosen one shows the highlight colour. */
    private void assertHighlighted(int chosen) throws Exception {
        Object canvas = Phone.of(phone.midlet, "screen");
        javax.microedition.lcdui.Image frame = (javax.microedition.lcdui.Image) Phone.of(canvas, "frameBuffer");
        // Each button cell is 23 by 11 pixels, read into one reused buffer.
        int[] rgb = new int[23 * 11];
        for (int i = 0; i < 6; i++) {
            synchronized (canvas) { // between two frames
                // The left edge is width / 2 - 82 + i * 28, or - 81 for buttons 3 and 4; in a
                // 240-wide frame that gives 38 for button 0, 123 for button 3 and 178 for button
                // 5, all 20 pixels above the bottom.
                frame.getRGB(rgb, 0, 23, frame.getWidth() / 2 - (i == 3 || i == 4 ? 81 : 82) + i * 28, frame.getHeight() - 20, 23, 11);
            }
            int lit = 0;
            for (int c : rgb) {
                // The alpha byte is masked off before the comparison with the highlight colour
                // value.
                lit += (c & 0xffffff) == 11731207 ? 1 : 0;
            }
            // A button must contain highlight pixels exactly when it is the chosen one, so a stray
            // highlight fails as surely as a missing one.
            assertEquals("button " + i + " highlighted", i == chosen, lit > 0);
        }
    }

    @Test
    public void pauseBarMovesAndCloses() throws Exception {
        phone.key(Phone.LEFT_SOFT);
        assertEquals(2, state());
        assertHighlighted(0);
        // From button 0, left wraps to 5; two right presses then go 5 to 0 to 1.
        phone.key(Phone.LEFT);
        assertEquals("left wraps to the last button", 5, Phone.of(phone.screen(), "menuIndex"));
        assertHighlighted(5);
        phone.key(Phone.RIGHT);
        phone.key(Phone.RIGHT);
        assertEquals(1, Phone.of(phone.screen(), "menuIndex"));
        assertHighlighted(1);
        phone.snap("pause-bar");
        phone.key(Phone.RIGHT_SOFT);
        assertEquals("back to the game", 0, state());
        // Hiding the MIDlet while the hero walks (state 0) brings up the pause bar on return; the
        // final right soft key closes it so later tests start while walking.
        org.microemu.MIDletAccess host = org.microemu.MIDletBridge.getMIDletAccess(phone.midlet);
        host.pauseApp();
        host.startApp();
        assertEquals("hiding the game while walking pauses it", 2, state());
        phone.key(Phone.RIGHT_SOFT);
    }

    /**
     * State 2 is one the panel leaves by itself; waiting for that after each key keeps the next
     * key from landing while the panel is busy.
     */
    private void upgradeKey(Object panel, int code) throws Exception {
        phone.key(code);
        phone.waitFor(() -> (Integer) Phone.of(panel, "state") != 2, 5000);
    }

    /** Buys the row: select, confirm, and the result's state. */
    private int buy(Object panel, int row) throws Exception {
        while ((Integer) Phone.of(panel, "selectedIndex") != row) {
            upgradeKey(panel, Phone.RIGHT);
        }
        // The first fire picks the row and the second confirms the purchase; the state that
        // follows is the outcome.
        upgradeKey(panel, Phone.FIRE);
        upgradeKey(panel, Phone.FIRE);
        int result = (Integer) Phone.of(panel, "state");
        // Any outcome other than 0 leaves a message that one more fire dismisses; 0 needs no
        // further key.
        if (result != 0) {
            upgradeKey(panel, Phone.FIRE);
        }
        return result;
    }

    @Test
    public void upgradesAreBoughtOrRefused() throws Exception {
        open(0);
        assertEquals(5, state());
        Object panel = Phone.of(hud(), "upgradePanel");
        // Seven right presses bring the cursor back to row 0, which proves that the list has seven
        // rows.
        for (int i = 0; i < 7; i++) {
            upgradeKey(panel, Phone.RIGHT);
        }
        assertEquals("seven rows", 0, Phone.of(panel, "selectedIndex"));
        phone.set("elements.GameData", "money", 10000);
        // Row 0 costs 500 here (10000 to 9500) and gives item 2; buying it again returns 0 and
        // leaves the money untouched.
        assertEquals("an accessory", 3, buy(panel, 0));
        assertTrue((Boolean) phone.call("elements.GameData", "hasItem", 2));
        assertEquals(9500, data("money"));
        assertEquals("owned: refused", 0, buy(panel, 0));
        assertEquals(9500, data("money"));
        // Row 3 gives ten healing items; rows 4, 5 and 6 add 10 attack, 10 defense and 20 maximum
        // health.
        assertEquals(3, buy(panel, 3));
        assertEquals("ten healing items", 10, data("gems"));
        int attack = (Integer) data("attackPower");
        assertEquals(3, buy(panel, 4));
        assertEquals(attack + 10, data("attackPower"));
        int defense = (Integer) data("defense");
        assertEquals(3, buy(panel, 5));
        assertEquals(defense + 10, data("defense"));
        int maxHealth = (Integer) data("maxHealth");
        assertEquals(3, buy(panel, 6));
        assertEquals(maxHealth + 20, data("maxHealth"));
        ((int[]) data("statBonuses"))[0] = 10;
        // With 10 written into the first stat bonus, row 4 answers 5, at its maximum.
        assertEquals("at maximum", 5, buy(panel, 4));
        phone.set("elements.GameData", "gems", 995);
        // With 995 gems the outcome is still 3, but the count stays at 995.
        assertEquals("cannot carry more", 3, buy(panel, 3));
        assertEquals(995, data("gems"));
        phone.set("elements.GameData", "money", 10);
        // Ten money is too little for row 5, which answers 4.
        assertEquals("not enough money", 4, buy(panel, 5));
        phone.snap("upgrades");
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(0, state());
    }

    private void save(int slot) throws Exception {
        open(1);
        assertEquals(6, state());
        // One down press moves the slot cursor from the other slot to the wanted one.
        if ((Integer) Phone.of(hud(), "selected") != slot) {
            phone.key(Phone.DOWN);
        }
        phone.key(Phone.FIRE);
        // State 11 asks for confirmation; the second fire starts the save, and the wait lasts
        // until the hud's saving flag clears.
        assertEquals(11, state());
        phone.key(Phone.FIRE);
        phone.waitFor(() -> !(Boolean) Phone.of(hud(), "saving"), 5000);
        phone.snap("saved");
        phone.key(Phone.FIRE);
        assertEquals(6, state());
        phone.key(Phone.RIGHT_SOFT);
    }

    @Test
    public void savedGamesLoadFromThePauseBarAndTheMainMenu() throws Exception {
        // Eight frames east move the hero off the starting cell, so the loaded position can be
        // told apart from it.
        phone.hold(Phone.RIGHT, 8);
        int[] cell = phone.heroCell();
        phone.set("elements.GameData", "money", 4321);
        // Items 20 and 50, the first equip slot set to 0, bonus 1 set to 2, and the last call with
        // 100 together give the level-2 state that checkLoaded expects back.
        phone.call("elements.GameData", "applyItemEffect", 20, 1);
        phone.call("elements.GameData", "applyItemEffect", 50, 1);
        ((int[]) data("equipSlots"))[0] = 0;
        ((int[]) data("statBonuses"))[1] = 2;
        phone.call("elements.GameData", "applyItemEffect", 0, 100);
        phone.setMission(4, 3);
        save(1);
        int[][] stamps = (int[][]) Phone.of(hud(), "timestamps");
        assertTrue("the slot shows its date", stamps[1][3] >= 2024);
        // The slot list shows the saved level, 2, in slot 1's score.
        assertEquals("and level", 2, ((int[]) Phone.of(hud(), "scores"))[1]);

        // Money and position are changed after saving, so loading has to restore them.
        phone.set("elements.GameData", "money", 1);
        phone.hold(Phone.LEFT, 8);
        open(2);
        assertEquals(7, state());
        // Slot 0 is still empty, so fire leaves the load panel open at state 7; down then picks
        // slot 1.
        phone.key(Phone.FIRE);
        assertEquals("an empty slot does nothing", 7, state());
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        checkLoaded(cell);

        // switchScreen 3 shows the main menu, and the first fire there leaves the splash.
        phone.call(Phone.of(phone.midlet, "screen"), "switchScreen", 3);
        phone.waitForScreen("MenuScreen");
        Object menu = phone.screen();
        phone.key(Phone.FIRE);
        phone.waitFor(() -> (Integer) Phone.of(menu, "subState") == 2, 5000);
        // One down press reaches entry 1, continue, which opens the slot list at state 5.
        phone.key(Phone.DOWN);
        phone.waitFor(() -> (Integer) Phone.of(menu, "subState") == 2, 5000);
        phone.key(Phone.FIRE);
        assertEquals(5, Phone.of(menu, "screenState"));
        assertEquals("the menu lists the slot", 2, ((int[]) Phone.of(menu, "slotScores"))[1]);
        // With saveSlot at 1, one down press and fire pick the empty slot, which returns to the
        // start menu (state 6) rather than loading.
        phone.set("control.GameConfig", "saveSlot", 1);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        assertEquals("an empty slot does nothing", 6, Phone.of(menu, "screenState"));
        // Fire reopens continue with the cursor still on entry 1; one down press then reaches slot
        // 1 and loads it.
        phone.key(Phone.FIRE);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        checkLoaded(cell);
    }

    private void checkLoaded(int[] cell) throws Exception {
        // The load lands on map 31 at the saved cell.
        phone.waitForMap(31);
        assertArrayEquals(cell, phone.heroCell());
        assertEquals(4321, data("money"));
        assertEquals(2, data("level"));
        assertTrue((Boolean) phone.call("elements.GameData", "hasItem", 20));
        assertTrue((Boolean) phone.call("elements.GameData", "hasItem", 50));
        assertEquals(0, ((int[]) data("equipSlots"))[0]);
        assertEquals(2, ((int[]) data("statBonuses"))[1]);
        // Attack is rebuilt on load from the saved level, equipment and bonuses: 10 + 15 + 5 = 30.
        assertEquals("stats recalculated", 10 + 15 + 5, data("attackPower"));
        assertEquals(3, phone.missionKind(4));
    }

    @Test
    public void savingIsRefusedOnBossMaps() throws Exception {
        // Map 15 is a boss arena; the save button then shows a refusal at state 11 instead of a
        // confirmation.
        phone.set("control.GameConfig", "mapId", 15);
        open(1);
        phone.key(Phone.FIRE);
        assertEquals(11, state());
        phone.snap("save-refused");
        phone.key(Phone.FIRE);
        assertEquals("nothing saved", 0, state());
        // Slot 0 keeps its -1 marker, so nothing was written; the map id is restored afterwards
        // for later tests.
        assertEquals(-1, ((int[][]) Phone.of(hud(), "timestamps"))[0][0]);
        phone.set("control.GameConfig", "mapId", 31);
    }

    private void gridKey(Object grid, int code) throws Exception {
        // Each key waits until the grid has run at least two ticks.
        phone.waitFor(() -> (Integer) Phone.of(grid, "tick") >= 2, 2000);
        phone.key(code);
    }

    @Test
    public void equipmentAndItemGrids() throws Exception {
        // Items 21, 24 and 50 give the grids something to equip and show.
        phone.call("elements.GameData", "applyItemEffect", 21, 1);
        phone.call("elements.GameData", "applyItemEffect", 24, 1);
        phone.call("elements.GameData", "applyItemEffect", 50, 1);
        open(3);
        assertEquals(3, state());
        Object grid = Phone.of(hud(), "equipMenu");
        gridKey(grid, Phone.RIGHT);
        assertEquals(1, Phone.of(grid, "cursor"));
        String text = (String) Phone.of(grid, "text");
        assertTrue("the long sword's text", text.contains("长剑"));
        int attack = (Integer) data("attackPower");
        // Equipping cursor 1, whose text names 长剑, fills weapon slot 0 with 1 and adds 15 attack.
        gridKey(grid, Phone.FIRE);
        assertEquals("equipped", 1, ((int[]) data("equipSlots"))[0]);
        assertEquals(attack + 15, data("attackPower"));
        // Down, then left, selects the entry that puts 4 into slot 1 and adds 5 defense.
        gridKey(grid, Phone.DOWN);
        int defense = (Integer) data("defense");
        gridKey(grid, Phone.LEFT);
        gridKey(grid, Phone.FIRE);
        assertEquals(4, ((int[]) data("equipSlots"))[1]);
        assertEquals(defense + 5, data("defense"));
        phone.snap("equipment");
        gridKey(grid, Phone.RIGHT_SOFT);
        assertEquals(0, state());

        open(4);
        assertEquals(4, state());
        Object items = Phone.of(hud(), "itemMenu");
        phone.waitFor(() -> (Integer) Phone.of(items, "tick") >= 2, 2000);
        // After fire, the first item's text contains 起源, which is different from what it showed
        // before being selected.
        gridKey(items, Phone.FIRE);
        phone.snap("items");
        assertTrue("a book shows its other text once selected", ((String) Phone.of(items, "text")).contains("起源"));
        gridKey(items, Phone.RIGHT_SOFT);
        assertEquals(0, state());
    }

    @Test
    public void systemTextMusicAndBackToTheMenu() throws Exception {
        // Keeps the current player so that the one built for the next map can be told apart from
        // it.
        Object music = phone.get("control.GameConfig", "musicPlayer");
        open(5);
        assertEquals(8, state());
        // Fire on the first entry shows the text page (state 10), and fire again returns to the
        // system page (state 8).
        phone.key(Phone.FIRE);
        assertEquals("the text page", 10, state());
        phone.snap("system-text");
        phone.key(Phone.FIRE);
        assertEquals(8, state());
        phone.key(Phone.DOWN);
        boolean on = (Boolean) phone.get("control.GameConfig", "musicOn");
        phone.key(Phone.FIRE);
        assertEquals(!on, phone.get("control.GameConfig", "musicOn"));
        phone.key(Phone.RIGHT_SOFT);
        phone.set("control.GameConfig", "musicOn", true);
        // Music is turned on first so that reaching map 47, twelve frames west, builds a new
        // player.
        phone.hold(Phone.LEFT, 12);
        phone.waitFor(() -> (Integer) phone.get("control.GameConfig", "mapId") == 47 && state() == 0, 20000);
        assertNotSame("the new map has its own music", music, phone.get("control.GameConfig", "musicPlayer"));
        phone.set("control.GameConfig", "musicOn", false);
        // The third entry, two down presses below the first, leaves the game for the main menu.
        open(5);
        phone.key(Phone.DOWN);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        phone.waitForScreen("MenuScreen");
    }
}
