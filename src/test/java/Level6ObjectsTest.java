import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 6 (index 5): a terminal (68), the switch and its ladder (28, 66), the valve (71) and the rising water (69). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Level6ObjectsTest {
    /**
     * Loaded once for the class; the tests run in name order (a, b, c) on the same level, so each
     * one starts where the one before left off.
     */
    @BeforeClass
    public static void toLevel() throws Exception {
        GameHost.toLevel(5);
    }

    /** Stands the hero on sprite i and holds fire until the use meter has run. */
    private static void use(Object object) throws Exception {
        // The hero is stood on the object's own position.
        GameHost.placeHero(GameHost.numOf(object, "posX"), GameHost.numOf(object, "posY"));
        // Fire is held for 2.5 s so the use meter can finish, then released so no key stays held
        // into the next step.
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
        int before = GameHost.heroNum("objectiveCount");
        use(terminal);
        // One use adds exactly one to the count.
        assertTrue(GameHost.heroState(), GameHost.waitFor(3000, () -> GameHost.heroNum("objectiveCount") == before + 1));
        assertTrue(GameHost.heroState(), GameHost.waitFor(3000, () -> (GameHost.numOf(terminal, "flags") & 0x80) != 0));
        assertTrue(GameHost.heroState(), GameHost.waitFor(3000, () -> GameHost.numOf(door, "animId") != 0));
        // The count message pauses the game until the right soft key skips it.
        assertTrue(GameHost.heroState(), GameHost.waitFor(3000, () -> GameHost.num("MainCanvas", "gameState") == 3));
        // At most 10 presses, 700 ms apart, and none once the state leaves 3, so a message that
        // never clears fails at the next assert and no extra press reaches the running game.
        for (int i = 0; i < 10 && GameHost.num("MainCanvas", "gameState") == 3; ++i) {
            Thread.sleep(700);
            GameHost.key(-8);
        }
        assertTrue(GameHost.heroState(), GameHost.waitFor(3000, () -> GameHost.num("MainCanvas", "gameState") == 0));
    }

    /**
     * Used only in failure messages, to show the ladder's state when a wait times out.
     */
    private static String dump(Object o) throws Exception {
        String r = "";
        for (String f : new String[] { "animId", "flags", "active", "animFinished", "nextAnim", "frameIndex", "state", "posX", "posY" }) {
            r += " " + f + " " + GameHost.numOf(o, f);
        }
        return r;
    }

    @Test
    public void bSwitchDropsTheLadderThatTheHeroClimbs() throws Exception {
        Object lever = GameHost.sprite(5);
        Object ladder = GameHost.sprite(6);
        assertEquals(28, GameHost.numOf(lever, "type"));
        assertEquals(66, GameHost.numOf(ladder, "type"));
        // 10 px in from the ladder's posX is a column inside it; foot is its posY.
        int x = GameHost.numOf(ladder, "posX") + 10;
        int foot = GameHost.numOf(ladder, "posY");
        // No ladder tile above the foot before the switch, so the tiles checked below must come
        // from the drop.
        assertTrue(GameHost.tile(x, foot - 20) != 2);
        use(lever);
        assertTrue(GameHost.heroState(), GameHost.waitFor(3000, () -> GameHost.numOf(lever, "state") == 3));
        // The switch made the ladder fall (anim 5); when the hero comes to it, it ends the fall, is
        // done for good (0x80) and leaves ladder tiles (2) in its column.
        assertEquals(5, GameHost.numOf(ladder, "animId"));
        GameHost.placeHero(x, 539);
        assertTrue(GameHost.heroState() + dump(ladder), GameHost.waitFor(5000, () -> (GameHost.numOf(ladder, "flags") & 0x80) != 0));
        assertEquals(0, GameHost.numOf(ladder, "animId"));
        // Four tiles in 20 px steps: foot, foot-20, foot-40 and foot-60.
        for (int y = foot; y > foot - 80; y -= 20) {
            assertEquals("y " + y, 2, GameHost.tile(x, y));
        }
        // Placed again so the climb starts at the foot of the column, facing right.
        GameHost.placeHero(x, 539);
        GameHost.setOf(GameHost.hero(), "facingLeft", Boolean.FALSE);
        GameHost.hold(-1);
        // The key is released before the assert, so a failed climb does not leave it held for the
        // next test.
        boolean up = GameHost.waitFor(6000, () -> GameHost.heroNum("posY") < 480);
        GameHost.release(-1);
        assertTrue(GameHost.heroState(), up);
    }

    @Test
    public void cValveLowersALadderAndFloodsTheRoom() throws Exception {
        Object valve = GameHost.sprite(12);
        Object ladder = GameHost.sprite(13);
        Object water = GameHost.sprite(15);
        assertEquals(71, GameHost.numOf(valve, "type"));
        assertEquals(66, GameHost.numOf(ladder, "type"));
        assertEquals(69, GameHost.numOf(water, "type"));
        // Null before the valve, so the next wait shows the valve set it.
        assertTrue(GameHost.get("Sprite", "risingWater") == null);
        int x = GameHost.numOf(ladder, "posX") + 10;
        int foot = GameHost.numOf(ladder, "posY");
        use(valve);
        assertTrue(GameHost.heroState(), GameHost.waitFor(3000, () -> (GameHost.numOf(valve, "flags") & 0x80) != 0));
        // Through the trigger it links, the valve starts the water: the surface rises from the floor.
        assertTrue(GameHost.heroState(), GameHost.waitFor(3000, () -> GameHost.get("Sprite", "risingWater") == water));
        // The start height is read once the water is linked; a smaller posY means higher water, so
        // 10 px less means it has risen.
        int surface = GameHost.numOf(water, "posY");
        assertTrue(GameHost.heroState(), GameHost.waitFor(3000, () -> GameHost.numOf(water, "posY") < surface - 10));
        // The valve's other link, the ladder, ends its fall at the latest when the hero comes to it.
        GameHost.placeHero(x, 559);
        assertTrue(GameHost.heroState() + dump(ladder), GameHost.waitFor(3000, () -> GameHost.tile(x, foot - 20) == 2));
        // Left in the room, the hero runs out of breath under the water and is hurt.
        int health = GameHost.heroNum("health");
        // 40 s gives the breath time to run out; the message shows the water level and breath on
        // failure.
        assertTrue(GameHost.heroState() + " water " + GameHost.numOf(water, "posY") + " breath " + GameHost.heroNum("breath"),
            GameHost.waitFor(40000, () -> GameHost.heroNum("health") < health));
    }
}
