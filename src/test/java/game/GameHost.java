package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless host, once per JVM (each test class runs in its own JVM),
 * and reaches the game's state through the class loader MicroEmulator loads it with.
 */
public final class GameHost {

    public static final String DEVICE = "org/microemu/device/phone/device.xml";
    public static ClassLoader loader;

    public static void start() throws Exception {
        // A non-null loader means the game is already up, so every test in one JVM shares a single
        // game and its state.
        if (loader != null) {
            return;
        }
        Headless.main(new String[] { "--device", DEVICE, "game.CMIDlet" });
        MIDlet midlet = null;
        // Polls up to 200 × 50 ms = 10 s for the MIDlet; if none appears, midlet stays null and
        // the next line throws NullPointerException.
        for (int i = 0; i < 200 && (midlet = MIDletBridge.getCurrentMIDlet()) == null; i++) {
            Thread.sleep(50);
        }
        // Every later lookup goes through this loader, the one the running game was loaded with,
        // so the statics read and written are the live game's.
        loader = midlet.getClass().getClassLoader();
        // start returns only once GameCanvas.instance is set (or 10 s have passed), so canvas()
        // right after start is normally not null.
        waitFor("unnamed.GameCanvas", "instance");
    }

    public static Class<?> type(String name) throws Exception {
        // initialize = true, so a class's static initializer runs on its first lookup here.
        return Class.forName(name, true, loader);
    }

