/*
 * Tests key handling and the beam on one new game, started once for the whole class. Each test
 * holds the loop, places the UFO and lets the game run again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class InputTest {

    @BeforeClass
    public static void play() {
        Play.toMenu();
        Play.newGame();
        Play.holdLoop();
        Play.calmMeteors();
        Play.go();
    }

    @Test
    public void aDirectionClearsItsOppositeAndOtherKeysClearTheDirections() {
        Play.holdLoop();
        GameMIDlet.game.keyPressed(Play.LEFT);
        GameMIDlet.game.keyPressed(Play.RIGHT);
        GameMIDlet.game.keyPressed(Play.UP);
        GameMIDlet.game.keyPressed(Play.DOWN);
        // After LEFT, RIGHT, UP and DOWN, only the two bits 0x20 and 0x80 remain, one for each
        // axis.
        assertEquals(0x20 | 0x80, UfoCanvas.keyState);
        GameMIDlet.game.keyPressed(Play.KEY_1);
        GameMIDlet.game.keyPressed(Play.KEY_9);
        // Keys 1 and 9 add only 0x100 to the directions already held.
        assertEquals(0x20 | 0x80 | 0x100, UfoCanvas.keyState);
        GameMIDlet.game.keyPressed(Play.POUND);
        // POUND replaces the whole state with 0x800, clearing the directions, and releasing it
        // leaves 0.
        assertEquals(0x800, UfoCanvas.keyState);
        GameMIDlet.game.keyReleased(Play.POUND);
        assertEquals(0, UfoCanvas.keyState);
        Play.ufoAt(60, 60);
        Play.go();
        Play.holdKey(Play.KEY_3, 4);
        // Four frames of KEY_3 move the UFO right and up, with y falling below 60.
        assertTrue(UfoCanvas.playerX > 60 && UfoCanvas.playerY < 60);
        Play.waitFor("a stop", () -> UfoCanvas.velocityX == 0 && UfoCanvas.velocityY == 0, 2000);
    }

    @Test
    public void fireAloneStartsTheBeamWhichGrowsToSixtyFourReturnsAndHoldsTheUfo() {
        Play.holdLoop();
        Play.ufoAt(88, 60);
        Play.go();
        Play.press(Play.KEY_5);
        assertTrue(UfoCanvas.beamActive);
        GameMIDlet.game.keyPressed(Play.RIGHT);
        int highest = 0;
        while (UfoCanvas.beamActive) {
            highest = Math.max(highest, UfoCanvas.beamHeight);
            Play.frames(1);
        }
        GameMIDlet.game.keyReleased(Play.RIGHT);
        // The beam peaks at 64 px, and when it ends beamHeight reads 9. The UFO stays at x 88,
        // even though RIGHT was held the whole time.
        assertEquals(64, highest);
        assertEquals(9, UfoCanvas.beamHeight);
        assertEquals(88, UfoCanvas.playerX);
    }
}
