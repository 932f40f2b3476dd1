import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the packaged MIDlet suite in the host's headless mode, as the host loads it, and reads
 * and writes the game's statics through the class loader the host loaded it with.
 */
public final class GameHost {
    static final String JAR = System.getProperty("game.jar", "target/game.jar");
    static final String PROPERTIES = System.getProperty("game.properties", "src/main/midlet/MANIFEST.MF");

    private GameHost() {
    }

    public static MIDlet start() throws Exception {
        Headless.main(new String[] { "--appclasspath", JAR, "--propertiesjad", PROPERTIES, "GloftSCDA" });
        for (int i = 0; i < 200 && !(MIDletBridge.getCurrentMIDlet() != null && current() != null); ++i) {
            Thread.sleep(50);
        }
        return MIDletBridge.getCurrentMIDlet();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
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
        Thread.sleep(150);
        display().keyReleased(code);
        Thread.sleep(150);
    }

    public interface Check {
        boolean holds() throws Exception;
    }

    /** Waits up to ms milliseconds for check to hold. */
    public static boolean waitFor(long ms, Check check) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }
}
