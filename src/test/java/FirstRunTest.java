/*
 * Follows a first run through the language question (screen 18), the sound question and the title
 * to the main menu, checking the language, sound flag and strings each answer sets. It then stops
 * the suite and starts it again on the same record store, expecting the saved language to be used
 * and the question skipped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FirstRunTest {
    @Test
    public void englishAndSoundLeadToTheMainMenuAndASecondStartKeepsEnglish() throws Exception {
        GameHost.start();
        assertTrue(GameHost.waitFor(3000, () -> GameHost.num("MainCanvas", "introTick") > 20));
        assertEquals(0, GameHost.num("MainCanvas", "screen"));
        assertTrue(GameHost.waitScreen(18));
        // The pause lets the question be painted before its white pixels are counted.
        Thread.sleep(300);
        assertTrue("the question is drawn", GameHost.ink(140, 175, 0xffffff) > 50);
        assertTrue("the soft key labels are drawn", GameHost.ink(289, 300, 0xffffff) > 20);
        GameHost.key(-7);
        assertTrue(GameHost.waitScreen(10));
        assertEquals("/string_en", GameHost.get("Language", "langPath"));
        assertEquals(GameHost.source("en", 1, 1050), GameHost.text(1050));
        assertTrue(GameHost.waitScreen(1));
        GameHost.key(-7);
        assertTrue(GameHost.waitScreen(2));
        assertEquals(Boolean.TRUE, GameHost.get("MainCanvas", "soundOn"));
        GameHost.key(-5);
        assertTrue(GameHost.waitScreen(3));
        assertEquals(GameHost.get("MainCanvas", "mainMenu"), GameHost.get("MainCanvas", "currentMenu"));
        assertEquals(GameHost.source("en", 1, 1024), GameHost.text(1024));

        GameHost.stop();
        assertEquals(Boolean.FALSE, GameHost.get("MainCanvas", "running"));
        GameHost.start();
        // The wait ends on any screen but 0, and 10 means the language question was skipped.
        assertTrue(GameHost.waitFor(20000, () -> GameHost.num("MainCanvas", "screen") != 0));
        assertEquals(10, GameHost.num("MainCanvas", "screen"));
        assertEquals("/string_en", GameHost.get("Language", "langPath"));
        assertEquals(GameHost.source("en", 0, 91), GameHost.text(91));
    }
}
