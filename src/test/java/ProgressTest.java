/*
 * Loads a saved game with world 4 open and plays its four levels by beaming up every sheep. It
 * then checks that the end screen follows, with the record marking world 4 finished and the bonus
 * round open, and that the bonus round has twelve sheep that walk back in after being beamed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProgressTest {

    @Test
    public void theLastWorldsFourLevelsLeadToTheEndScreenAndTheBonusRound() throws Exception {
        // A saved game in which world 3 is finished, so world 4 is open.
        Play.toMenuWithSavedGame(0, 0, 3, 3);
        Play.choose(0);
        // Four downs move the world choice to world 4, which the assertion after the fly-in
        // confirms.
        for (int i = 0; i < 4; i++) {
            Play.press(Play.DOWN);
        }
        Play.press(Play.FIRE);
        for (int level = 0; level < 4; level++) {
            Play.flyIn();
            assertEquals(4, UfoCanvas.world);
            assertEquals(level, UfoCanvas.level);
            // Beaming up every sheep sends the UFO off to land, so beamUp returns with subState 2
            // and the beam still on.
            Play.beamUp(UfoCanvas.sheep.length);
            assertEquals(2, UfoCanvas.subState);
            Play.waitFor("the next screen", () -> UfoCanvas.state != 0, 8000);
        }
        assertEquals(12, UfoCanvas.state);
        assertEquals(5, UfoCanvas.world);
        Play.sleep(300);
        Play.painted();
        byte[] record = Play.settingsRecord();
        assertEquals(4, record[3]);
        assertEquals(1, record[4]);
        Play.press(Play.FIRE);
        Play.flyIn();
        assertTrue(UfoCanvas.bonusMode);
        assertEquals(12, UfoCanvas.sheep.length);
        Play.painted();
        Play.beamUp(1);
        assertEquals(1, Sheep.collected);
        Sheep back = UfoCanvas.sheep[0];
        assertFalse(back.removed);
        // In the bonus round a collected sheep is not removed but placed outside x 12 to 164, and
        // walks back in from there.
        assertTrue(back.x < 12 || back.x > 164);
        Play.waitFor("the sheep walking back in", () -> back.x >= 12 && back.x <= 164, 4000);
    }
}
