import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the packaged MIDlet suite in the host's headless mode, as the host loads it, and reads
 * and writes the game's statics through the class loader the host loaded it with.
 */
public final class GameHost {
    /**
     * Both paths can be overridden with system properties, for builds that put the suite
     * elsewhere.
     */
    static final String JAR = System.getProperty("game.jar", "target/game.jar");
    static final String PROPERTIES = System.getProperty("game.properties", "src/main/midlet/MANIFEST.MF");

    private GameHost() {
    }

    private static boolean started;
    private static ClassLoader loader;

    /**
     * Starts the suite with a record store kept in files under game.home, which the first start
     * of a test JVM empties, so a second start finds what the first one saved.
     */
    public static MIDlet start() throws Exception {
        String home = System.getProperty("game.home");
        // Only the first start in a JVM empties game.home, so later starts see what earlier ones
        // saved.
        if (!started && home != null) {
            delete(new File(home));
            // With --rms file, the host keeps the record store under user.home, so it is pointed
            // at game.home.
            System.setProperty("user.home", home);
        }
        started = true;
        // The 240x320 device matches the 240-pixel rows that screen reads.
        Headless.main(new String[] { "--appclasspath", JAR, "--propertiesjad", PROPERTIES, "--rms", "file",
            "--device", "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320", "GloftSCDA" });
        // Waits up to 200 polls of 50 ms, about 10 s, for both the MIDlet and its first
        // Displayable.
        for (int i = 0; i < 200 && !(MIDletBridge.getCurrentMIDlet() != null && current() != null); ++i) {
            Thread.sleep(50);
        }
        // The game's classes come from the host's own loader. Loading them through the test class
        // path would give a separate copy of every static.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        return MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Children are deleted first, because File.delete fails on a directory that is not empty.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; ++i) {
            delete(children[i]);
        }
        f.delete();
    }

    /** Ends the running MIDlet as the host does. */
    public static void stop() throws Exception {
        MIDletBridge.getMIDletAccess().destroyApp(true);
        // The pause gives the loop thread time to see running cleared before the caller checks it.
        Thread.sleep(300);
    }

    /** The pixels the game last drew, 240 a row. */
    public static int[] screen() {
        J2SEMutableImage image = (J2SEMutableImage) ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        return ((BufferedImage) image.getImage()).getRGB(0, 0, 240, 320, null, 0, 240);
    }

    /** How many pixels of rows y0..y1 hold the colour rgb. */
    public static int ink(int y0, int y1, int rgb) {
        int[] pixels = screen();
        int n = 0;
        // The i < pixels.length test stops at the last row even when y1 runs past 319.
        for (int i = y0 * 240; i < (y1 + 1) * 240 && i < pixels.length; ++i) {
            // Alpha is masked off, so rgb is given as 0xRRGGBB.
            if ((pixels[i] & 0xffffff) == rgb) {
                ++n;
            }
        }
        return n;
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Class<?> type(String name) throws Exception {
        // Passing true runs the class's static initializers if they have not run yet.
        return Class.forName(name, true, loader);
    }

    private static Field field(String cls, String name) throws Exception {
        Field f = type(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public static Object get(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    public static int num(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    public static void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    /** Presses and releases a key with MicroEmulator's key code, as a user would. */
    public static void key(int code) throws Exception {
        display().keyPressed(code);
        // The pauses let the game loop observe the press and the release separately.
        Thread.sleep(150);
        display().keyReleased(code);
        Thread.sleep(150);
    }

    /** The text of string id as the game draws it. */
    public static String text(int id) throws Exception {
        return (String) type("MainCanvas").getMethod("getString", int.class).invoke(null, id);
    }

    /** The text of string id in a language's source file, or null. */
    public static String source(String lang, int section, int id) throws Exception {
        int current = -1;
        // The file has "[n]" section headers followed by "id text" lines.
        for (String line : java.nio.file.Files.readAllLines(new File("src/main/data/strings_" + lang + ".txt").toPath())) {
            if (line.startsWith("[")) {
                current = Integer.parseInt(line.substring(1, line.indexOf(']')));
            } else if (current == section && line.startsWith(id + " ")) {
                // This strips a trailing // comment and the spaces before it, so "1050 Oui  //
                // note" yields "Oui".
                return line.substring(line.indexOf(' ') + 1).replaceAll(" *//.*", "");
            }
        }
        return null;
    }

    /** Waits for the screen, as MainCanvas numbers them. */
    public static boolean waitScreen(int screen) throws Exception {
        return waitFor(20000, () -> num("MainCanvas", "screen") == screen);
    }

    /** First run up to the main menu: English, sound on, any key on the title. */
    public static void toMainMenu() throws Exception {
        start();
        waitScreen(18);
        key(-7);
        waitScreen(1);
        key(-7);
        waitScreen(2);
        key(-5);
        waitScreen(3);
        Thread.sleep(200);
    }

    /** The string id of the selected menu entry. */
    public static int entry() throws Exception {
        // currentMenu holds string ids, and selected indexes it.
        return ((int[]) get("MainCanvas", "currentMenu"))[num("MainCanvas", "selected")];
    }

    /** Moves down the current menu to the entry with string id, then selects it with fire. */
    public static void choose(int id) throws Exception {
        // Moves down with -2 at most 10 times, then fails rather than loop on a menu that lacks
        // the id.
        for (int i = 0; i < 10 && entry() != id; ++i) {
            key(-2);
        }
        if (entry() != id) {
            throw new AssertionError("no menu entry " + id);
        }
        key(-5);
        Thread.sleep(200);
    }

    /** Holds a key down until release(code). */
    public static void hold(int code) throws Exception {
        // No pause and no release here; the caller must call release later.
        display().keyPressed(code);
    }

    public static void release(int code) throws Exception {
        display().keyReleased(code);
        Thread.sleep(100);
    }

    /** Starts level index from a first run: a new game on the first difficulty, or the level list. */
    public static void toLevel(int index) throws Exception {
        toMainMenu();
        if (index == 0) {
            choose(1024);
            choose(1031);
        } else {
            // The menu's key sequence 0 6 0 3 1 7 opens all levels.
            for (int code : new int[] { 48, 54, 48, 51, 49, 55 }) {
                key(code);
            }
            choose(1025);
            choose(1040 + index);
        }
        // Screen 4 with more than 5 ticks means the level has run for a few frames. Loading may
        // take up to 60 s.
        if (!waitFor(60000, () -> num("MainCanvas", "screen") == 4 && num("MainCanvas", "screenTicks") > 5)) {
            throw new AssertionError("level " + index + " did not start, load step " + num("MainCanvas", "loadStep"));
        }
        Thread.sleep(1000);
    }

    public static Object hero() throws Exception {
        return get("Sprite", "player");
    }

    public static int heroNum(String field) throws Exception {
        return numOf(hero(), field);
    }

    /** The hero's place, anim and health and the game's state, for assertion messages. */
    public static String heroState() throws Exception {
        return "hero x " + heroNum("posX") + " y " + heroNum("posY") + " anim " + heroNum("animId") + " hp " + heroNum("health")
            + " state " + num("MainCanvas", "gameState") + " screen " + num("MainCanvas", "screen");
    }

    public static boolean alarm() throws Exception {
        return get("MainCanvas", "alarmOn") == Boolean.TRUE;
    }

    /** Ends an alarm and the alarm meter, as before the hero was seen. */
    public static void calm() throws Exception {
        set("MainCanvas", "alarmOn", Boolean.FALSE);
        set("MainCanvas", "progress", 0);
        set("MainCanvas", "fanfareReady", Boolean.TRUE);
    }

    /** The tile value of the map cell holding pixel (x, y). */
    public static int tile(int x, int y) throws Exception {
        return ((Number) call(null, "MainCanvas", "tileValueAt", x, y)).intValue();
    }

    /** A field of a game object, e.g. of the hero. */
    public static Object of(Object object, String name) throws Exception {
        // getDeclaredField sees only the class's own fields, so this walks up through the
        // superclasses.
        Class<?> c = object.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(object);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }

    public static void setOf(Object object, String name, Object value) throws Exception {
        Class<?> c = object.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(object, value);
                return;
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }

    /** Sprite number i of the level, in the order of its spawn records. */
    public static Object sprite(int i) throws Exception {
        return ((Object[]) get("Sprite", "sprites"))[i];
    }

    public static int numOf(Object object, String name) throws Exception {
        Object v = of(object, name);
        // Booleans read as 1 or 0, so a facing flag compares with == 1.
        return v instanceof Boolean ? (((Boolean) v) ? 1 : 0) : ((Number) v).intValue();
    }

    /** Calls a public method of a game object or class (object null for statics). */
    public static Object call(Object object, String cls, String name, Object... args) throws Exception {
        // Matches on name and argument count only, and the first such method wins. invoke unboxes
        // the arguments.
        for (java.lang.reflect.Method m : (object != null ? object.getClass() : type(cls)).getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                return m.invoke(object, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The top-left pixel of the first map cell whose tile value is value, scanning rows then columns. */
    public static int[] findTile(int value) throws Exception {
        int w = num("MainCanvas", "mapWidth");
        int h = num("MainCanvas", "mapHeight");
        for (int y = 0; y < h; ++y) {
            for (int x = 0; x < w; ++x) {
                // Map cells are 20 px square; x and y here are cell indexes.
                if (tile(x * 20, y * 20) == value) {
                    return new int[] { x * 20, y * 20 };
                }
            }
        }
        throw new AssertionError("no tile " + value);
    }

    /** Puts the hero's feet at (x, y), standing still unless he flies. */
    public static void placeHero(int x, int y) throws Exception {
        Object hero = hero();
        call(hero, null, "setPosition", x, y);
        if ((numOf(hero, "flags") & 0x20) == 0) {
            call(hero, null, "playAnim", 0);
        }
        // The camera pans to the hero at up to 16 px a frame; sprites wake when it shows them.
        int camX;
        int camY;
        long end = System.currentTimeMillis() + 30000;
        do {
            camX = num("MainCanvas", "camX");
            camY = num("MainCanvas", "camY");
            Thread.sleep(250);
        } while ((camX != num("MainCanvas", "camX") || camY != num("MainCanvas", "camY") || x < camX || x > camX + 240)
                && System.currentTimeMillis() < end);
    }

    public interface Check {
        boolean holds() throws Exception;
    }

    /** Waits up to ms milliseconds for check to hold. */
    public static boolean waitFor(long ms, Check check) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The check runs at least once, even when ms is 0, and is then polled every 20 ms.
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }
}
