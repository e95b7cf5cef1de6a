import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ComboTest {

    @Test
    public void threeSheepInOneFrameScoreTheComboAndBringTheHeartWorthTwoEnergy() {
        Play.toMenu();
        Play.newGame();
        for (int hit = 0; hit < 3; hit++) {
            Play.hold();
            Play.meteorOnUfo(-12);
            Play.go();
            int energy = 4 - hit;
            Play.waitFor("a hit", () -> UfoCanvas.energy == energy, 2000);
        }
        Play.hold();
        Play.calmMeteors();
        Play.ufoAt(88, 125);
        Play.herd(3);
        Play.go();
        Play.press(Play.KEY_5);
        Play.waitFor("the sheep collected", () -> Sheep.collected == 3, 4000);
        assertEquals(3 * 10 + 3 * 90, UfoCanvas.score);
        assertEquals(3, UfoCanvas.comboSheep);
        assertTrue(UfoCanvas.comboActive);
        assertTrue(UfoCanvas.bullActive);
        Play.painted();
        Play.hold();
        Play.ufoAt(UfoCanvas.bullX, UfoCanvas.bullY + 5);
        Play.go();
        Play.waitFor("the heart", () -> !UfoCanvas.bullActive, 1000);
        assertEquals(4, UfoCanvas.energy);
        Play.waitFor("the banner's end", () -> !UfoCanvas.comboActive, 3000);
        assertFalse(UfoCanvas.bullActive);
    }
}
