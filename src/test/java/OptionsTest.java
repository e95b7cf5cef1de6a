/*
 * Opens the options, state 6, from the menu and from a game's pause. Each fire toggles sound or
 * vibration or steps the language, and every change shows at once in the saved settings record.
 * Back returns to the menu at the options item. Opened from the pause after POUND, back returns to
 * state 5 with item 1 selected.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void eachOptionIsSavedAtOnceAndBackReturnsWhereOptionsOpened() throws Exception {
        Play.toMenu();
        Play.choose(2);
        assertEquals(6, UfoCanvas.state);
        assertEquals(2, Menu.currentMenu);
        Play.press(Play.FIRE);
        assertEquals(0, UfoCanvas.soundOn);
        assertEquals(0, Play.settingsRecord()[1]);
        Play.press(Play.FIRE);
        assertEquals(1, Play.settingsRecord()[1]);
        assertEquals(11, UfoCanvas.currentSound);
        Play.press(Play.SOFT_RIGHT);
        Play.press(Play.FIRE);
        assertEquals(0, UfoCanvas.vibrateOn);
        assertEquals(0, Play.settingsRecord()[2]);
        Play.press(Play.FIRE);
        assertEquals(1, Play.settingsRecord()[2]);
        Play.press(Play.SOFT_RIGHT);
        for (int i = 2; i < 8; i++) {
            Play.press(Play.FIRE);
            // The language steps from 2 up to 6 and then wraps to 0 after seven values, hence i %
            // 7.
            assertEquals(i % 7, UfoCanvas.languageIndex);
            assertEquals(i % 7, Menu.language);
            assertEquals(i % 7, Play.settingsRecord()[6]);
            Play.painted();
        }
        Play.press(Play.SOFT_RIGHT);
        Play.press(Play.FIRE);
        assertEquals(4, UfoCanvas.state);
        assertEquals(2, Menu.selectedItem);

        Play.newGame();
        Play.press(Play.POUND);
        Play.choose(1);
        assertEquals(6, UfoCanvas.state);
        Play.choose(3);
        assertEquals(5, UfoCanvas.state);
        assertEquals(1, Menu.selectedItem);
    }
}
