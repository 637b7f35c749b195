/*
 * Covers the main menu from a fresh start: the splash after the logo and loading screens, cursor
 * movement over six entries, the text, settings, continue and exit entries, and hiding and showing
 * the MIDlet. Tests run in name order because one game is shared by the whole JVM. Each test
 * reaches its starting point through select, which leaves the splash (screenState 8) or backs out
 * of any other sub-screen, then moves down to the wanted entry. screenState 6 is the start menu,
 * and subState 2 means an entry's reveal has finished.
 */
package ys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, the main menu and its entries, pause and resume, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    private Phone phone;

    @Before
    public void startGame() throws Exception {
        // Phone.start returns the same running game every time, so screen state carries over from
        // one test to the next.
        phone = Phone.start();
    }

    private Object menu() throws Exception {
        phone.waitForScreen("MenuScreen");
        return phone.screen();
    }

    private int menuInt(String name) throws Exception {
        return (Integer) Phone.of(menu(), name);
    }

    /** From the splash (or any entry) to the start menu with its cursor on an entry. */
    private void select(int entry) throws Exception {
        // The splash takes any key; any other sub-screen is left with one right soft key press.
        if (menuInt("screenState") == 8) {
            phone.key(Phone.FIRE);
        } else if (menuInt("screenState") != 6) {
            phone.key(Phone.RIGHT_SOFT);
        }
        phone.waitFor(() -> menuInt("screenState") == 6 && menuInt("subState") == 2, 5000);
        // Moves downward only; because the list wraps from the last entry to the first, every
        // entry is still reached.
        while (menuInt("selectedIndex") != entry) {
            phone.key(Phone.DOWN);
            // A move sets subState to 3 while the entry is revealed, so each press waits for 2
            // again.
            phone.waitFor(() -> menuInt("subState") == 2, 5000);
        }
    }

    private void openEntry(int entry) throws Exception {
        select(entry);
        phone.key(Phone.FIRE);
    }

    @Test
    public void a_startsWithLogoLoadingThenSplash() throws Exception {
        phone.waitForScreen("MenuScreen");
        assertEquals("the splash waits for a key", 8, menuInt("screenState"));
        Object loading = Phone.of(Phone.of(phone.midlet, "screen"), "defaultScreen");
        assertTrue("the loading screen wrapped a tip", ((java.util.Vector) Phone.of(loading, "tipLines")).size() > 0);
        phone.key(Phone.FIRE);
        // Phone.key sleeps 200 ms after releasing, so the state change is already in place when
        // the assert reads it.
        assertEquals("any key opens the start menu", 6, menuInt("screenState"));
    }

    @Test
    public void b_upAndDownMoveThroughSixEntries() throws Exception {
        select(5);
        // From entry 5, down wraps to 0 and restarts the reveal.
        phone.key(Phone.DOWN);
        assertEquals("the entry is revealed anew", 3, menuInt("subState"));
        assertEquals("down wraps to the first entry", 0, menuInt("selectedIndex"));
        phone.waitFor(() -> menuInt("subState") == 2, 5000);
        phone.key(Phone.UP);
        assertEquals("up wraps to the last entry", 5, menuInt("selectedIndex"));
        phone.waitFor(() -> menuInt("subState") == 2, 5000);
    }

    @Test
    public void c_textEntriesPageAndGoBack() throws Exception {
        openEntry(2);
        assertEquals(3, menuInt("screenState"));
        int pages = menuInt("pageCount");
        phone.key(Phone.FIRE);
        // 1 % pages gives 1 when there are several pages and 0 when there is one, so the check
        // holds either way.
        assertEquals("fire turns the page", 1 % pages, menuInt("pageIndex"));
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(6, menuInt("screenState"));
        openEntry(4);
        assertEquals(7, menuInt("screenState"));
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(6, menuInt("screenState"));
    }

    @Test
    public void d_settingsSwitchMusic() throws Exception {
        openEntry(3);
        assertEquals(2, menuInt("screenState"));
        // Toggling twice puts musicOn back where it was, leaving the setting unchanged for later
        // tests.
        boolean before = (Boolean) phone.get("control.GameConfig", "musicOn");
        phone.key(Phone.FIRE);
        assertEquals(!before, phone.get("control.GameConfig", "musicOn"));
        phone.key(Phone.FIRE);
        assertEquals(before, phone.get("control.GameConfig", "musicOn"));
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(6, menuInt("screenState"));
    }

    @Test
    public void e_continueWithoutSaveShowsEmptySlots() throws Exception {
        openEntry(1);
        assertEquals(5, menuInt("screenState"));
        int[][] slots = (int[][]) Phone.of(menu(), "saveSlots");
        // -1 in a slot's first value marks it as empty; with no save, fire falls back to the start
        // menu.
        assertEquals(-1, slots[0][0]);
        assertEquals(-1, slots[1][0]);
        phone.key(Phone.FIRE);
        assertEquals("no save: back to the menu", 6, menuInt("screenState"));
    }

    @Test
    public void f_hideAndShowKeepTheScreen() throws Exception {
        Object screen = menu();
        Object canvas = Phone.of(phone.midlet, "screen");
        org.microemu.MIDletAccess host = org.microemu.MIDletBridge.getMIDletAccess(phone.midlet);
        // pauseApp clears the canvas's isShow flag; after startApp and a 300 ms pause, the same
        // screen object must be current and ticking again.
        host.pauseApp();
        assertFalse("hidden, the game stands still", (Boolean) Phone.of(canvas, "isShow"));
        host.startApp();
        Thread.sleep(300);
        assertSame(screen, phone.screen());
        assertTrue("shown, the game runs again", (Boolean) Phone.of(canvas, "isShow"));
        int tick = menuInt("tick");
        // A rising menu tick proves that the game loop resumed, not only that the flag was set.
        phone.waitFor(() -> menuInt("tick") > tick, 2000);
    }

    @Test
    public void g_exitEndsTheMidlet() throws Exception {
        // Runs last by name because it stops the canvas loop, ending the shared game for this JVM.
        openEntry(5);
        phone.waitFor(() -> !(Boolean) Phone.of(Phone.of(phone.midlet, "screen"), "running"), 5000);
        assertFalse((Boolean) Phone.of(Phone.of(phone.midlet, "screen"), "running"));
    }
}
