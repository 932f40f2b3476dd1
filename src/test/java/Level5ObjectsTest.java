import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 5 (index 4): proximity mines, barrel and slab, charge points, the partner's leg-up, the
 * rappel rope.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Level5ObjectsTest {
    @BeforeClass
    public static void toLevel() throws Exception {
        GameHost.toLevel(4);
    }

    private static Object hero() throws Exception {
        return GameHost.hero();
    }

    private static int heroNum(String field) throws Exception {
        return GameHost.numOf(hero(), field);
    }

    /** Puts the hero at (x, y) facing right. */
    private static void place(int x, int y) throws Exception {
        GameHost.placeHero(x, y);
        GameHost.setOf(hero(), "facingLeft", false);
        Thread.sleep(200);
    }

    private static String st() throws Exception {
        return "hero x " + heroNum("posX") + " y " + heroNum("posY") + " anim " + heroNum("animId") + " hp " + heroNum("health")
            + " state " + GameHost.num("MainCanvas", "gameState") + " screen " + GameHost.num("MainCanvas", "screen");
    }

    @Test
    public void aChargePointAddsACharge() throws Exception {
        Object point = GameHost.sprite(1);
        assertEquals(58, GameHost.numOf(point, "type"));
        int before = heroNum("storedState");
        place(GameHost.numOf(point, "posX"), GameHost.numOf(point, "posY"));
        assertTrue(GameHost.waitFor(3000, () -> heroNum("storedState") == before + 1));
        // After its 12-tick countdown the point is used up and hidden.
        assertTrue(GameHost.waitFor(4000, () -> (GameHost.numOf(point, "flags") & 0xC0) == 0xC0));
        Thread.sleep(500);
        assertEquals(before + 1, heroNum("storedState"));
    }

    @Test
    public void bAShotProximityMineExplodesAndChainsTheNextOne() throws Exception {
        Object first = GameHost.sprite(3);
        Object second = GameHost.sprite(4);
        assertEquals(9, GameHost.numOf(first, "type"));
        place(GameHost.numOf(first, "posX") - 90, GameHost.numOf(first, "posY"));
        int health = heroNum("health");
        GameHost.hold(-2);
        Thread.sleep(600);
        GameHost.key(-5);
        Thread.sleep(300);
        GameHost.release(-2);
        assertTrue(GameHost.waitFor(5000, () -> (GameHost.numOf(first, "flags") & 0x40) != 0));
        assertTrue(GameHost.waitFor(5000, () -> (GameHost.numOf(second, "flags") & 0x40) != 0));
        assertEquals(health, heroNum("health"));
    }

    @Test
    public void cAShotBarrelBlowsTheFloorHatch() throws Exception {
        Object barrel = GameHost.sprite(6);
        Object slab = GameHost.sprite(7);
        assertEquals(29, GameHost.numOf(barrel, "type"));
        assertEquals(36, GameHost.numOf(slab, "type"));
        assertTrue(((Number) GameHost.call(null, "MainCanvas", "tileValueAt", 1045, 185)).intValue() != 0);
        place(GameHost.numOf(barrel, "posX") - 100, GameHost.numOf(barrel, "posY"));
        GameHost.key(-5);
        assertTrue(GameHost.waitFor(5000, () -> (GameHost.numOf(barrel, "flags") & 0x80) != 0));
        assertTrue(GameHost.waitFor(3000, () -> ((Number) GameHost.call(null, "MainCanvas", "tileValueAt", 1045, 185)).intValue() == 0
            && ((Number) GameHost.call(null, "MainCanvas", "tileValueAt", 1065, 185)).intValue() == 0));
    }

    @Test
    public void dThePartnerGivesALegUpOntoTheWall() throws Exception {
        Object partner = GameHost.sprite(12);
        assertEquals(3, GameHost.numOf(partner, "type"));
        int x = GameHost.numOf(partner, "posX");
        int y = GameHost.numOf(partner, "posY");
        place(x - 50, y);
        GameHost.hold(-4);
        boolean up = GameHost.waitFor(5000, () -> heroNum("posY") < y - 40);
        GameHost.release(-4);
        assertTrue(st(), up);
        // He is put against the wall, hands on its top (row 8 top, y 160).
        assertTrue(st(), GameHost.waitFor(5000, () -> heroNum("posY") <= 220 && heroNum("posX") >= x));
    }

    @Test
    public void fTheRopeLowersTheHeroOverTheLanding() throws Exception {
        Object rope = GameHost.sprite(15);
        assertEquals(41, GameHost.numOf(rope, "type"));
        int x = GameHost.numOf(rope, "posX");
        int y = GameHost.numOf(rope, "posY");
        place(x, y);
        GameHost.key(-5);
        assertTrue(st(), GameHost.waitFor(3000, () -> (GameHost.numOf(rope, "flags") & 0x40) != 0));
        // He hangs out over the landing floor, well below the roof edge.
        assertTrue(st(), GameHost.waitFor(5000, () -> heroNum("posY") > y + 60 && heroNum("posX") > x + 40));
        // Hanging (85/129), fire lets go onto the landing floor (y 299).
        assertTrue(st(), GameHost.waitFor(5000, () -> heroNum("animId") == 85 || heroNum("animId") == 129));
        Thread.sleep(500);
        GameHost.key(-5);
        assertTrue(st(), GameHost.waitFor(5000, () -> heroNum("posY") == 299));
    }
}
