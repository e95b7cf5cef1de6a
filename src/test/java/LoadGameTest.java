/*
 * From a saved game in which world 0 is finished, this test walks the world list, state 7. UP goes
 * to selection 4 and three DOWNs reach 2, so the list wraps. Fire on a locked world keeps state 7
 * and plays sound 10. LEFT returns to the menu, and RIGHT on world 1 starts it, in state 13, with
 * one bull.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LoadGameTest {

    @Test
    public void upAndDownPickAWorldLockedOnesRefuseAndAnUnlockedOneStarts() throws Exception {
        // A saved game in which world 0 is finished: worlds 0 and 1 are open.
        Play.toMenuWithSavedGame(0, 0);
        assertEquals(0, Menu.selectedItem);
        Play.press(Play.FIRE);
        assertEquals(7, UfoCanvas.state);
        Play.painted();
        Play.press(Play.UP);
        assertEquals(4, UfoCanvas.menuSelection);
        Play.press(Play.DOWN);
        Play.press(Play.DOWN);
        Play.press(Play.DOWN);
        assertEquals(2, UfoCanvas.menuSelection);
        Play.press(Play.FIRE);
        assertEquals(7, UfoCanvas.state);
        assertEquals(10, UfoCanvas.currentSound);
        Play.press(Play.LEFT);
        assertEquals(4, UfoCanvas.state);
        Play.press(Play.FIRE);
        Play.press(Play.DOWN);
        Play.press(Play.RIGHT);
        assertEquals(13, UfoCanvas.state);
        assertEquals(1, UfoCanvas.world);
        Play.flyIn();
        assertEquals(1, UfoCanvas.bulls.length);
    }
}
