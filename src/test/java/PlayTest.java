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
        Play.hold();
        Play.calmMeteors();
        Play.ufoAt(88, 125);
        Play.herd(1);
        Play.go();
        Play.press(Play.KEY_5);
        Play.waitFor("the sheep collected", () -> UfoCanvas.sheep[0].removed, 4000);
        assertEquals(10, UfoCanvas.score);
        assertEquals(1, Sheep.collected);
        assertEquals(0, Sheep.inBeam);
        assertEquals(5, UfoCanvas.energy);
        Play.hold(Play.RIGHT, 500);
        assertTrue(UfoCanvas.playerX > 88);
        Play.painted();
    }
}
