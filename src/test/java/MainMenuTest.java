/*
 * The main menu opens on item 1. LEFT, RIGHT and both soft keys step through items 1 to 6 and
 * wrap, never reaching item 0. Item 3 opens state 8, and fire comes back with item 3 still
 * selected.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {

    @Test
    public void arrowsAndSoftKeysCycleTheItemsWithLoadGameOutOfReachAndFirePicks() {
        Play.toMenu();
        assertEquals(1, Menu.selectedItem);
        Play.press(Play.LEFT);
        assertEquals(6, Menu.selectedItem);
        Play.press(Play.RIGHT);
        assertEquals(1, Menu.selectedItem);
        Play.press(Play.SOFT_RIGHT);
        assertEquals(2, Menu.selectedItem);
        Play.press(Play.SOFT_LEFT);
        Play.press(Play.SOFT_LEFT);
        assertEquals(6, Menu.selectedItem);
        Play.painted();
        Play.choose(3);
        assertEquals(8, UfoCanvas.state);
        Play.painted();
        Play.press(Play.FIRE);
        assertEquals(4, UfoCanvas.state);
        assertEquals(3, Menu.selectedItem);
    }
}
