import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 5 (index 4): proximity mines, barrel and slab, charge points, the partner's leg-up, the
 * vault over the crate, the rappel rope, the hook, the moving platform, the patrol mine.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Level5ObjectsTest {
    @BeforeClass
    public static void toLevel() throws Exception {
        GameHost.toLevel(4);
    }

    /** Puts the hero at (x, y) facing right. */
    private static void place(int x, int y) throws Exception {
        GameHost.placeHero(x, y);
        GameHost.setOf(GameHost.hero(), "facingLeft", false);
        Thread.sleep(200);
    }

    @Test
    public void aChargePointAddsACharge() throws Exception {
        Object point = GameHost.sprite(1);
        assertEquals(58, GameHost.numOf(point, "type"));
        int before = GameHost.heroNum("objectiveCount");
        // Put on the point itself.
        place(GameHost.numOf(point, "posX"), GameHost.numOf(point, "posY"));
        assertTrue(GameHost.waitFor(3000, () -> GameHost.heroNum("objectiveCount") == before + 1));
        // After its 12-tick countdown the point is used up and hidden.
        assertTrue(GameHost.waitFor(4000, () -> (GameHost.numOf(point, "flags") & 0xC0) == 0xC0));
        // Half a second later the count is still before + 1: the point counts once.
        Thread.sleep(500);
        assertEquals(before + 1, GameHost.heroNum("objectiveCount"));
    }

    @Test
    public void bAShotProximityMineExplodesAndChainsTheNextOne() throws Exception {
        Object first = GameHost.sprite(3);
        Object second = GameHost.sprite(4);
        assertEquals(9, GameHost.numOf(first, "type"));
        // He stands 90 px left of the mine and crouches 600 ms before firing. His health must stay
        // the same through both blasts.
        place(GameHost.numOf(first, "posX") - 90, GameHost.numOf(first, "posY"));
        int health = GameHost.heroNum("health");
        GameHost.hold(-2);
        Thread.sleep(600);
        GameHost.key(-5);
        Thread.sleep(300);
        GameHost.release(-2);
        assertTrue(GameHost.waitFor(5000, () -> (GameHost.numOf(first, "flags") & 0x40) != 0));
        assertTrue(GameHost.waitFor(5000, () -> (GameHost.numOf(second, "flags") & 0x40) != 0));
        assertEquals(health, GameHost.heroNum("health"));
    }

    @Test
    public void cAShotBarrelBlowsTheFloorHatch() throws Exception {
        Object barrel = GameHost.sprite(6);
        Object slab = GameHost.sprite(7);
        assertEquals(29, GameHost.numOf(barrel, "type"));
        assertEquals(36, GameHost.numOf(slab, "type"));
        // The tile under the slab is solid before the blast. After it, both tiles at x 1045 and
        // 1065 must be empty.
        assertTrue(GameHost.tile(1045, 185) != 0);
        place(GameHost.numOf(barrel, "posX") - 100, GameHost.numOf(barrel, "posY"));
        GameHost.key(-5);
        assertTrue(GameHost.waitFor(5000, () -> (GameHost.numOf(barrel, "flags") & 0x80) != 0));
        assertTrue(GameHost.waitFor(3000, () -> GameHost.tile(1045, 185) == 0
            && GameHost.tile(1065, 185) == 0));
    }

    @Test
    public void dThePartnerGivesALegUpOntoTheWall() throws Exception {
        Object partner = GameHost.sprite(12);
        assertEquals(3, GameHost.numOf(partner, "type"));
        int x = GameHost.numOf(partner, "posX");
        int y = GameHost.numOf(partner, "posY");
        // 50 px left of the partner, moving right into it.
        place(x - 50, y);
        GameHost.hold(-4);
        boolean up = GameHost.waitFor(5000, () -> GameHost.heroNum("posY") < y - 40);
        GameHost.release(-4);
        assertTrue(GameHost.heroState(), up);
        // He is put against the wall, hands on its top (row 8 top, y 160).
        assertTrue(GameHost.heroState(), GameHost.waitFor(5000, () -> GameHost.heroNum("posY") <= 220 && GameHost.heroNum("posX") >= x));
    }

    @Test
    public void eTheHeroVaultsOverTheCrate() throws Exception {
        Object crate = GameHost.sprite(13);
        assertEquals(39, GameHost.numOf(crate, "type"));
        int x = GameHost.numOf(crate, "posX");
        int y = GameHost.numOf(crate, "posY");
        place(x - 30, y);
        GameHost.key(-1);
        // Up at the crate: reach (10), then the vault (40) from the crate's near top edge ...
        assertTrue(GameHost.heroState(), GameHost.waitFor(3000, () -> GameHost.heroNum("animId") == 40));
        // During the vault he is more than 15 px above the crate's y and still short of its x.
        assertTrue(GameHost.heroState(), GameHost.heroNum("posY") < y - 15 && GameHost.heroNum("posX") < x);
        // ... down past its far side onto the floor.
        assertTrue(GameHost.heroState(), GameHost.waitFor(6000, () -> GameHost.heroNum("animId") == 0 && GameHost.heroNum("posX") >= x + 15));
        // He lands back at the crate's y, the floor level.
        assertEquals(GameHost.heroState(), y, GameHost.heroNum("posY"));
    }

    @Test
    public void fTheRopeLowersTheHeroOverTheLanding() throws Exception {
        Object rope = GameHost.sprite(15);
        assertEquals(41, GameHost.numOf(rope, "type"));
        int x = GameHost.numOf(rope, "posX");
        int y = GameHost.numOf(rope, "posY");
        place(x, y);
        GameHost.key(-5);
        assertTrue(GameHost.heroState(), GameHost.waitFor(3000, () -> (GameHost.numOf(rope, "flags") & 0x40) != 0));
        // He hangs out over the landing floor, well below the roof edge.
        assertTrue(GameHost.heroState(), GameHost.waitFor(5000, () -> GameHost.heroNum("posY") > y + 60 && GameHost.heroNum("posX") > x + 40));
        // Hanging (85/129), fire lets go onto the landing floor (y 299).
        assertTrue(GameHost.heroState(), GameHost.waitFor(5000, () -> GameHost.heroNum("animId") == 85 || GameHost.heroNum("animId") == 129));
        // A 500 ms pause so the fire press comes while he hangs.
        Thread.sleep(500);
        GameHost.key(-5);
        assertTrue(GameHost.heroState(), GameHost.waitFor(5000, () -> GameHost.heroNum("posY") == 299));
    }

    @Test
    public void gTheHookCarriesTheHeroOverTheChasm() throws Exception {
        Object hook = GameHost.sprite(17);
        assertEquals(55, GameHost.numOf(hook, "type"));
        int x = GameHost.numOf(hook, "posX");
        // 299 is the floor y the later checks use.
        place(x, 299);
        // The trigger under it wakes it (0x80 cleared); up under it hangs him from it.
        assertTrue(GameHost.heroState(), GameHost.waitFor(3000, () -> (GameHost.numOf(hook, "flags") & 0x80) == 0));
        GameHost.key(-1);
        assertTrue(GameHost.heroState(), GameHost.waitFor(3000, () -> GameHost.heroNum("animId") == 87));
        assertTrue(GameHost.heroState(), GameHost.waitFor(10000, () -> GameHost.heroNum("posX") > x + 200));
        // Carried along, he stays within 8 px of the hook's x.
        assertEquals(GameHost.heroState(), GameHost.numOf(hook, "posX"), GameHost.heroNum("posX"), 8);
        assertTrue(GameHost.heroState(), GameHost.heroNum("posY") < 299);
        // Down lets go over the far floor.
        assertTrue(GameHost.heroState(), GameHost.waitFor(8000, () -> GameHost.heroNum("posX") >= 2130));
        // Down is pressed only at x 2130 or beyond, over the far floor.
        GameHost.key(-2);
        assertTrue(GameHost.heroState(), GameHost.waitFor(5000, () -> GameHost.heroNum("posY") == 299 && GameHost.heroNum("animId") != 87));
    }

    @Test
    public void hThePlatformCarriesTheHeroUpToTheLedge() throws Exception {
        Object platform = GameHost.sprite(19);
        assertEquals(56, GameHost.numOf(platform, "type"));
        int x = GameHost.numOf(platform, "posX");
        // 45 px left of the platform, on the floor.
        place(x - 45, 299);
        // It rests at the bottom of its run (within 6 px of the floor) for 30 ticks, while he
        // walks onto its right half (the step up onto the ledge needs the ledge 22 px ahead).
        assertTrue(GameHost.heroState(), GameHost.waitFor(15000, () -> GameHost.numOf(platform, "posY") >= 290 && GameHost.numOf(platform, "waitTimer") >= 20));
        GameHost.hold(-4);
        // x + 6 puts him on its right half.
        boolean on = GameHost.waitFor(3000, () -> GameHost.heroNum("posX") >= x + 6);
        GameHost.release(-4);
        assertTrue(GameHost.heroState(), on);
        // It carries him up, his feet on its top ...
        assertTrue(GameHost.heroState() + " platform y " + GameHost.numOf(platform, "posY"), GameHost.waitFor(8000, () -> GameHost.heroNum("posY") < 230));
        // His feet stay within 3 px of the platform's top.
        assertEquals(GameHost.heroState(), GameHost.numOf(platform, "posY"), GameHost.heroNum("posY"), 3);
        // ... and from its top stop up/2 steps him onto the exit ledge (top y 180).
        assertTrue(GameHost.heroState(), GameHost.waitFor(5000, () -> GameHost.numOf(platform, "waitTimer") > 0 && GameHost.numOf(platform, "posY") < 215));
        GameHost.key(-1);
        // 179 is one pixel above the ledge top (180), at x 2280 or beyond.
        assertTrue(GameHost.heroState(), GameHost.waitFor(3000, () -> GameHost.heroNum("posY") == 179 && GameHost.heroNum("posX") >= 2280));
    }

    @Test
    public void iThePatrolMineBlastsAStandingHero() throws Exception {
        Object mine = GameHost.sprite(2);
        assertEquals(8, GameHost.numOf(mine, "type"));
        int health = GameHost.heroNum("health");
        // He stands in its run (spawn x 450 +- 90, 2 px/tick), 60 px right of its spawn point.
        place(GameHost.numOf(mine, "savedX") + 60, 179);
        // It drifts into him (a standing hero's head is in its path), explodes and takes 70.
        assertTrue(GameHost.heroState(), GameHost.waitFor(15000, () -> (GameHost.numOf(mine, "flags") & 0x40) != 0));
        // Exactly 70 is lost, so only one blast reaches him.
        assertEquals(GameHost.heroState(), health - 70, GameHost.heroNum("health"));
    }
}
