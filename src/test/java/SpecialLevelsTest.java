import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 7 (index 6): the hero flies through it, and finishing it leads to the ending. */
public class SpecialLevelsTest {
    @Test
    public void heroFliesAndTheLastLevelEndsInTheEndingAndUnlocksTheNextDifficulty() throws Exception {
        GameHost.toLevel(6);
        Object hero = GameHost.hero();
        assertEquals(Boolean.TRUE, GameHost.get("MainCanvas", "specialLevel"));
        assertTrue((GameHost.numOf(hero, "flags") & 0x20) != 0);
        assertSame(((Object[]) GameHost.get("Animation", "anims"))[1], GameHost.of(hero, "animation"));
        int x = GameHost.numOf(hero, "posX");
        int y = GameHost.numOf(hero, "posY");
        GameHost.hold(-4);
        assertTrue(GameHost.waitFor(3000, () -> GameHost.numOf(hero, "posX") > x + 30));
        GameHost.release(-4);
        GameHost.hold(-1);
        assertTrue(GameHost.waitFor(3000, () -> GameHost.numOf(hero, "posY") < y - 20));
        GameHost.release(-1);

        GameHost.placeHero(4680, 300);
        GameHost.hold(-4);
        assertTrue(GameHost.waitFor(8000, () -> GameHost.num("MainCanvas", "gameState") == 9));
        GameHost.release(-4);
        assertTrue(GameHost.waitScreen(8));
        Thread.sleep(300);
        byte[] save = (byte[]) GameHost.get("MainCanvas", "saveBuffer");
        assertTrue("the next difficulty is open", save[3] >= 2);
        assertTrue("the difficulty is marked completed", (save[4] & 1) != 0);
        Thread.sleep(500);
        GameHost.key(-5);
        assertTrue(GameHost.waitScreen(3));
        assertEquals(89, GameHost.num("MainCanvas", "menuMode"));
        assertTrue(GameHost.waitFor(3000, () -> GameHost.get("MainCanvas", "endImage") != null));
        assertTrue(GameHost.text(89).length() > 0);
    }
}
