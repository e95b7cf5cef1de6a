/*
 * Tests a meteor's splash states on their own, then flies one meteor through the running game and
 * checks its path.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MeteorTest {

    @Test
    public void theSplashStartsOnTheStruckCornerAndEndsAtFourteen() {
        Meteor.setType((byte) 0);
        // With type 0, the half width and half height are 8, so codes 0 to 3 give the four corners
        // at plus or minus 8 and code 4 the centre.
        int[][] offsets = {{-8, -8}, {8, -8}, {-8, 8}, {8, 8}, {0, 0}};
        for (int code = 0; code < 5; code++) {
            Meteor meteor = new Meteor(0, 0, 100, (short) 50, 60, 0L, (byte) 0);
            meteor.setState((byte) code);
            assertEquals(2, meteor.state);
            assertEquals(offsets[code][0], meteor.offsetX);
            assertEquals(offsets[code][1], meteor.offsetY);
            // setState sets state 2 and each tick adds one, so twelve ticks reach 14.
            for (int i = 0; i < 12; i++) {
                meteor.tick();
            }
            assertEquals(14, meteor.state);
        }
    }

    @Test
    public void aMeteorKeepsOnItsWayAndReachesItsTargetWhenItsStepsRunOut() {
        Play.toMenu();
        Play.newGame();
        Play.holdLoop();
        Play.calmMeteors();
        Play.ufoAt(88, 141);
        // From (-8, 10) to (184, 25) in 40 steps: x covers 192 px, which is at least the steps, so
        // its limit is -1. y covers 15 px, so its limit is (40 - 1) / 15 = 2.
        Meteor meteor = new Meteor(-8, 10, 184, (short) 25, 40, 0L, (byte) 0);
        meteor.active = true;
        UfoCanvas.meteors[0] = meteor;
        Play.go();
        int lowest = 10;
        boolean halfway = false;
        long end = System.currentTimeMillis() + 8000;
        while (meteor.steps > 0 && System.currentTimeMillis() < end) {
            lowest = Math.max(lowest, meteor.y);
            // Halfway through its steps, y must be past 13, and over the whole flight it never
            // goes lower than the target at 25.
            if (!halfway && meteor.steps <= 20) {
                halfway = true;
                assertTrue("y " + meteor.y + " halfway", meteor.y > 13);
            }
            Play.sleep(5);
        }
        assertEquals(0, meteor.steps);
        assertEquals(184, meteor.x);
        assertEquals(25, meteor.y);
        assertTrue("lowest " + lowest, lowest <= 25);
    }
}
