/*
 * Runs three fights against level 1's guards in one level session that is started once for the
 * class. Each test therefore inherits the positions, health and alarm the previous one left, and
 * name order runs the patrol test first, then the grab, then the shot. Each test moves the hero
 * with placeHero and then polls game fields until an expected change shows or the wait times out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The guards of level 1: sprite 3 patrols from x 270 to 450, sprite 5 stands at x 1480 facing left. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GuardTest {
    @BeforeClass
    public static void toLevel() throws Exception {
        GameHost.toLevel(0);
    }

    @Test
    public void heroShootsAGuardWithHisStartingWeapon() throws Exception {
        Object guard = GameHost.sprite(3);
        // Rounds sit in entry 0 of the active slot, and the lambda rereads the array captured
        // here, so it sees the count drop only if the game updates this same array.
        int[][] slots = (int[][]) GameHost.get("Hero", "weaponSlots");
        int rounds = slots[GameHost.num("Hero", "activeSlot")][0];
        assertTrue(rounds > 0);
        // The hero stands 120 px left of the guard and is turned right, so he faces the guard at
        // range.
        GameHost.placeHero(GameHost.numOf(guard, "posX") - 120, 199);
        GameHost.setOf(GameHost.hero(), "facingLeft", Boolean.FALSE);
        int health = GameHost.numOf(guard, "health");
        GameHost.key(-5);
        assertTrue(GameHost.waitFor(3000, () -> slots[GameHost.num("Hero", "activeSlot")][0] == rounds - 1));
        assertTrue(GameHost.waitFor(3000, () -> GameHost.numOf(guard, "health") < health));
    }

    @Test
    public void guardPatrolsThenSpotsChasesAndAttacksTheHeroAndRaisesTheAlarm() throws Exception {
        Object guard = GameHost.sprite(3);
        GameHost.placeHero(60, 199);
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (int i = 0; i < 20; ++i) {
            min = Math.min(min, GameHost.numOf(guard, "posX"));
            max = Math.max(max, GameHost.numOf(guard, "posX"));
            Thread.sleep(150);
        }
        assertTrue("the guard walks his path", max - min > 30);
        int health = GameHost.heroNum("health");
        // Standing 60 px on the side the guard faces puts the hero where he can be spotted. First
        // the meter or the alarm must rise, then the alarm must be on.
        GameHost.placeHero(GameHost.numOf(guard, "posX") + (GameHost.numOf(guard, "facingLeft") == 1 ? -60 : 60), 199);
        assertTrue(GameHost.waitFor(8000, () -> GameHost.num("MainCanvas", "progress") > 0 || GameHost.alarm()));
        assertTrue(GameHost.waitFor(8000, () -> GameHost.alarm()));
        assertTrue(GameHost.waitFor(8000, () -> GameHost.heroNum("health") < health));
        assertTrue(((int[]) GameHost.get("MainCanvas", "stats"))[3] > 0);
        GameHost.placeHero(60, 199);
    }

    @Test
    public void heroGrabsAGuardFromBehindAndKnocksHimOut() throws Exception {
        Object guard = GameHost.sprite(5);
        // Placing the hero near the guard first lets the camera settle so the guard is awake.
        // setPosition then moves the hero the last step without waiting.
        GameHost.placeHero(1400, 99);
        Object hero = GameHost.hero();
        // Behind him: he faces left, so the hero comes from the right, facing left too.
        int x = GameHost.numOf(guard, "posX") + (GameHost.numOf(guard, "facingLeft") == 1 ? 14 : -14);
        GameHost.call(hero, null, "setPosition", x, 99);
        GameHost.setOf(hero, "facingLeft", GameHost.of(guard, "facingLeft"));
        GameHost.key(-5);
        assertTrue(GameHost.waitFor(2000, () -> GameHost.of(hero, "target") == guard));
        // Up to four more presses 400 ms apart, stopping once the guard's health reaches 0.
        for (int i = 0; i < 4 && GameHost.numOf(guard, "health") > 0; ++i) {
            GameHost.key(-5);
            Thread.sleep(400);
        }
        assertTrue(GameHost.waitFor(4000, () -> GameHost.numOf(guard, "health") <= 0));
        assertEquals(Boolean.FALSE, GameHost.call(guard, null, "isAlive"));
    }
}
