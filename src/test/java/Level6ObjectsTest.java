import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 6 (index 5): a terminal (68), the switch and its ladder (28, 66), the valve (71) and the rising water (69). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Level6ObjectsTest {
    @BeforeClass
    public static void toLevel() throws Exception {
        GameHost.toLevel(5);
    }

    private static int heroNum(String field) throws Exception {
        return GameHost.numOf(GameHost.hero(), field);
    }

    private static String st() throws Exception {
        return "hero x " + heroNum("posX") + " y " + heroNum("posY") + " anim " + heroNum("animId") + " hp " + heroNum("health")
            + " state " + GameHost.num("MainCanvas", "gameState") + " screen " + GameHost.num("MainCanvas", "screen");
    }

    /** Stands the hero on sprite i and holds fire until the use meter has run. */
    private static void use(Object object) throws Exception {
        GameHost.placeHero(GameHost.numOf(object, "posX"), GameHost.numOf(object, "posY"));
        GameHost.hold(-5);
        Thread.sleep(2500);
        GameHost.release(-5);
    }

    @Test
    public void aATerminalCountsAnItemAndOpensItsDoor() throws Exception {
        Object terminal = GameHost.sprite(1);
        Object door = GameHost.sprite(3);
        assertEquals(68, GameHost.numOf(terminal, "type"));
        assertEquals(21, GameHost.numOf(door, "type"));
        int before = heroNum("storedState");
        use(terminal);
        assertTrue(st(), GameHost.waitFor(3000, () -> heroNum("storedState") == before + 1));
        assertTrue(st(), GameHost.waitFor(3000, () -> (GameHost.numOf(terminal, "flags") & 0x80) != 0));
        assertTrue(st(), GameHost.waitFor(3000, () -> GameHost.numOf(door, "animId") != 0));
        // The count message pauses the game until the right soft key skips it.
        assertTrue(st(), GameHost.waitFor(3000, () -> GameHost.num("MainCanvas", "gameState") == 3));
        for (int i = 0; i < 10 && GameHost.num("MainCanvas", "gameState") == 3; ++i) {
            Thread.sleep(700);
            GameHost.key(-8);
        }
        assertTrue(st(), GameHost.waitFor(3000, () -> GameHost.num("MainCanvas", "gameState") == 0));
    }
}
