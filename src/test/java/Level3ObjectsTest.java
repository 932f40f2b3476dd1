import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 3 (index 2, a special level: the hero flies): the currents 19 (downdraft) and 23
 * (headwind), the force zone 24 (the wind canyon), and the chase 26 with its triggers 29, 27, 28.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Level3ObjectsTest {
    @BeforeClass
    public static void toLevel() throws Exception {
        GameHost.toLevel(2);
    }

    /**
     * A summary of the hero and the chase, used as the failure message.
     */
    private static String st() throws Exception {
        Object chase = GameHost.sprite(26);
        return GameHost.heroState() + " vel " + GameHost.heroNum("velX") + "," + GameHost.heroNum("velY") + " chase phase "
            + GameHost.numOf(chase, "phase") + " state " + GameHost.numOf(chase, "state") + " x " + GameHost.numOf(chase, "posX")
            + " camX " + GameHost.num("MainCanvas", "camX");
    }

    /** A quick press and release, short enough to repeat within a few game ticks. */
    private static void tap(int code) throws Exception {
        // Goes to the display directly, 60 ms down and 60 ms up, so a loop can repeat it within a
        // few game ticks.
        GameHost.display().keyPressed(code);
        Thread.sleep(60);
        GameHost.display().keyReleased(code);
        Thread.sleep(60);
    }

    @Test
    public void aCurrentsCarryTheHeroDownTheShaftAndBackAgainstTheHeadwind() throws Exception {
        assertEquals(49, GameHost.numOf(GameHost.sprite(19), "type"));
        assertEquals(49, GameHost.numOf(GameHost.sprite(23), "type"));
        // The downdraft pulls the hero down, no key pressed: put just above it first (so the
        // camera is there), then into it.
        GameHost.placeHero(880, 270);
        GameHost.call(GameHost.hero(), null, "setPosition", 880, 300);
        // The start height: the downdraft must carry him more than 20 px below it, past y 320.
        int y = 300;
        boolean down = GameHost.waitFor(5000, () -> GameHost.heroNum("posY") > y + 20);
        assertTrue(st(), down);
        // The headwind blows to the left: from where the hero is put (next to it first, so the
        // camera is there), with no key pressed.
        GameHost.placeHero(1720, 440);
        GameHost.call(GameHost.hero(), null, "setPosition", 1650, 440);
        // Past x 1630 is 20 px left of where he was put.
        boolean left = GameHost.waitFor(8000, () -> GameHost.heroNum("posX") < 1630);
        assertTrue(st(), left);
    }

    @Test
    public void bTheForceZoneSteersTheHeroUpTheCanyon() throws Exception {
        assertEquals(54, GameHost.numOf(GameHost.sprite(24), "type"));
        GameHost.placeHero(1720, 440);
        int x = GameHost.heroNum("posX");
        int y = GameHost.heroNum("posY");
        GameHost.hold(-4);
        // Holding right in the zone must lift him more than 40 px and carry him more than 30 px
        // right.
        boolean up = GameHost.waitFor(5000, () -> GameHost.heroNum("posY") < y - 40);
        GameHost.release(-4);
        assertTrue(st(), up);
        assertTrue(st(), GameHost.heroNum("posX") > x + 30);
        assertEquals("the zone's angle", 45, GameHost.heroNum("forceAngle"));
        // Thrust to the left goes against the angle and leaves it as it is.
        GameHost.hold(-3);
        // 600 ms of left thrust before the angle is read.
        Thread.sleep(600);
        int angle = GameHost.heroNum("forceAngle");
        GameHost.release(-3);
        assertEquals(st(), 45, angle);
    }

    @Test
    public void cTheChaseRunsItsPhasesFromItsTriggers() throws Exception {
        Object chase = GameHost.sprite(26);
        assertEquals(50, GameHost.numOf(chase, "type"));
        // Trigger 29 (x 2000) starts it.
        GameHost.placeHero(1960, 200);
        GameHost.hold(-4);
        boolean started = GameHost.waitFor(5000, () -> GameHost.numOf(chase, "active") == 1);
        GameHost.release(-4);
        assertTrue(st(), started);
        String seen = "";
        // Indexed by phase. The expected phases are 0..8, so 10 slots cover them. A phase of 10 or
        // more would throw.
        int[] startX = new int[10];
        int lastPhase = -1;
        // A 150 s wall-clock cap. The loop also ends at phase 8 or when health reaches 0.
        long end = System.currentTimeMillis() + 150000;
        int dodge = 0;
        // Plays the chase, phase by phase (4 and 2 run by themselves), until it is over (8).
        while (System.currentTimeMillis() < end) {
            int phase = GameHost.numOf(chase, "phase");
            int state = GameHost.numOf(chase, "state");
            if (phase != lastPhase) {
                // Records each change of phase in order. A phase that comes back after another
                // appears twice and fails the check below.
                seen += phase + " ";
                startX[phase] = GameHost.heroNum("posX");
                lastPhase = phase;
            }
            if (phase == 8 || GameHost.heroNum("health") <= 0) {
                break;
            }
            // Lets go of a held dodge once phase 0 leaves lunge stages 2 and 3, so the next lunge
            // starts a fresh one.
            if ((phase != 0 || state != 2 && state != 3) && dodge != 0) {
                GameHost.release(dodge);
                dodge = 0;
            }
            if (phase == 0) {
                // The opening run: the last stage of each lunge keeps the height it had, so moving
                // up or down through its second and third stages gets the hero clear of the claw.
                if ((state == 2 || state == 3) && dodge == 0) {
                    // More than 130 px below camY means -1 (up), otherwise -2 (down).
                    dodge = GameHost.heroNum("posY") - GameHost.num("MainCanvas", "camY") > 130 ? -1 : -2;
                    GameHost.hold(dodge);
                }
                Thread.sleep(20);
            } else if (phase == 3 || phase == 1) {
                // The mash run (trigger 27) and the struggle (trigger 28): tap 5.
                tap(-5);
            } else if (phase == 7 && state == 2) {
                // The passes: press the key shown (Sprite.promptKeys, as key codes).
                int[] codes = { 50, 52, 54, 56, 53 };
                byte[] seq = (byte[]) GameHost.get("Sprite", "promptSequence");
                // stateAux picks the current step of promptSequence, and that step's value (0..4)
                // picks the key code.
                tap(codes[seq[GameHost.numOf(chase, "stateAux")]]);
                Thread.sleep(100);
            } else if (phase == 5) {
                // Free flight: on to trigger 28.
                GameHost.hold(-4);
                GameHost.waitFor(3000, () -> GameHost.numOf(chase, "phase") != 5);
                GameHost.release(-4);
            } else {
                Thread.sleep(30);
            }
        }
        // The exact order: a phase skipped, repeated or reordered fails.
        assertEquals(st(), "0 4 3 2 7 5 1 8 ", seen);
        // Each trigger started its part: 29 at x 2000, 27 at 3000, 28 at 3810.
        assertTrue(seen + " from " + startX[0], startX[0] >= 2000 && startX[0] < 2100);
        assertTrue(seen + " mash run from " + startX[3], startX[3] >= 3000 && startX[3] < 3100);
        assertTrue(seen + " struggle from " + startX[1], startX[1] >= 3810 && startX[1] < 3900);
        assertTrue(st(), GameHost.heroNum("health") > 0);
        // It gives the camera back to the hero.
        assertSame(GameHost.hero(), GameHost.get("MainCanvas", "cameraTarget"));
        assertEquals(0, GameHost.num("MainCanvas", "followMode"));
    }
}
