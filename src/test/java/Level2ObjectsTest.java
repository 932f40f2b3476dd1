/*
 * Drives the running game through GameHost to check how each object on level index 1 behaves. A
 * test moves or turns the hero, sends or holds key codes, then polls game fields with timed waits
 * and asserts on what it read. All tests share one live game, loaded once by toLevel.
 * NAME_ASCENDING runs them in letter order, so each starts with the hero, camera and objects as
 * the previous test left them. Tests that can set off the alarm call calm before and after, so it
 * does not carry into later checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 2 (index 1, the Embassy): the opening scene (trigger 4, lead 2), the lift's call box 5 and
 * lift 6, ramp 7, cue 8, laser fence 9, switch 15 with door 18, camera cut 19 and objective 17,
 * and camera zone 22 (the office).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Level2ObjectsTest {
    @BeforeClass
    public static void toLevel() throws Exception {
        GameHost.toLevel(1);
    }

    private static int y() throws Exception {
        return GameHost.heroNum("posY");
    }

    private static long frames() throws Exception {
        // frameCounter is read as a boxed Long, which lets a loop be timed in game ticks rather
        // than milliseconds.
        return ((Long) GameHost.get("MainCanvas", "frameCounter")).longValue();
    }

    @Test
    public void aTriggerStartsTheSceneAndTheSoftKeySkipsIt() throws Exception {
        // -1 is the same value the last assert waits for once the scene is skipped, so the test
        // starts before the opening trigger has fired.
        assertEquals(-1, GameHost.num("MainCanvas", "activeScene"));
        GameHost.placeHero(130, 279);
        assertTrue(GameHost.waitFor(5000, () -> GameHost.num("MainCanvas", "activeScene") >= 0));
        assertTrue(GameHost.waitFor(10000, () -> GameHost.get("MainCanvas", "sceneWaiting") == Boolean.TRUE));
        // Skips at most ten scene steps. Each round waits until the scene pauses for input
        // (sceneWaiting) or has ended, then presses -8, and the loop stops as soon as activeScene
        // drops below zero.
        for (int i = 0; i < 10 && GameHost.num("MainCanvas", "activeScene") >= 0; ++i) {
            GameHost.waitFor(5000, () -> GameHost.get("MainCanvas", "sceneWaiting") == Boolean.TRUE
                    || GameHost.num("MainCanvas", "activeScene") < 0);
            GameHost.key(-8);
        }
        assertTrue(GameHost.waitFor(5000, () -> GameHost.num("MainCanvas", "activeScene") == -1));
    }

    @Test
    public void bShotCallBoxBringsTheLiftDownAndItCarriesTheHeroUp() throws Exception {
        Object lift = GameHost.sprite(6);
        int top = GameHost.numOf(lift, "posY");
        // The lift starts high (posY under 150), so a later posY above 260 proves it came down.
        assertTrue(top < 150);
        GameHost.placeHero(290, 279);
        GameHost.setOf(GameHost.hero(), "facingLeft", Boolean.FALSE);
        GameHost.key(-5);
        // An odd animId on call box 5 is taken as the sign that the shot hit it.
        assertTrue(GameHost.waitFor(3000, () -> GameHost.numOf(GameHost.sprite(5), "animId") % 2 == 1));
        assertTrue("the lift comes down", GameHost.waitFor(10000, () -> GameHost.numOf(lift, "posY") > 260));
        // The hero is placed only once the lift's state has moved off 1, then set at the lift's
        // own x on the floor line, y 279.
        assertTrue(GameHost.waitFor(5000, () -> GameHost.numOf(lift, "state") != 1));
        GameHost.placeHero(GameHost.numOf(lift, "posX"), 279);
        assertTrue("the lift carries the hero up", GameHost.waitFor(15000, () -> y() < 160));
        assertTrue(GameHost.numOf(lift, "posY") < 200);
    }

    @Test
    public void cHeroWalksDownAndUpTheRamp() throws Exception {
        GameHost.placeHero(505, 119);
        // A TreeSet keeps each distinct y once, so the counts below are of different heights, not
        // of samples.
        java.util.Set<Integer> ys = new java.util.TreeSet<>();
        GameHost.hold(-4);
        // The condition always returns false, so the wait runs its full 2.5 s and serves only to
        // sample y while the key is held.
        GameHost.waitFor(2500, () -> {
            ys.add(y());
            return false;
        });
        GameHost.release(-4);
        // At least three distinct heights strictly between 125 and 193 show a gradual descent
        // along the slope, rather than a drop from the top (y 119) straight to the bottom.
        assertTrue("down the slope: " + ys, ys.stream().filter(v -> v > 125 && v < 193).count() >= 3);
        assertTrue(GameHost.waitFor(3000, () -> y() > 190));
        int x = GameHost.heroNum("posX");
        ys.clear();
        GameHost.hold(-3);
        GameHost.waitFor(2500, () -> {
            ys.add(y());
            return false;
        });
        GameHost.release(-3);
        assertTrue("from x " + x + " up the slope: " + ys, ys.stream().filter(v -> v > 125 && v < 193).count() >= 3);
        assertTrue(y() < 190);
    }

    @Test
    public void dCueShowsItsText() throws Exception {
        // Clears the current message, so the wait below can only succeed on a message raised by
        // the cue.
        GameHost.set("MainCanvas", "messageId", -1);
        GameHost.placeHero(740, 199);
        assertTrue(GameHost.waitFor(3000, () -> GameHost.num("MainCanvas", "messageId") == 1028));
        assertTrue(GameHost.text(1028).contains("aser"));
    }

    @Test
    public void eLaserFenceBeamRaisesTheAlarm() throws Exception {
        // NAME_ASCENDING puts eLaser before eShot, so this alarm check runs while the fence is
        // still closed. State 2 is the open state the next test waits for.
        Object gate = GameHost.sprite(9);
        GameHost.calm();
        GameHost.placeHero(800, 199);
        assertTrue("touching the beam raises the alarm", GameHost.waitFor(8000, GameHost::alarm));
        assertTrue(GameHost.numOf(gate, "state") != 2);
        GameHost.calm();
    }

    @Test
    public void eShotOpensTheLaserFenceForGood() throws Exception {
        Object gate = GameHost.sprite(9);
        GameHost.calm();
        GameHost.placeHero(740, 199);
        // The ramp test left him facing left (placeHero keeps the facing) and the camera leads
        // the way he faces: the fence (x 800) is then off the view, where shots stop.
        GameHost.setOf(GameHost.hero(), "facingLeft", Boolean.FALSE);
        // With the fence at x 800, this waits until camX exceeds 590.
        assertTrue("the view pans ahead", GameHost.waitFor(5000, () -> GameHost.num("MainCanvas", "camX") + 240 > 830));
        GameHost.key(-5);
        assertTrue("the stun gun opens the fence", GameHost.waitFor(3000, () -> GameHost.numOf(gate, "state") == 2));
        assertTrue(GameHost.waitFor(3000, () -> GameHost.numOf(gate, "animId") == 14));
        // Open for good: it no longer cycles (closed 60 ticks, open 50) nor raises the alarm.
        GameHost.calm();
        GameHost.placeHero(805, 199);
        // 130 ticks is longer than one closed-plus-open cycle (60 + 50 = 110). A fence still
        // cycling would therefore show another animId, or raise the alarm with the hero at x 805
        // inside it.
        long end = frames() + 130;
        while (frames() < end) {
            assertEquals(14, GameHost.numOf(gate, "animId"));
            assertTrue("no alarm in the open fence", !GameHost.alarm());
            Thread.sleep(50);
        }
        assertEquals(2, GameHost.numOf(gate, "state"));
    }

    @Test
    public void fSwitchOpensTheDoorRunsTheCameraCutAndAdvancesTheObjective() throws Exception {
        Object sw = GameHost.sprite(15);
        Object objective = GameHost.sprite(17);
        Object door = GameHost.sprite(18);
        Object cut = GameHost.sprite(19);
        // Bit 0x80 of the objective's flags marks it done, so it must be clear before the switch
        // is used.
        assertTrue((GameHost.numOf(objective, "flags") & 0x80) == 0);
        GameHost.calm();
        GameHost.placeHero(1450, 199);
        // Used by holding fire until the hero's meter fills.
        GameHost.hold(-5);
        // A one-element array lets the lambda latch whether the camera cut was seen, since the cut
        // may start and end while fire is still held.
        boolean[] cutRan = { false };
        GameHost.waitFor(4000, () -> {
            cutRan[0] |= GameHost.get("MainCanvas", "focusSprite") == cut || GameHost.numOf(cut, "active") == 1;
            return false;
        });
        GameHost.release(-5);
        assertEquals(3, GameHost.numOf(sw, "state"));
        assertTrue("objective 1 done", (GameHost.numOf(objective, "flags") & 0x80) != 0);
        // The objective's message holds the game (state 3) until fire.
        for (int i = 0; i < 8 && GameHost.num("MainCanvas", "gameState") == 3; ++i) {
            GameHost.key(-5);
            Thread.sleep(300);
        }
        assertTrue("door opens", GameHost.waitFor(3000, () -> GameHost.numOf(door, "animId") == 1 || (GameHost.numOf(door, "flags") & 0x80) != 0));
        // Passes if the cut was seen while fire was held, or if it has already finished with bit
        // 0x80 set.
        assertTrue("camera cut", GameHost.waitFor(6000, () -> cutRan[0] || (GameHost.numOf(cut, "flags") & 0x80) != 0));
        assertTrue(GameHost.waitFor(10000, () -> (GameHost.numOf(cut, "flags") & 0x80) != 0));
        // From x 1690, walking with -4 must take him past x 1750 within 3 s. The key is released
        // before the assert, so a failure does not leave it held.
        GameHost.placeHero(1690, 199);
        GameHost.hold(-4);
        boolean through = GameHost.waitFor(3000, () -> GameHost.heroNum("posX") > 1750);
        GameHost.release(-4);
        assertTrue("the doorway is passable", through);
    }

    @Test
    public void gOfficeCameraZoneTakesTheCameraBounds() throws Exception {
        // Records camMinX before the hero enters the office, so the wait detects the zone
        // replacing it.
        int min = GameHost.num("MainCanvas", "camMinX");
        GameHost.placeHero(2000, 199);
        assertTrue(GameHost.waitFor(3000, () -> GameHost.num("MainCanvas", "camMinX") != min));
        // The new bounds must lie within x 1960 to 2240.
        assertTrue(GameHost.num("MainCanvas", "camMinX") >= 1960);
        assertTrue(GameHost.num("MainCanvas", "camMaxX") <= 2240);
    }
}