    private static Field field(String cls, String name) throws Exception {
        Field f = type(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A static field of a game class. */
    public static Object get(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    public static void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    /** A static method of a game class, found by name and argument count. */
    public static Object call(String cls, String name, Object... args) throws Exception {
        return invoke(type(cls), null, name, args);
    }

    public static Object invoke(Class<?> c, Object target, String name, Object... args) throws Exception {
        // The first declared method with this name and argument count wins: overloads of equal
        // count are not told apart, and inherited methods are never searched.
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(c.getName() + "." + name);
    }

    public static int num(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    public static boolean flag(String cls, String name) throws Exception {
        return ((Boolean) get(cls, name)).booleanValue();
    }

    /** Adds a record to a RecordStore through the game's own RecordStore class. */
    public static void addRecord(String store, byte[] data) throws Exception {
        Class<?> rs = type("javax.microedition.rms.RecordStore");
        // true creates the store if it is missing; the RecordStore class is the one reached
        // through the game's loader.
        Object s = invoke(rs, null, "openRecordStore", store, Boolean.TRUE);
        invoke(rs, s, "addRecord", data, Integer.valueOf(0), Integer.valueOf(data.length));
        invoke(rs, s, "closeRecordStore");
    }

    /** Record 1 of a RecordStore. */
    public static byte[] record(String store) throws Exception {
        Class<?> rs = type("javax.microedition.rms.RecordStore");
        // false: the store must already exist, otherwise the call throws, wrapped by reflection.
        Object s = invoke(rs, null, "openRecordStore", store, Boolean.FALSE);
        // Record ids start at 1, so this reads the first record ever added to the store.
        byte[] b = (byte[]) invoke(rs, s, "getRecord", Integer.valueOf(1));
        invoke(rs, s, "closeRecordStore");
        return b;
    }

    public static int screen() throws Exception {
        return ((Integer) get("unnamed.GameCanvas", "screenState")).intValue();
    }

    public static Object canvas() throws Exception {
        return get("unnamed.GameCanvas", "instance");
    }

    /** A key as the phone sends it: pressed for two frames, then released. */
    public static void key(int code) throws Exception {
        Object canvas = canvas();
        invoke(canvas.getClass(), canvas, "keyPressed", Integer.valueOf(code));
        frames(2);
        invoke(canvas.getClass(), canvas, "keyReleased", Integer.valueOf(code));
        frames(2);
    }

    /**
     * A touch held until the game has polled the key it turns into: pointerReleased clears the keys,
     * so on a busy machine a quicker release could drop it.
     */
    public static void touch(int x, int y) throws Exception {
        Object canvas = canvas();
        invoke(canvas.getClass(), canvas, "pointerPressed", Integer.valueOf(x), Integer.valueOf(y));
        // Loops while KeyInput.down is nonzero, at most 100 × 20 ms = 2 s, and only then releases.
        for (int i = 0; i < 100 && ((Integer) get("unnamed.KeyInput", "down")).intValue() != 0; i++) {
            Thread.sleep(20);
        }
        frames(2);
        invoke(canvas.getClass(), canvas, "pointerReleased", Integer.valueOf(x), Integer.valueOf(y));
        frames(2);
    }

    public static void frames(int n) throws InterruptedException {
        // A frame is taken as 70 ms of sleep, e.g. frames(2) = 140 ms; nothing counts frames
        // actually drawn.
        Thread.sleep(70L * n);
    }

    /** From the start screen (or the menu) to the main menu, its intro played and its cursor shown. */
    public static void toMainMenu() throws Exception {
        start();
        // Key 5 leaves start screen 40; on any other screen the key is not sent.
        if (screen() == 40) {
            key(5);
        }
        assertEquals(2, waitScreen(2));
        // Up to 10 s for GameCanvas.introDone; a timeout falls through without failing.
        for (int i = 0; i < 200 && !((Boolean) get("unnamed.GameCanvas", "introDone")).booleanValue(); i++) {
            Thread.sleep(50);
        }
        // A pending intro touch is answered with key 5 before the menu is used.
        if (((Boolean) get("unnamed.GameCanvas", "introTouchPending")).booleanValue()) {
            key(5);
        }
    }

    /** Main menu item 0, then the opening panel of GameMenu's mode select played out. */
    public static void toModeSelect() throws Exception {
        toMainMenu();
        menuTo(0);
        key(5);
        assertEquals(20, waitScreen(20));
        // Loops while GameMenu.introDone reads true, up to 400 × 50 ms = 20 s.
        for (int i = 0; i < 400 && ((Boolean) get("unnamed.GameMenu", "introDone")).booleanValue(); i++) {
            Thread.sleep(50);
        }
    }

    /** Moves the main menu's cursor right until it stands on the item. */
    public static void menuTo(int item) throws Exception {
        // At most 12 presses of key 4; the assert then fails if the cursor never stopped on the
        // item.
        for (int i = 0; i < 12 && ((Integer) get("unnamed.GameCanvas", "menuIndex")).intValue() != item; i++) {
            key(4);
        }
        assertEquals(item, ((Integer) get("unnamed.GameCanvas", "menuIndex")).intValue());
    }

    /** Screen 4 is set before the level is entered (which clears the keys) and its actors get their stats. */
    public static void waitActors() throws Exception {
        // getField finds public fields only, unlike field() above, which uses getDeclaredField.
        Field stats = type("unnamed.Actor").getField("stats");
        for (int i = 0; i < 100; i++) {
            Object hero = get("unnamed.GameCanvas", "hero");
            Object enemy = get("unnamed.GameCanvas", "enemy");
            // Nonzero stats[0] on both actors is taken as their stats being set; up to 100 frames
            // (about 7 s), then one more frame either way.
            if (hero != null && enemy != null && ((short[]) stats.get(hero))[0] != 0 && ((short[]) stats.get(enemy))[0] != 0) {
                break;
            }
            frames(1);
        }
        frames(1);
    }

    /** Waits up to 10 s for the screen; returns the screen shown at the end. */
    public static int waitScreen(int wanted) throws Exception {
        // 200 × 50 ms = 10 s.
        for (int i = 0; i < 200 && screen() != wanted; i++) {
            Thread.sleep(50);
        }
        return screen();
    }

    private static void waitFor(String cls, String name) throws Exception {
        // Up to 10 s; unlike waitScreen, nothing fails on a timeout.
        for (int i = 0; i < 200 && get(cls, name) == null; i++) {
            Thread.sleep(50);
        }
    }
}
