import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 1's hint (sprite 1), secret file (sprite 2 on the crates), checkpoint (sprite 4) and deadly strip. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelObjectsTest {
    @BeforeClass
    public static void toLevel() throws Exception {
        // Loaded once; the tests run in name order on the same level.
        GameHost.toLevel(0);
    }

    @Test
    public void aHintShowsItsTextAtTheStart() throws Exception {
        Object hint = GameHost.sprite(1);
        assertEquals(46, GameHost.numOf(hint, "type"));
        // Anim 9 is the open bubble, which draws the text named by param 2.
        assertTrue(GameHost.waitFor(3000, () -> GameHost.numOf(hint, "animId") == 9));
        // The hint's params are a short array; the text id is at index 2.
        int id = ((short[]) GameHost.of(hint, "params"))[2];
        assertTrue(GameHost.text(id).length() > 10);
    }

    @Test
    public void bPickupIsCollected() throws Exception {
        Object file = GameHost.sprite(2);
        GameHost.placeHero(GameHost.numOf(file, "posX"), GameHost.numOf(file, "posY"));
        // stats[2] reaches 1 only because nothing was collected earlier on this freshly loaded
        // level.
        assertTrue(GameHost.waitFor(3000, () -> ((int[]) GameHost.get("MainCanvas", "stats"))[2] == 1));
        assertEquals(67, GameHost.num("MainCanvas", "messageId"));
        // Flag 0x40 marks the pickup as taken.
        assertTrue((GameHost.numOf(file, "flags") & 0x40) != 0);
    }

    @Test
    public void cDeathOnTheDeadlyStripRetriesFromTheCheckpoint() throws Exception {
        Object checkpoint = GameHost.sprite(4);
        int x = GameHost.numOf(checkpoint, "posX");
        // Hurt before the checkpoint: the retry gives back the health he had there.
        GameHost.setOf(GameHost.hero(), "health", 90);
        // The health is set before the hero reaches the checkpoint, so the checkpoint stores 90
        // and the retry can give it back.
        GameHost.placeHero(x, GameHost.numOf(checkpoint, "posY"));
        int[] strip = GameHost.findTile(1);
        // Dropped onto the strip from above, as from the bar over it.
        GameHost.call(GameHost.hero(), null, "setPosition", strip[0] + 30, strip[1] - 60);
        GameHost.call(GameHost.hero(), null, "playAnim", 72);
        assertTrue(GameHost.waitFor(5000, () -> GameHost.heroNum("health") <= 0));
        assertTrue(GameHost.waitScreen(6));
        // The key is pressed only once text shows on the death screen.
        assertTrue(GameHost.waitFor(8000, () -> GameHost.ink(285, 300, 0xffffff) > 10));
        GameHost.key(-7);
        assertTrue(GameHost.waitFor(10000, () -> GameHost.num("MainCanvas", "screen") == 4));
        // Within 40 px of the checkpoint's x counts as back at the checkpoint.
        assertTrue(Math.abs(GameHost.heroNum("posX") - x) < 40);
        assertEquals(90, GameHost.heroNum("health"));
    }
}
