/*
 * Walks the exit path from the main menu after a first run in English. Picking entry 21 opens the
 * confirmation menu. One key backs out to the main menu with entry 21 still selected and the game
 * loop still running, and the other key confirms, after which running turns false. A restart then
 * shows which language was stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitAsksThenSavesAndCloses() throws Exception {
        GameHost.toMainMenu();
        GameHost.choose(1059);
        GameHost.choose(21);
        assertSame(GameHost.get("MainCanvas", "confirmMenu"), GameHost.get("MainCanvas", "currentMenu"));
        GameHost.key(-8);
        assertSame(GameHost.get("MainCanvas", "mainMenu"), GameHost.get("MainCanvas", "currentMenu"));
        assertEquals(21, GameHost.entry());
        assertEquals(Boolean.TRUE, GameHost.get("MainCanvas", "running"));
        GameHost.choose(21);
        GameHost.key(-7);
        assertTrue(GameHost.waitFor(2000, () -> GameHost.get("GloftSCDA", "midlet") == null));
        assertEquals(Boolean.FALSE, GameHost.get("MainCanvas", "running"));
        // The language chosen in the menu was saved on the way out.
        GameHost.start();
        assertTrue(GameHost.waitScreen(10));
        assertEquals("/string_fr", GameHost.get("Language", "langPath"));
    }
}
