/*
 * Pauses play with the pound key, resumes with fire and leaves through item 4 of the pause menu,
 * checking that resuming keeps the UFO where the test placed it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest {

    @Test
    public void poundPausesContinueGoesOnWhereItStoodAndMenuLeaves() {
        Play.toMenu();
        Play.newGame();
        Play.holdLoop();
        Play.calmMeteors();
        Play.ufoAt(60, 100);
        Play.go();
        Play.press(Play.POUND);
        assertEquals(5, UfoCanvas.state);
        assertEquals(1, Menu.currentMenu);
        Play.painted();
        Play.press(Play.FIRE);
        assertEquals(0, UfoCanvas.state);
        assertEquals(60, UfoCanvas.playerX);
        // Only the y check allows a difference of up to 2.
        assertEquals(100, UfoCanvas.playerY, 2);
        Play.press(Play.SOFT_LEFT);
        assertEquals(5, UfoCanvas.state);
        Play.choose(4);
        assertEquals(4, UfoCanvas.state);
        assertEquals(0, Menu.currentMenu);
    }
}
