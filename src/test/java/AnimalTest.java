/*
 * Unit tests for the per-animal methods of Sheep and Bull on objects built directly, without the
 * game loop: reset, the frame cycling of animate, and flyOff. Each test sets fields by hand, calls
 * one method and checks the fields that method writes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AnimalTest {

    @Test
    public void resetStartsANewWalkWithItsTypeAsStateAndOneTurnBack() {
        Sheep sheep = new Sheep((short) 50, (short) 170, (byte) 0, 1000L, 2);
        // These fields are set to other values first so that the asserts show reset rewrote them.
        sheep.turned = true;
        sheep.frame = 2;
        sheep.timer = 0L;
        sheep.reset((byte) 2, 500L);
        assertEquals(2, sheep.state);
        assertEquals(500L, sheep.delay);
        assertFalse(sheep.turned);
        assertEquals(0, sheep.frame);
        // reset stamps the current time, so the timer is checked against the clock with a second
        // of slack.
        assertTrue(System.currentTimeMillis() - sheep.timer < 1000L);

        Bull bull = new Bull((short) 50, (short) 180, (byte) 0, 1000L, 2);
        bull.frame = 1;
        bull.timer = 0L;
        bull.reset((byte) 1, 300L);
        assertEquals(1, bull.state);
        assertEquals(300L, bull.delay);
        assertEquals(0, bull.frame);
        assertTrue(System.currentTimeMillis() - bull.timer < 1000L);
    }

    @Test
    public void animateStepsThroughItsStatesFramesAndWraps() {
        Sheep sheep = new Sheep((short) 50, (short) 170, (byte) 1, 1000L, 2);
        // State 1 has four frames, so the frame reads 1, 2 and 3, and the fifth call wraps it to
        // 0.
        for (int i = 1; i < Sheep.frameOffsets[1].length; i++) {
            sheep.animate();
            assertEquals(i, sheep.frame);
        }
        sheep.animate();
        assertEquals(0, sheep.frame);
        // State 3 has a single frame, so animate leaves the frame at 0.
        sheep.state = 3;
        sheep.animate();
        assertEquals(0, sheep.frame);

        Bull bull = new Bull((short) 50, (short) 180, (byte) 0, 1000L, 2);
        // The bull's state 2 has two frames: 0 goes to 1 and then back to 0.
        bull.state = 2;
        bull.animate();
        assertEquals(1, bull.frame);
        bull.animate();
        assertEquals(0, bull.frame);
    }

    @Test
    public void flyOffBringsACollectedAnimalBackOnItsOwnGround() {
        Sheep sheep = new Sheep((short) 50, (short) 170, (byte) 0, 1000L, 2);
        sheep.caught = true;
        sheep.removed = true;
        // y is moved off the ground so the test can show that flyOff puts it back to groundY, the
        // 170 given at construction.
        sheep.y = 100;
        sheep.flyOff((short) -24);
        assertEquals(-24, sheep.x);
        assertEquals(170, sheep.y);
        assertFalse(sheep.caught);
        assertFalse(sheep.removed);

        Bull bull = new Bull((short) 50, (short) 180, (byte) 0, 1000L, 2);
        bull.caught = true;
        bull.removed = true;
        bull.done = true;
        bull.y = 240;
        bull.flyOff((short) 205);
        assertEquals(205, bull.x);
        assertEquals(180, bull.y);
        assertFalse(bull.caught || bull.removed || bull.done);
    }
}
