import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BullTest {

    /** Holds right for ten frames and lets the UFO coast to a stop; returns how far it went. */
    static int flyRight() {
        Play.holdLoop();
        Play.ufoAt(20, 60);
        Play.go();
        Play.holdKey(Play.RIGHT, 10);
        Play.waitFor("a stop", () -> UfoCanvas.velocityX == 0, 2000);
        return UfoCanvas.playerX - 20;
    }

    @Test
    public void aHeldBullSlowsTheUfoAndDropsAfterTenSeconds() throws Exception {
        // A saved game in which world 0 is finished, so world 1, with its bull, is open.
        Play.toMenuWithSavedGame(0, 0);
        Play.press(Play.FIRE);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        Play.flyIn();
        assertEquals(1, UfoCanvas.world);
        Play.holdLoop();
        Play.calmMeteors();
        Play.ufoAt(88, 100);
        Play.herd(0);
        Bull bull = UfoCanvas.bulls[0];
        bull.x = 88 + (bull.state == 0 ? 4 : -4);
        bull.y = 140;
        bull.timer = System.currentTimeMillis();
        bull.delay = 3600000L;
        Play.go();
        Play.press(Play.KEY_5);
        Play.waitFor("the bull caught", () -> bull.caught, 2000);
        assertEquals(1, Bull.inBeam);
        Play.waitFor("the beam's end", () -> !UfoCanvas.beamActive, 3000);
        int slow = flyRight();
        assertEquals(UfoCanvas.playerX + 2, bull.x);
        Play.waitFor("the drop", () -> bull.removed, 12000);
        assertTrue(System.currentTimeMillis() - bull.caughtTime >= 10000L);
        assertEquals(0, Bull.inBeam);
        Play.waitFor("the fall", () -> bull.done, 3000);
        int fast = flyRight();
        assertTrue(slow + " then " + fast, fast > slow * 3 / 2);
    }
}
