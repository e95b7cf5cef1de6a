/*
 * Starts a new game, beams up one of world 0's four sheep for 10 points with energy untouched,
 * then holds right for five frames and checks that the UFO moved past the x of 88 that beamUp set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {

    @Test
    public void newGameFliesInAndTheBeamCollectsASheepForTenPoints() {
        Play.toMenu();
        Play.newGame();
        assertEquals(0, UfoCanvas.world);
        assertEquals(4, UfoCanvas.sheep.length);
        Play.beamUp(1);
        assertTrue(UfoCanvas.sheep[0].removed);
        assertEquals(10, UfoCanvas.score);
        assertEquals(1, Sheep.collected);
        assertEquals(0, Sheep.inBeam);
        assertEquals(5, UfoCanvas.energy);
        Play.holdKey(Play.RIGHT, 5);
        assertTrue(UfoCanvas.playerX > 88);
        Play.painted();
    }
}
