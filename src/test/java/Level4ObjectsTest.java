/*
 * Checks the objects of level index 3 on the running game through GameHost, in the same pattern:
 * place and turn the hero, send or hold key codes, and poll fields with timed waits. Tests run in
 * name order on one shared game. So aSearchlight sees the light before aSmoke blinds it, and the
 * hero's place and pellet count carry from one test to the next. Tests that can raise the alarm or
 * hurt the hero call calm, and the crawl test writes the health back, so later tests start
 * undisturbed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 4 (index 3, the Dam): smoke pellets 2 and searchlight 3, drone 7 and sensor 11, wall laser
 * turret 15, junction box 16, cabinet 17, hanging crate 19 over guard 20, breaker 21 and goal 22.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Level4ObjectsTest {
    @BeforeClass
    public static void toLevel() throws Exception {
        GameHost.toLevel(3);
    }

    private static int pellets() throws Exception {
        // The pellet count is element 0 of slot 3 in Hero's weaponSlots table. The pickup at x 120
        // brings it to 3, and a throw lowers it by one.
        return ((int[][]) GameHost.get("Hero", "weaponSlots"))[3][0];
    }

    @Test
    public void aSearchlightSpotsTheHero() throws Exception {
        GameHost.calm();
        GameHost.placeHero(330, 199);
        assertTrue("spotted in the beam", GameHost.waitFor(8000, GameHost::alarm));
        GameHost.calm();
    }

    @Test
    public void aSmokePelletThrownIntoTheLightBlindsTheSearchlight() throws Exception {
        Object light = GameHost.sprite(3);
        GameHost.placeHero(120, 199);
        assertTrue("three pellets", GameHost.waitFor(3000, () -> pellets() == 3));
        // The pickup notice holds the game (state 13, then 18, up to 40 ticks each) and clears
        // the keys when it ends: a '*' pressed before that is lost.
        assertTrue(GameHost.waitFor(15000, () -> GameHost.num("MainCanvas", "gameState") == 0));
        GameHost.placeHero(190, 199);
        GameHost.setOf(GameHost.hero(), "facingLeft", Boolean.FALSE);
        GameHost.calm();
        // Key code 42 is the '*' named above; the count dropping to 2 confirms the throw.
        GameHost.key(42);
        assertTrue("thrown", GameHost.waitFor(3000, () -> pellets() == 2));
        // Landing in the light's bounds, the smoke blinds it (state 3: 10 ticks, then 2: 100 ticks).
        assertTrue("blinded", GameHost.waitFor(5000, () -> GameHost.numOf(light, "state") == 2));
        GameHost.placeHero(330, 199);
        // It keeps sweeping over him, but a blind light spots nothing.
        int looks = 0;
        // Counts 20 ms samples while the light stays blind, asserting no alarm in each. More than
        // ten samples show the hero really stood under a blind light, not only after it recovered.
        for (; GameHost.numOf(light, "state") == 2; ++looks) {
            assertFalse("spotted while blind", GameHost.alarm());
            Thread.sleep(20);
        }
        assertTrue("still blind with the hero under it", looks > 10);
        // Once state leaves 2 the light must spot him again, showing the blinding wears off.
        assertTrue("it sees again", GameHost.waitFor(8000, GameHost::alarm));
        GameHost.calm();
    }

    @Test
    public void bLitSensorRaisesTheAlarmMeter() throws Exception {
        Object sensor = GameHost.sprite(11);
        GameHost.calm();
        GameHost.placeHero(800, 199);
        // The sensor's lit state is latched because it may light and go dark again during the 20 s
        // wait.
        boolean[] lit = { false };
        assertTrue(GameHost.waitFor(20000, () -> {
            lit[0] |= GameHost.numOf(sensor, "state") == 1;
            return GameHost.num("MainCanvas", "progress") > 0 || GameHost.alarm();
        }));
        assertTrue(lit[0] || GameHost.numOf(sensor, "state") == 1);
        // Moves him on to x 870 before calm, so the next test does not start inside the sensor.
        GameHost.placeHero(870, 199);
        GameHost.calm();
    }

    @Test
    public void cCrawlingPassesUnderTheTurretBeamStandingDoesNot() throws Exception {
        Object hero = GameHost.hero();
        GameHost.placeHero(1180, 199);
        GameHost.calm();
        int health = GameHost.numOf(hero, "health");
        // Holding -2 for 400 ms before -4 gets him down before he moves. -2 stays held through the
        // crawl and the checks after it.
        GameHost.hold(-2);
        Thread.sleep(400);
        GameHost.hold(-4);
        boolean crawled = GameHost.waitFor(8000, () -> GameHost.numOf(hero, "posX") > 1300);
        GameHost.release(-4);
        assertTrue("crawled to x " + GameHost.numOf(hero, "posX"), crawled);
        assertFalse(GameHost.alarm());
        // Unchanged health and no alarm show the beam missed him while he crawled.
        assertEquals(health, GameHost.numOf(hero, "health"));
        GameHost.release(-2);
        GameHost.placeHero(1320, 199);
        // Standing at x 1320 in the beam must either raise the alarm or cost health.
        assertTrue("standing in the beam", GameHost.waitFor(3000, () -> GameHost.alarm() || GameHost.numOf(hero, "health") < health));
        GameHost.placeHero(1470, 199);
        GameHost.setOf(hero, "health", health);
        GameHost.calm();
    }

    @Test
    public void dJunctionBoxReactsWhenTheHeroIsNear() throws Exception {
        Object box = GameHost.sprite(16);
        GameHost.placeHero(1470, 199);
        // At x 1470 the box shows animId 3; 60 px closer it must switch to 4.
        assertEquals(3, GameHost.numOf(box, "animId"));
        GameHost.placeHero(1530, 199);
        assertTrue(GameHost.waitFor(3000, () -> GameHost.numOf(box, "animId") == 4));
    }

    @Test
    public void eShotTipsTheCabinetAndDropsTheCrateOnTheGuard() throws Exception {
        Object cabinet = GameHost.sprite(17);
        GameHost.placeHero(1560, 199);
        GameHost.setOf(GameHost.hero(), "facingLeft", Boolean.FALSE);
        // Saves the cabinet's animId before the shot, so any change counts as tipping.
        int anim = GameHost.numOf(cabinet, "animId");
        GameHost.key(-5);
        assertTrue("the cabinet tips", GameHost.waitFor(3000, () -> GameHost.numOf(cabinet, "animId") != anim));
        Object crate = GameHost.sprite(19);
        Object guard = GameHost.sprite(20);
        int crateAnim = GameHost.numOf(crate, "animId");
        GameHost.placeHero(1650, 199);
        GameHost.setOf(GameHost.hero(), "facingLeft", Boolean.FALSE);
        GameHost.key(-5);
        assertTrue("the crate drops", GameHost.waitFor(3000, () -> GameHost.numOf(crate, "animId") != crateAnim));
        assertTrue("the guard goes down", GameHost.waitFor(3000, () -> GameHost.numOf(guard, "health") <= 0));
        GameHost.calm();
    }

    @Test
    public void fBreakerWakesTheGoal() throws Exception {
        Object breaker = GameHost.sprite(21);
        Object goal = GameHost.sprite(22);
        GameHost.placeHero(1820, 199);
        // A second at x 1820, before the breaker is used, must leave screen 4 and gameState short
        // of 9, so walking up alone does not reach the goal.
        Thread.sleep(1000);
        assertEquals(4, GameHost.num("MainCanvas", "screen"));
        assertTrue(GameHost.num("MainCanvas", "gameState") != 9);
        GameHost.placeHero(1860, 199);
        // Fire is held until the breaker reaches state 3 or 4 s pass; the assert after the release
        // reports a timeout.
        GameHost.hold(-5);
        GameHost.waitFor(4000, () -> GameHost.numOf(breaker, "state") == 3);
        GameHost.release(-5);
        assertEquals(3, GameHost.numOf(breaker, "state"));
        // gameState 9 is taken as the goal waking once the breaker is thrown.
        assertTrue(GameHost.waitFor(10000, () -> GameHost.num("MainCanvas", "gameState") == 9));
    }
}
