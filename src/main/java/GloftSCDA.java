import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: it creates the MainCanvas, shows it and runs its game loop on a
 * thread of its own. Pausing follows the canvas's hideNotify and showNotify.
 */
public class GloftSCDA extends MIDlet {
    public static GloftSCDA midlet;
    private MainCanvas canvas;
    private boolean destroyed;

    protected void startApp() {
        // startApp runs again after every resume, so only the first call creates the canvas and
        // its loop thread; later calls just show the same canvas again.
        if (canvas == null) {
            // MainCanvas reads the MIDlet-Version property through midlet while it loads.
            GloftSCDA.midlet = this;
            canvas = new MainCanvas();
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    /** Called by the host and by the game loop when it ends, so it may run twice. */
    public void destroyApp(boolean unconditional) {
        // Cleared on every call, so the loop stops even when this runs a second time.
        MainCanvas.running = false;
        // The flag keeps notifyDestroyed to a single call.
        if (!destroyed) {
            destroyed = true;
            notifyDestroyed();
        }
    }
}
