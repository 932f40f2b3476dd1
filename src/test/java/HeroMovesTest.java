/*
 * Drives the hero through each move at a spot of level 1's map found by tile value. The helper
 * presses or holds a key and collects every animation id seen meanwhile, and each test then checks
 * those ids or the hero's height, layer or breath. The level starts once for the class, so each
 * test first moves the hero with placeHero.
 */
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** The hero's moves, each where level 1's map offers it. */
public class HeroMovesTest {
    @BeforeClass
    public static void toLevel() throws Exception {
        GameHost.toLevel(0);
    }

    /** The animations the hero plays while code is held for ms, or tapped when ms is 0. */
    private static Set<Integer> anims(int code, int ms) throws Exception {
        Set<Integer> seen = new HashSet<>();
        Object hero = GameHost.hero();
        // A tap presses and releases at once and then watches for 1500 ms. A hold keeps the key
        // down for the whole window until release ends it.
        if (ms == 0) {
            GameHost.key(code);
            ms = 1500;
        } else {
            GameHost.hold(code);
        }
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            seen.add(GameHost.numOf(hero, "animId"));
        }
        GameHost.release(code);
        return seen;
    }

    private static int y() throws Exception {
        return GameHost.heroNum("posY");
    }

    @Test
    public void heroStandsWalksRunsAndJumps() throws Exception {
        Object hero = GameHost.hero();
        GameHost.placeHero(60, 199);
        Thread.sleep(500);
        int x = GameHost.numOf(hero, "posX");
        assertTrue(anims(0, 0).isEmpty() || y() == 199);
        Set<Integer> moving = anims(-4, 1500);
        // With no guard in view he breaks into a run at once; near guards he walks first.
        assertTrue(moving.toString(), moving.contains(4) || moving.contains(5));
        assertTrue(GameHost.numOf(hero, "posX") > x + 40);
        GameHost.placeHero(60, 199);
        // top is a one-cell array so the lambda can lower it. Because the check never holds,
        // waitFor just samples the highest point, the smallest y, for the full 1500 ms.
        int[] top = { 199 };
        GameHost.key(-1);
        GameHost.waitFor(1500, () -> {
            top[0] = Math.min(top[0], y());
            return false;
        });
        assertTrue("jumped to " + top[0], top[0] < 185);
        assertTrue(GameHost.waitFor(2000, () -> y() == 199));
    }

    @Test
    public void heroEntersTheBackgroundThroughADoorway() throws Exception {
        int[] door = GameHost.findTile(3);
        GameHost.placeHero(door[0] + 10, 199);
        int layer = GameHost.heroNum("layer");
        anims(-1, 0);
        assertTrue(GameHost.heroNum("layer") < layer);
        anims(-2, 0);
    }

    @Test
    public void heroSwimsAndLosesBreath() throws Exception {
        int[] water = GameHost.findTile(6);
        // Cells are 20 px, so water[1] + 59 puts the feet on the last pixel row of the third cell
        // down. For example, water[1] = 100 gives 159, the bottom of rows 100-159.
        GameHost.placeHero(water[0] + 30, water[1] + 59);
        assertTrue(GameHost.waitFor(3000, () -> GameHost.heroNum("breath") < 90));
    }

    @Test
    public void heroClimbsTheLadder() throws Exception {
        int[] ladder = GameHost.findTile(5);
        // The foot of the ladder is its lowest cell of the column found.
        GameHost.placeHero(ladder[0] + 10, 259);
        GameHost.setOf(GameHost.hero(), "facingLeft", Boolean.FALSE);
        Set<Integer> seen = anims(-1, 2500);
        assertTrue(seen.toString(), y() < 259 - 40);
    }

    @Test
    public void heroHangsFromTheBar() throws Exception {
        int[] bar = GameHost.findTile(4);
        // y 119 is the last pixel row of map row 5 (rows 100 to 119). An up tap there is expected
        // to show anim 73 or 58 and lift the hero.
        GameHost.placeHero(bar[0] + 10, 119);
        Set<Integer> seen = anims(-1, 0);
        assertTrue(seen.toString(), seen.contains(73) || seen.contains(58));
        assertTrue(y() < 119);
    }

    @Test
    public void heroCrawlsInTheDuct() throws Exception {
        int[] duct = GameHost.findTile(-125);
        GameHost.placeHero(duct[0] + 30, 199);
        Set<Integer> seen = anims(-1, 0);
        assertTrue(seen.toString(), seen.contains(96));
        Set<Integer> crawl = anims(-4, 800);
        assertTrue(crawl.toString(), crawl.contains(18));
    }
}
