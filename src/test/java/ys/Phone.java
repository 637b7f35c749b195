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
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static Phone phone;
    public final MIDlet midlet;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** The running game, started once per test JVM. */
    public static synchronized Phone start() throws Exception {
        if (phone == null) {
            final String jar = new java.io.File(System.getProperty("game.jar", "target/ys.jar")).toURI().toString();
            Thread t = new Thread(() -> Headless.main(new String[] {jar}));
            t.setDaemon(true);
            t.start();
            long end = System.currentTimeMillis() + 20000;
            while (!(MIDletBridge.getCurrentMIDlet() != null
                    && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("control.GameMIDlet"))) {
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("the game did not start");
                }
                Thread.sleep(50);
            }
            phone = new Phone(MIDletBridge.getCurrentMIDlet());
            phone.waitFor(() -> phone.get("control.GameCanvas", "currentScreen") != null, 10000);
        }
        return phone;
    }

    public Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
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
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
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
        Thread.sleep(200);
    }

    public void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting on the game");
            }
            Thread.sleep(40);
        }
    }

    public void waitForScreen(String simpleName) throws Exception {
        waitFor(() -> simpleName.equals(screenName()), 15000);
    }
}
