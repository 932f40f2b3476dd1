import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 7 (index 6): the hero flies through it, the wind pad 23 (type 65) starts the dash, the
 * plane 33 (the boss, type 5) shows its health on the HUD, and shooting it down ends the level
 * (goal 38, mode 5), which leads to the ending.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SpecialLevelsTest {
    @BeforeClass
    public static void toLevel() throws Exception {
        // Loaded once; the tests run in name order, and d needs the level that c ended.
        GameHost.toLevel(6);
    }

    /**
     * Only builds failure messages: the hero, dash and velocity, and the boss's position, health,
     * anim, active flag and the camera.
     */
    private static String st() throws Exception {
        Object boss = GameHost.sprite(33);
        return GameHost.heroState() + " vel " + GameHost.heroNum("velX") + "," + GameHost.heroNum("velY") + " dash "
            + GameHost.heroNum("dashing") + " boss x " + GameHost.numOf(boss, "posX") + " y " + GameHost.numOf(boss, "posY") + " hp "
            + GameHost.numOf(boss, "stateValue") + " anim " + GameHost.numOf(boss, "animId") + " active " + GameHost.numOf(boss, "active")
            + " camX " + GameHost.num("MainCanvas", "camX");
    }

    /** Red pixels of the boss's health bar (MainCanvas.drawOverlays: rows 204-210, 141 px wide when full). */
    private static int bar() throws Exception {
        // Rows 204 to 210 are 7 rows; at 141 px wide a full bar is 987 red pixels, so more than
        // 900 means it is nearly full.
        return GameHost.ink(204, 210, 0xff0000);
    }

    @Test
    public void aHeroFlies() throws Exception {
        Object hero = GameHost.hero();
        assertEquals(Boolean.TRUE, GameHost.get("MainCanvas", "specialLevel"));
        // Flag 0x20 and anims[1] as the hero's animation are what this level gives the flying
        // hero.
        assertTrue((GameHost.numOf(hero, "flags") & 0x20) != 0);
        assertSame(((Object[]) GameHost.get("Animation", "anims"))[1], GameHost.of(hero, "animation"));
        int x = GameHost.numOf(hero, "posX");
        int y = GameHost.numOf(hero, "posY");
        GameHost.hold(-4);
        assertTrue(GameHost.waitFor(3000, () -> GameHost.numOf(hero, "posX") > x + 30));
        GameHost.release(-4);
        GameHost.hold(-1);
        assertTrue(GameHost.waitFor(3000, () -> GameHost.numOf(hero, "posY") < y - 20));
        GameHost.release(-1);
        // It comes to rest, so the next test starts from a still hero.
        assertTrue(GameHost.waitFor(5000, () -> GameHost.numOf(hero, "velX") == 0 && GameHost.numOf(hero, "velY") == 0));
    }

    @Test
    public void bTheWindPadStartsTheDash() throws Exception {
        Object pad = GameHost.sprite(23);
        assertEquals(65, GameHost.numOf(pad, "type"));
        // In line with the pad (y 150), flying right into it.
        GameHost.placeHero(1000, 150);
        GameHost.hold(-4);
        // Released before the assert, so a failure leaves no key held.
        boolean dash = GameHost.waitFor(5000, () -> GameHost.heroNum("dashing") == 1);
        GameHost.release(-4);
        assertTrue(st(), dash);
        assertTrue(st(), GameHost.waitFor(3000, () -> GameHost.heroNum("animId") == 32));
        assertTrue("the pad is used up", (GameHost.numOf(pad, "flags") & 0x40) != 0);
        // It carries on at the pad's cruise speed with no key held.
        int x = GameHost.heroNum("posX");
        // 120 px within 4 s with no key held shows the pad's speed is carrying him.
        boolean carried = GameHost.waitFor(4000, () -> GameHost.heroNum("posX") > x + 120);
        assertTrue(st(), carried);
    }

    @Test
    public void cThePlaneShowsItsHealthAndShootingItDownEndsTheLevel() throws Exception {
        Object boss = GameHost.sprite(33);
        assertEquals(5, GameHost.numOf(boss, "type"));
        assertEquals("no bar before the plane is up", 0, bar());
        // Still dashing, just before the plane's start. (placeHero waits for the camera to stop,
        // which it does not while the hero dashes; the camera is cut to the hero instead.)
        Object hero = GameHost.hero();
        GameHost.call(hero, null, "setPosition", 2780, 210);
        GameHost.call(null, "MainCanvas", "setCameraFocus", hero, 0, true);
        // The plane becomes active once the hero reaches its start.
        assertTrue(st(), GameHost.waitFor(5000, () -> GameHost.numOf(boss, "active") == 1));
        // Its bar is drawn, full.
        assertTrue(st(), GameHost.waitFor(3000, () -> bar() > 900));
        // held is the key now down, 0 for none; keys change only when the wanted one differs, and
        // the old one is released first, so two keys are never held at once.
        int held = 0;
        int lastHp = GameHost.numOf(boss, "stateValue");
        int lastBar = bar();
        // Capped at 90 s; the loop also stops when the level ends (state 9) or the hero dies.
        long end = System.currentTimeMillis() + 90000;
        while (System.currentTimeMillis() < end && GameHost.num("MainCanvas", "gameState") != 9 && GameHost.heroNum("health") > 0) {
            // Off the pad (a mine hit drops it just ahead): fly right onto it again. Otherwise keep
            // level with the plane (it waits at each point while more than 190 px ahead) and fire:
            // auto-aim takes it within 15 degrees.
            int dy = GameHost.heroNum("posY") - 10 - GameHost.numOf(boss, "posY");
            int want = GameHost.heroNum("dashing") == 0 ? -4 : dy > 6 ? -1 : dy < -6 ? -2 : -5;
            if (want != held) {
                if (held != 0) {
                    GameHost.release(held);
                }
                GameHost.hold(want);
                held = want;
            }
            int hp = GameHost.numOf(boss, "stateValue");
            if (hp != lastHp) {
                // The bar drops with each hit.
                int before = lastBar;
                assertTrue(st(), GameHost.waitFor(2000, () -> bar() < before));
                lastBar = bar();
                lastHp = hp;
            }
            Thread.sleep(30);
        }
        // No key stays held after the loop, whatever ended it.
        if (held != 0) {
            GameHost.release(held);
        }
        assertEquals(st(), 9, GameHost.num("MainCanvas", "gameState"));
        // The plane's goal (38, mode 5) ended it, not the exit further on (39, mode 4).
        assertEquals(st(), 0, GameHost.numOf(boss, "stateValue"));
        assertTrue(st(), GameHost.heroNum("posX") < 4700);
    }

    @Test
    public void dTheLastLevelEndsInTheEndingAndUnlocksTheNextDifficulty() throws Exception {
        // Depends on c having ended the level.
        assertTrue(GameHost.waitScreen(8));
        Thread.sleep(300);
        byte[] save = (byte[]) GameHost.get("MainCanvas", "saveBuffer");
        assertTrue("the next difficulty is open", save[3] >= 2);
        assertTrue("the difficulty is marked completed", (save[4] & 1) != 0);
        // A pause before the key, so the press reaches the stats screen.
        Thread.sleep(500);
        GameHost.key(-5);
        assertTrue(GameHost.waitScreen(3));
        // The ending is shown as menu mode 89, whose text is checked below.
        assertEquals(89, GameHost.num("MainCanvas", "menuMode"));
        assertTrue(GameHost.waitFor(3000, () -> GameHost.get("MainCanvas", "endImage") != null));
        assertTrue(GameHost.text(89).length() > 0);
    }
}
