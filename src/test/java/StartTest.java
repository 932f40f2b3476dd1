/*
 * Starts the MIDlet through GameHost and checks that the GloftSCDA instance holds itself in its
 * static midlet field and that MainCanvas is the current display. frameCounter must then pass its
 * first value by more than 5 within 3 s, which shows the game loop runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class StartTest {
    @Test
    public void hostStartsTheGameLoopOnTheCanvas() throws Exception {
        MIDlet midlet = GameHost.start();
        assertEquals("GloftSCDA", midlet.getClass().getName());
        assertSame(midlet, GameHost.get("GloftSCDA", "midlet"));
        assertEquals("MainCanvas", GameHost.current().getClass().getName());
        long first = ((Long) GameHost.get("MainCanvas", "frameCounter")).longValue();
        assertTrue(GameHost.waitFor(3000, () -> ((Long) GameHost.get("MainCanvas", "frameCounter")).longValue() > first + 5));
    }
}
