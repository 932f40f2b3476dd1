/*
 * Drives level 1 to its end: from a spot just short of the goal, holding key -4 must reach
 * gameState 9 within 5 s. The test then checks the stats screen (8) and the save buffer, and that
 * key -5 leads to the level menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelEndTest {
    @Test
    public void reachingTheGoalShowsTheStatsSavesTheScoreAndUnlocksTheNextLevel() throws Exception {
        GameHost.toLevel(0);
        GameHost.placeHero(1530, 99);
        GameHost.hold(-4);
        assertTrue(GameHost.waitFor(5000, () -> GameHost.num("MainCanvas", "gameState") == 9));
        GameHost.release(-4);
        assertTrue(GameHost.waitScreen(8));
        Thread.sleep(500);
        // More than 200 white pixels in rows 40 to 260 show the stats were drawn; the 500 ms sleep
        // gives a frame time to paint.
        assertTrue("the stats are drawn", GameHost.ink(40, 260, 0xffffff) > 200);
        byte[] save = (byte[]) GameHost.get("MainCanvas", "saveBuffer");
        assertEquals(2, save[1]);
        // A nonzero bit in bytes 5 to 7 shows a score was stored for the level.
        assertTrue("best score of level 1", (save[5] | save[6] | save[7]) != 0);
        GameHost.key(-5);
        assertTrue(GameHost.waitScreen(3));
        assertSame(GameHost.get("MainCanvas", "levelMenu"), GameHost.get("MainCanvas", "currentMenu"));
        // Entry 1041 is the one the level menu highlights on arrival.
        assertEquals(1041, GameHost.entry());
    }
}
