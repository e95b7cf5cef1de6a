/*
 * Plays to a crash with 300 points and five meteor hits. After game over, fire opens name entry at
 * rank 4, keys edit the name, two fires finish it, and the saved record shows it after the 500
 * above.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TopScoreTest {

    @Test
    public void aRankingScoreAfterTheCrashOpensNameEntryAndOkSavesIt() throws Exception {
        Play.toMenu();
        Play.newGame();
        Play.beamUp(3);
        assertEquals(300, UfoCanvas.score);
        Play.hits(5);
        assertTrue(UfoCanvas.crashed);
        // After the crash every meteor is idle, with no steps left and a state of 2 or more.
        for (int i = 0; i < UfoCanvas.meteors.length; i++) {
            assertEquals(0, UfoCanvas.meteors[i].steps);
            assertTrue(UfoCanvas.meteors[i].state >= 2);
        }
        Play.waitFor("game over", () -> UfoCanvas.state == 11, 4000);
        Play.painted();
        Play.press(Play.FIRE);
        assertEquals(8, UfoCanvas.state);
        assertTrue(UfoCanvas.enteringName);
        assertEquals(4, UfoCanvas.scoreRank);
        assertEquals(500, UfoCanvas.highScores[3]);
        Play.press(Play.UP);
        Play.press(Play.RIGHT);
        Play.press(Play.DOWN);
        // After up, right and down, the ten-character name reads B. followed by spaces.
        assertEquals("B.        ", UfoCanvas.highScoreNames[4]);
        Play.press(Play.FIRE);
        // The first fire moves the cursor to 10, past the last character, and the second ends
        // entry.
        assertEquals(10, UfoCanvas.nameCursor);
        assertTrue(UfoCanvas.enteringName);
        Play.press(Play.FIRE);
        assertTrue(!UfoCanvas.enteringName);
        assertTrue(Play.recordText().contains("500   Dario     300   B.        "));
        Play.press(Play.FIRE);
        assertEquals(4, UfoCanvas.state);
    }
}
