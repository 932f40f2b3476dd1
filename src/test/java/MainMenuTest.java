/*
 * Each test picks a main-menu entry by its text id through GameHost.choose and checks the canvas
 * fields it changes or the pixels it draws. The order of the tests is not fixed, so every test
 * that leaves the main menu ends with back() or toggles its setting twice. This leaves the menu as
 * the next test expects it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MainMenuTest {
    @BeforeClass
    public static void toMainMenu() throws Exception {
        GameHost.toMainMenu();
    }

    /**
     * Presses -8, then polls for up to 2000 ms until mainMenu is current again and menuMode is
     * back to 0; if either check fails, the calling test fails.
     */
    private static void back() throws Exception {
        GameHost.key(-8);
        assertTrue(GameHost.waitFor(2000, () -> GameHost.get("MainCanvas", "currentMenu") == GameHost.get("MainCanvas", "mainMenu")
                && GameHost.num("MainCanvas", "menuMode") == 0));
    }

    @Test
    public void soundEntrySwitchesTheSoundOffAndOn() throws Exception {
        // The sound entry's id flips between 19 and 20 with the setting. Choosing it twice leaves
        // sound on, the state the other tests rely on.
        GameHost.choose(19);
        assertEquals(20, GameHost.entry());
        assertEquals(Boolean.FALSE, GameHost.get("MainCanvas", "soundOn"));
        GameHost.choose(20);
        assertEquals(19, GameHost.entry());
        assertEquals(Boolean.TRUE, GameHost.get("MainCanvas", "soundOn"));
    }

    @Test
    public void languageEntrySwitchesTheTexts() throws Exception {
        // Entry 1059 toggles between the French and English string files. Ids 1024 and 97 are
        // compared with what GameHost.source reads for tables 1 and 0, so texts from both tables
        // must follow the switch; the second choice restores English.
        GameHost.choose(1059);
        assertEquals("/string_fr", GameHost.get("Language", "langPath"));
        assertEquals(GameHost.source("fr", 1, 1024), GameHost.text(1024));
        assertEquals(GameHost.source("fr", 0, 97), GameHost.text(97));
        GameHost.choose(1059);
        assertEquals("/string_en", GameHost.get("Language", "langPath"));
        assertEquals(GameHost.source("en", 1, 1024), GameHost.text(1024));
    }

    @Test
    public void helpShowsBothPages() throws Exception {
        GameHost.choose(96);
        // listY is the help page index: 0 at entry, and key -2 turns it to 1. The 300 ms sleeps
        // let a frame paint before white pixels in rows 20 to 280 are counted, and a different
        // count shows the second page was drawn.
        assertEquals(96, GameHost.num("MainCanvas", "menuMode"));
        assertEquals(0, GameHost.num("MainCanvas", "listY"));
        Thread.sleep(300);
        int firstPage = GameHost.ink(20, 280, 0xffffff);
        assertTrue(firstPage > 100);
        GameHost.key(-2);
        assertEquals(1, GameHost.num("MainCanvas", "listY"));
        Thread.sleep(300);
        assertNotEquals(firstPage, GameHost.ink(20, 280, 0xffffff));
        back();
    }

    @Test
    public void highScoresArePerDifficulty() throws Exception {
        // The high-score screen opens on tab 0. Key -2 gives 1, and two -1 presses give 3, so all
        // four tabs are reachable.
        GameHost.choose(1028);
        assertEquals(1028, GameHost.num("MainCanvas", "menuMode"));
        assertEquals(0, GameHost.num("MainCanvas", "selected"));
        GameHost.key(-2);
        assertEquals(1, GameHost.num("MainCanvas", "selected"));
        GameHost.key(-1);
        GameHost.key(-1);
        assertEquals(3, GameHost.num("MainCanvas", "selected"));
        Thread.sleep(200);
        assertTrue("level names and scores are drawn", GameHost.ink(100, 220, 0xffffff) > 200);
        back();
        // After back(), the cursor is still on the high-score entry.
        assertEquals(1028, GameHost.entry());
    }

    @Test
    public void aboutShowsTheVersionFromTheManifest() throws Exception {
        GameHost.choose(1026);
        assertEquals(1026, GameHost.num("MainCanvas", "menuMode"));
        // Text 1047 is passed as the failure message, so a wrong version string shows in the
        // report.
        assertTrue(GameHost.text(1047), GameHost.text(1047).contains("1.0.0"));
        assertTrue(GameHost.waitFor(5000, () -> GameHost.ink(40, 260, 0xffffff) > 50));
        back();
    }

    @Test
    public void newGameOpensTheDifficultyList() throws Exception {
        GameHost.choose(1024);
        assertSame(GameHost.get("MainCanvas", "difficultyMenu"), GameHost.get("MainCanvas", "currentMenu"));
        // The difficulty list opens with entry 1031 highlighted; back() returns with the main menu
        // still on 1024.
        assertEquals(1031, GameHost.entry());
        back();
        assertEquals(1024, GameHost.entry());
    }
}
