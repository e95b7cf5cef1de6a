/*
 * The credits, state 10, must still be shown after a wait and a repaint, and fire goes back to the
 * menu, state 4.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CreditsTest {

    @Test
    public void creditsShowUntilAKey() {
        Play.toMenu();
        Play.choose(5);
        assertEquals(10, UfoCanvas.state);
        Play.sleep(300);
        Play.painted();
        assertEquals(10, UfoCanvas.state);
        Play.press(Play.FIRE);
        assertEquals(4, UfoCanvas.state);
    }
}
