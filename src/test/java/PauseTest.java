/*
 * Pauses level 1 with key -8 and works through the pause entries, in name order.
 * quitToMenuThenExit ends with running false, which stops the game loop, so it must run after
 * entriesResumeSoundHelpAndRestart. pause() waits for screen 7 with pauseMenu current, and yes()
 * confirms restart (25) and quit (18).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    @BeforeClass
    public static void toLevel() throws Exception {
        GameHost.toLevel(0);
    }

    private static void pause() throws Exception {
        GameHost.key(-8);
        assertTrue(GameHost.waitScreen(7));
        assertSame(GameHost.get("MainCanvas", "pauseMenu"), GameHost.get("MainCanvas", "currentMenu"));
    }

    /** Answers yes in the pause menu's confirmation, which starts on no. */
    private static void yes() throws Exception {
        // The confirmation must be current with entry 92 highlighted before -1 moves the cursor
        // and -5 selects.
        assertSame(GameHost.get("MainCanvas", "confirmMenu"), GameHost.get("MainCanvas", "currentMenu"));
        assertEquals(92, GameHost.entry());
        GameHost.key(-1);
        GameHost.key(-5);
    }

    @Test
    public void entriesResumeSoundHelpAndRestart() throws Exception {
        pause();
        // Entry 24 resumes play, screen 4.
        GameHost.choose(24);
        assertTrue(GameHost.waitScreen(4));

        pause();
        GameHost.choose(19);
        assertEquals(Boolean.FALSE, GameHost.get("MainCanvas", "soundOn"));
        GameHost.choose(20);
        assertEquals(Boolean.TRUE, GameHost.get("MainCanvas", "soundOn"));
        GameHost.choose(96);
        assertEquals(96, GameHost.num("MainCanvas", "menuMode"));
        // Key -8 in help returns to the pause menu, not to play: menuMode goes back to 0 while the
        // screen stays 7.
        GameHost.key(-8);
        assertEquals(0, GameHost.num("MainCanvas", "menuMode"));
        assertEquals(7, GameHost.num("MainCanvas", "screen"));

        // Restart uses up a continue and puts the hero back where the level began.
        GameHost.key(-8);
        // A second -8 in the pause menu resumes play.
        assertTrue(GameHost.waitScreen(4));
        int startX = GameHost.heroNum("posX");
        // Moving the hero 60 px right makes the return to startX a visible change.
        GameHost.placeHero(startX + 60, 199);
        pause();
        GameHost.choose(25);
        yes();
        // retriesUsed goes from 0 to 1 for the one restart.
        assertTrue(GameHost.waitFor(5000, () -> GameHost.num("MainCanvas", "retriesUsed") == 1));
        assertTrue(GameHost.waitScreen(4));
        assertEquals(startX, GameHost.heroNum("posX"));
    }

    @Test
    public void quitToMenuThenExit() throws Exception {
        pause();
        GameHost.choose(18);
        yes();
        assertTrue(GameHost.waitScreen(3));
        assertSame(GameHost.get("MainCanvas", "mainMenu"), GameHost.get("MainCanvas", "currentMenu"));
        // Choosing 21 on the main menu and pressing -7 must clear running within 2000 ms.
        GameHost.choose(21);
        GameHost.key(-7);
        assertTrue(GameHost.waitFor(2000, () -> GameHost.get("MainCanvas", "running") == Boolean.FALSE));
    }
}
