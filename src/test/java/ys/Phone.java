package ys;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the packaged game JAR in MicroEmulator without a window, as the emulator loads it, and
 * reaches the game's classes (loaded by the MIDlet class loader) by reflection.
 */
public final class Phone {
    /**
     * Key codes handed straight to the display, as the emulator's keypad sends them.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * One game per JVM, shared by every test class, so each test sees the state the previous one
     * left.
     */
    private static Phone phone;
    public final MIDlet midlet;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** The running game, started once per test JVM. */
    public static synchronized Phone start() throws Exception {
        if (phone == null) {
            // The game.jar property overrides the default path, which is passed to the emulator as
            // a file URI.
            final String jar = new java.io.File(System.getProperty("game.jar", "target/ys.jar")).toURI().toString();
            // Daemon thread, so the emulator never keeps the test JVM alive after the tests end.
            Thread t = new Thread(() -> Headless.main(new String[] {jar}));
            t.setDaemon(true);
            t.start();
            long end = System.currentTimeMillis() + 20000;
            // Polls every 50 ms for up to 20 s. Only the game's own MIDlet class counts.
            while (!(MIDletBridge.getCurrentMIDlet() != null
                    && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("control.GameMIDlet"))) {
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("the game did not start");
                }
                Thread.sleep(50);
            }
            phone = new Phone(MIDletBridge.getCurrentMIDlet());
            // The canvas field is set after the MIDlet appears, so the test waits for it too.
            phone.waitFor(() -> of(phone.midlet, "screen") != null, 10000);
        }
        return phone;
    }

    public Class<?> type(String name) throws ClassNotFoundException {
        // Game classes must come from the MIDlet's loader; a same-named class from another loader
        // would have its own static fields.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        // getDeclaredField sees only one class, so the lookup climbs the superclasses.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field of a game class. */
    public Object get(String className, String name) throws Exception {
        return field(type(className), name).get(null);
    }

    public void set(String className, String name, Object value) throws Exception {
        field(type(className), name).set(null, value);
    }

    /** A field of a game object. */
    public static Object of(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    public static void put(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    /** Calls a method, public or not, of a game object or (with a class name) a game class. */
    public Object call(Object target, String name, Object... args) throws Exception {
        // A String target is read as a class name, so a static method is called with a null
        // receiver.
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // The first method matching the name and argument count wins, searching the
                // subclass first; overloads with equal counts are not told apart.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof String ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    public Object screen() throws Exception {
        return get("control.GameCanvas", "currentScreen");
    }

    public String screenName() throws Exception {
        Object s = screen();
        return s == null ? null : s.getClass().getSimpleName();
    }

    /** Presses and releases a key on the canvas, as the phone's keypad does, then lets two frames pass. */
    public void key(int code) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
        // The 200 ms pause gives the frames time to handle both events.
        Thread.sleep(200);
    }

    public void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting on the game: " + describe());
            }
            Thread.sleep(40);
        }
    }

    private String describe() {
        try {
            snap("timeout");
            // Any failure while describing is returned as text, so a timeout still reports
            // something.
            return screenName() + " shown=" + of(of(midlet, "screen"), "isShow") + " state=" + get("ui.game.GameModel", "state")
                    + " mode=" + get("ui.game.GameScene", "sceneMode") + " tick=" + get("ui.game.GameScene", "globalTick");
        } catch (Exception e) {
            return e.toString();
        }
    }

    public void waitForScreen(String simpleName) throws Exception {
        waitFor(() -> simpleName.equals(screenName()), 15000);
    }

    // ---- playing a map ----

    /** A mission's kind, as the game reads it. */
    public int missionKind(int id) throws Exception {
        return (Integer) call("tools.UiTools", "getMissionKind", id);
    }

    public void setMission(int id, int kind) throws Exception {
        put(((java.util.Hashtable) of(get("ui.game.GameModel", "missionLoader"), "missions")).get(Integer.toString(id)), "kind", kind);
    }

    /** The map being played (GameModel's GameScene). */
    public Object scene() throws Exception {
        return of(screen(), "level");
    }

    public int tick() throws Exception {
        return (Integer) get("ui.game.GameScene", "globalTick");
    }

    /** What the map shows: 0 walking, 1 a dialog, 2 a message box, 5 dying. */
    public int mode() throws Exception {
        return (Integer) get("ui.game.GameScene", "sceneMode");
    }

    public void frames(int n) throws Exception {
        // Counts from the current tick and gives up after 5 s.
        int end = tick() + n;
        waitFor(() -> tick() >= end, 5000);
    }

    /** Holds a key for the given number of frames. */
    public void hold(int code, int frames) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
        frames(frames);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
        // One more frame after the release, so it is handled before the next key.
        frames(1);
    }

    /** The stored map cell of the hero's feet. */
    public int[] heroCell() throws Exception {
        Object scene = scene();
        Object hero = of(scene, "hero");
        Object map = of(scene, "tileMap");
        int x = (Integer) call(hero, "getX") + (Integer) call(map, "getPixelX") - 16;
        int y = (Integer) call(hero, "getY") + (Integer) call(map, "getPixelY");
        // floorDiv keeps cells right for negative positions. Hero x 40 with the map at pixel 0
        // gives (40-16)/16 = cell 1, and x -8 gives cell -1, not 0.
        return new int[] {Math.floorDiv(x, 16), Math.floorDiv(y, 16)};
    }

    public Object npc(int key) throws Exception {
        return ((java.util.Hashtable) of(of(scene(), "sceneData"), "npcs")).get(Integer.toString(key));
    }

    /** Walks back to the street (row 6), along it to the person's column, then towards them until their dialog opens. */
    public void talkTo(int key) throws Exception {
        talkTo(key, () -> mode() != 0);
    }

    /** The same walk, until the condition holds. */
    public void talkTo(int key, Callable<Boolean> until) throws Exception {
        Object npc = npc(key);
        // Each loop is capped (20 and 60 one-frame steps) so a blocked walk cannot hang the test.
        for (int i = 0; i < 20 && heroCell()[1] < 6; i++) {
            hold(DOWN, 1);
        }
        int column = (Integer) call(npc, "getX") / 16;
        for (int i = 0; i < 60 && heroCell()[0] != column; i++) {
            hold(heroCell()[0] < column ? RIGHT : LEFT, 1);
        }
        int row = (Integer) call(npc, "getY") / 16;
        // The final walk is vertical, towards the NPC's row, until the condition holds.
        walkUntil(heroCell()[1] > row ? UP : DOWN, until);
    }

    /** Holds a direction until the condition holds. */
    public void walkUntil(int key, Callable<Boolean> condition) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
        try {
            waitFor(condition, 8000);
        } finally {
            // Released even when the wait times out, so the key is not left held for the next
            // test.
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
        }
    }

    /** Fire, once the dialog has drawn its text. */
    public void page() throws Exception {
        // Outside a dialog (mode 1) fire is sent at once; inside one it waits until the text is
        // drawn.
        waitFor(() -> mode() != 1 || (Boolean) get("dialog.DialogPlayer", "ready"), 3000);
        key(FIRE);
    }

    /** Pages through the open dialog and its message boxes until the hero walks again. */
    public void finishDialog() throws Exception {
        // At most 80 pages, then it fails if the hero still cannot walk.
        for (int i = 0; i < 80 && mode() != 0; i++) {
            page();
        }
        if (mode() != 0) {
            throw new AssertionError("the dialog did not end");
        }
    }

    /** A new game from the main menu: the prologue skipped, "no" answered: the village. */
    public void newGame() throws Exception {
        // Any screen outside this list is switched back to the main menu first.
        if (!"MenuScreen LogoScreen LoadingScreen".contains(screenName())) {
            call(of(midlet, "screen"), "switchScreen", 3);
        }
        waitForScreen("MenuScreen");
        Object menu = screen();
        if ((Integer) of(menu, "screenState") == 8) {
            key(FIRE);
        }
        waitFor(() -> (Integer) of(menu, "subState") == 2, 5000);
        while ((Integer) of(menu, "selectedIndex") != 0) {
            key(UP);
            waitFor(() -> (Integer) of(menu, "subState") == 2, 5000);
        }
        key(FIRE);
        waitForScreen("TitleScreen");
        // The pauses let the title screen take each key; the two right-soft presses skip the
        // prologue and answer "no".
        Thread.sleep(500);
        key(RIGHT_SOFT);
        Thread.sleep(500);
        key(RIGHT_SOFT);
        waitForMap(31);
    }

    /** Waits until the given map is loaded and being played. */
    public void waitForMap(int map) throws Exception {
        waitForScreen("GameModel");
        // The hero must also exist, since the scene is built before its hero.
        waitFor(() -> (Integer) get("control.GameConfig", "mapId") == map && (Integer) get("ui.game.GameModel", "state") == 0
                && scene() != null && of(scene(), "hero") != null, 20000);
    }

    /** The hero's position in map pixels, as the enemies see it. */
    public int[] heroPixel() throws Exception {
        Object hero = of(scene(), "hero");
        // Screen position plus scroll offset plus 16 pixels per view cell.
        return new int[] {(Integer) call(hero, "getX") + (Integer) get("elements.ScrollMap", "pixelOffsetX")
                + 16 * (Integer) get("elements.ScrollMap", "viewCol"),
                (Integer) call(hero, "getY") + (Integer) get("elements.ScrollMap", "pixelOffsetY")
                + 16 * (Integer) get("elements.ScrollMap", "viewRow")};
    }

    /** Walks one frame at a time towards the NPC's collision box while it can be touched, until the condition holds; steps aside when stuck or touching too long. */
    public void approach(int key, Callable<Boolean> until) throws Exception {
        Object npc = npc(key);
        int[] last = null;
        // Fixed seed, so the sidesteps repeat from run to run.
        java.util.Random random = new java.util.Random(1);
        long end = System.currentTimeMillis() + 120000;
        for (int i = 0; System.currentTimeMillis() < end && !until.call(); i++) {
            // A disabled NPC cannot be touched, so the walk only lets frames pass.
            if (!(Boolean) of(npc, "enabled")) {
                frames(1);
                continue;
            }
            int[] hero = heroPixel();
            int[] box = (int[]) of(npc, "bounds");
            // collisions add the map's one-cell border to the hero; its box centre is (8, 21)
            int dx = (Integer) call(npc, "getX") + box[0] + box[2] / 2 - 24 - hero[0];
            int dy = (Integer) call(npc, "getY") + box[1] + box[3] / 2 - 37 - hero[1];
            // When the hero did not move, or on every 40th step, it holds a random direction for 4
            // frames: -1 - nextInt(4) spans UP to RIGHT.
            if (last != null && last[0] == hero[0] && last[1] == hero[1] || i % 40 == 39) {
                hold(-1 - random.nextInt(4), 4);
            }
            last = hero;
            // Moves along whichever axis has the larger distance.
            hold(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP), 1);
        }
        if (!until.call()) {
            throw new AssertionError("never reached NPC " + key + " at " + call(npc, "getX") + "," + call(npc, "getY")
                    + " from " + java.util.Arrays.toString(heroPixel()) + ": " + describe());
        }
    }

    /** From the street through the gap in the wall to the enemies' field. */
    public void goSouth() throws Exception {
        // Column 11 leads to the gap; rows are then walked down to 11.
        for (int i = 0; i < 60 && heroCell()[0] != 11; i++) {
            hold(heroCell()[0] < 11 ? RIGHT : LEFT, 1);
        }
        for (int i = 0; i < 20 && heroCell()[1] < 11; i++) {
            hold(DOWN, 1);
        }
    }

    /** Saves what the game shows now as target/screens/NAME.png, for a person to look at. */
    public void snap(String name) throws Exception {
        javax.microedition.lcdui.Image frame = (javax.microedition.lcdui.Image) of(of(midlet, "screen"), "frameBuffer");
        int w = frame.getWidth(), h = frame.getHeight();
        int[] rgb = new int[w * h];
        frame.getRGB(rgb, 0, w, 0, 0, w, h);
        java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        out.setRGB(0, 0, w, h, rgb, 0, w);
        java.io.File file = new java.io.File("target/screens/" + name + ".png");
        // Creates target/screens on first use.
        file.getParentFile().mkdirs();
        javax.imageio.ImageIO.write(out, "png", file);
    }
}
