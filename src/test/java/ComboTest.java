/*
 * Plays a new game in which three sheep are taken up together. It then checks the combo counters,
 * the combo score and the heart that the combo brings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ComboTest {

    @Test
    public void threeSheepInOneFrameScoreTheComboAndBringTheHeartWorthTwoEnergy() {
        Play.toMenu();
        Play.newGame();
        Play.hits(3);
        Play.beamUp(3);
        assertEquals(3, Sheep.collected);
        // Three sheep at 10 each, plus 90 each for the combo, come to 300.
        assertEquals(3 * 10 + 3 * 90, UfoCanvas.score);
        assertEquals(3, UfoCanvas.comboSheep);
        assertTrue(UfoCanvas.comboActive);
        assertTrue(UfoCanvas.bidonActive);
        Play.painted();
        Play.holdLoop();
        // The UFO is put on the heart, 5 px below its y, so it is taken up; after that the energy
        // reads 4.
        Play.ufoAt(UfoCanvas.bidonX, UfoCanvas.bidonY + 5);
        Play.go();
        Play.waitFor("the heart", () -> !UfoCanvas.bidonActive, 1000);
        assertEquals(4, UfoCanvas.energy);
        Play.waitFor("the banner's end", () -> !UfoCanvas.comboActive, 3000);
        assertFalse(UfoCanvas.bidonActive);
    }
}
