/*
 * Drives the five boss arenas through the shared test phone. It covers the gated walk north from
 * the village map 31, each boss fight, and the ending screen. enter changes maps by writing the
 * config fields and restarting the stage while it holds the canvas lock. fight raises the hero's
 * health so the boss's hits can be observed without dying, checks that touching hurts the boss,
 * then sets its hp to 1 and expects the defeat dialog. Gates are opened by writing a mission's
 * kind directly, not by playing through to it.
 */
package ys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The gated road through the five boss arenas, the bosses, and the ending. */
public class BossTest extends VillageStart {
    /**
     * The current map id, which these tests use as the hero's place on the road.
     */
    private int state() throws Exception {
        return (Integer) phone.get("control.GameConfig", "mapId");
    }

    /** Changes map the way an exit or script command 13 does. */
    private void enter(int map, int index) throws Exception {
        // As in assertHighlighted, holding the canvas monitor keeps the writes between two frames,
        // so no frame sees the new map id paired with the old stage.
        synchronized (Phone.of(phone.midlet, "screen")) {
            phone.set("control.GameConfig", "mapId", map);
            phone.set("control.GameConfig", "entryIndex", index);
            phone.call(phone.screen(), "startStage", 0);
        }
        // The wait runs after the lock is released, because it polls until the game itself reports
        // the map loaded and playing.
        phone.waitForMap(map);
    }

    @Test
    public void theRoadIsGatedThenLeadsOnAndBack() throws Exception {
        // Column 22, then north, reaches the gate; mode 2 is the message box that halts the walk.
        phone.walkUntil(Phone.RIGHT, () -> phone.heroCell()[0] >= 22);
        phone.walkUntil(Phone.UP, () -> phone.mode() == 2);
        // Still on map 31: the gate's message stopped the hero from leaving.
        assertEquals("the gate's message", 31, state());
        phone.finishDialog();
        // Kind 2 on mission 1 opens this gate; two frames down then move the hero back before the
        // walk north is tried again.
        phone.setMission(1, 2);
        phone.hold(Phone.DOWN, 2);
        phone.walkUntil(Phone.UP, () -> state() == 15);
        phone.waitForMap(15);
        phone.snap("arena-15");
        phone.walkUntil(Phone.UP, () -> phone.mode() == 2);
        // Inside arena 15 the exit north stays shut until mission 6 is set.
        assertEquals("the way on waits for the boss", 15, state());
        phone.finishDialog();
        phone.setMission(6, 2);
        phone.hold(Phone.DOWN, 2);
        phone.walkUntil(Phone.UP, () -> state() == 18);
        phone.waitForMap(18);
        // Walking south retraces the road, from 18 to 15 and then from 15 to 31.
        phone.walkUntil(Phone.DOWN, () -> state() == 15);
        phone.waitForMap(15);
        phone.walkUntil(Phone.DOWN, () -> state() == 31);
        phone.waitForMap(31);
    }

    /** Lets the boss's attacks reach the hero, then wins with a touch and checks script "1". */
    private void fight(int map, int gate) throws Exception {
        Object boss = phone.npc(51);
        Object stats = Phone.of(boss, "stats");
        // At 900000, any boss hit shows as a drop below that value while leaving ample health to
        // survive the wait.
        phone.set("elements.GameData", "maxHealth", 900000);
        phone.set("elements.GameData", "currentHealth", 900000);
        phone.finishDialog();
        // In arena 15 the hero goes to column 3 or less and walks north into the boss's reach; the
        // other arenas only wait for a hit.
        if (map == 15) {
            phone.walkUntil(Phone.LEFT, () -> phone.heroCell()[0] <= 3);
            phone.walkUntil(Phone.UP, () -> (Integer) phone.get("elements.GameData", "currentHealth") < 900000);
        }
        // Up to 900 seconds of wall time for the first hit.
        phone.waitFor(() -> (Integer) phone.get("elements.GameData", "currentHealth") < 900000, 900000);
        phone.snap("boss-" + map);
        int hp = (Integer) Phone.of(stats, "hp");
        // Stops as soon as the boss loses hp or any dialog or box opens, so the assert below
        // reports which of the two happened.
        phone.approach(51, () -> phone.mode() != 0 || (Integer) Phone.of(stats, "hp") < hp);
        assertTrue("touching hurts the boss, mode " + phone.mode(), (Integer) Phone.of(stats, "hp") < hp);
        assertEquals("the HUD's bar is the boss's", Phone.of(stats, "maxHp"), phone.get("elements.GameData", "enemyMaxHp"));
        // With hp at 1 the next touch defeats the boss; the win shows as mode 1, a dialog whose
        // first entry contains 倒下了.
        Phone.put(stats, "hp", 1);
        phone.approach(51, () -> phone.mode() == 1);
        assertTrue(((String) ((java.util.Vector) Phone.of(Phone.of(phone.scene(), "dialog"), "entries")).elementAt(0)).contains("倒下了"));
        phone.finishDialog();
        // A gate of 0, used for the last boss, skips the mission check because the ending follows
        // instead.
        if (gate > 0) {
            assertEquals("the way on opens", 2, phone.missionKind(gate));
        }
    }

    @Test
    public void fireAndBats() throws Exception {
        enter(15, 0);
        fight(15, 6);
        enter(18, 0);
        fight(18, 8);
    }

    @Test
    public void knivesAndTheClone() throws Exception {
        enter(22, 0);
        fight(22, 10);
        enter(26, 0);
        // Arena 26 opens with a dialog; paging it once starts the fight, and the clone's child
        // sprites must exist before fight begins.
        phone.waitFor(() -> phone.mode() == 1, 3000);
        phone.page();
        phone.waitFor(() -> Phone.of(phone.scene(), "childSprites") != null, 3000);
        fight(26, 12);
    }

    @Test
    public void theLastBossEndsTheGame() throws Exception {
        enter(30, 0);
        fight(30, 0);
        phone.waitForScreen("IntroScreen");
        Object ending = phone.screen();
        // Stage 10 pages the ending text; the first page is captured only once its frameTick
        // passes 6.
        phone.waitFor(() -> (Integer) Phone.of(ending, "stage") == 10 && (Integer) Phone.of(ending, "frameTick") > 6, 900000);
        phone.snap("ending");
        int pages = ((String[]) phone.get("tools.TextResources", "endingLines")).length;
        // At most 40 presses. Each one waits until the page's frameTick passes 5, so that every
        // press reaches a page that has been on screen a while.
        for (int i = 0; i < 40 && (Integer) Phone.of(ending, "stage") == 10; i++) {
            phone.waitFor(() -> (Integer) Phone.of(ending, "frameTick") > 5, 3000);
            phone.key(Phone.FIRE);
        }
        // The last page index is endingLines.length - 1, which is 3 with the four lines shown.
        assertEquals(pages - 1, Phone.of(ending, "pageNo"));
        assertEquals("the closing card", 20, Phone.of(ending, "stage"));
        phone.waitFor(() -> (Integer) Phone.of(ending, "frameTick") > 10, 5000);
        phone.key(Phone.FIRE);
        phone.waitForScreen("MenuScreen");
    }
}
