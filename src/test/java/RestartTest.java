/*
 * Changes settings through menu item 2, exits, and writes finished worlds, the bonus flag and a
 * top score into the settings record. It then restarts in the same emulator and checks that the
 * values come back from the record.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RestartTest {

    @Test
    public void settingsWorldsBonusAndTopScoresAreReadBackAtTheNextStart() throws Exception {
        Play.toMenu();
        Play.choose(2);
        Play.press(Play.FIRE);
        Play.press(Play.SOFT_RIGHT);
        Play.press(Play.SOFT_RIGHT);
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        Play.press(Play.SOFT_RIGHT);
        Play.press(Play.FIRE);
        assertEquals(4, UfoCanvas.state);
        Play.exit();
        // Worlds 0 to 2 finished, the bonus round open, and a top score of 9000 by "Zlba".
        Play.editRecord(0, 0, 3, 2, 4, 1, 8, '9', 20, 'Z');
        // Setting these to values other than the saved ones makes the checks below prove that the
        // restart read them from the record.
        UfoCanvas.soundOn = 1;
        UfoCanvas.languageIndex = 1;
        Play.restart();
        Play.skipToMenu();
        assertEquals(0, UfoCanvas.soundOn);
        assertEquals(3, UfoCanvas.languageIndex);
        assertEquals(3, Menu.language);
        assertEquals(0, Menu.selectedItem);
        assertEquals(2, UfoCanvas.unlockedWorld);
        assertEquals(1, UfoCanvas.bonusUnlocked);
        assertEquals(9000, UfoCanvas.highScores[0]);
        assertEquals("Zlba", UfoCanvas.highScoreNames[0]);
    }
}
