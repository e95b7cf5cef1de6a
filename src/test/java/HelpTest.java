import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {

    /**
     * Rejoins the wrapped lines with single spaces. MessageBox splits only at spaces, so this
     * gives back the page text as long as the line limit dropped nothing.
     */
    static String shown() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < MessageBox.lines.length; i++) {
            text.append(i == 0 ? "" : " ").append(MessageBox.lines[i]);
        }
        return text.toString();
    }

    @Test
    public void eightPagesForwardAndBackThenTheUfoFliesOffToTheMenu() {
        Play.toMenu();
        Play.choose(4);
        Play.waitFor("page 0", () -> UfoCanvas.subState == 0, 1000);
        // Each fire moves to the next page; after page 7, subState is 8, and from there the game
        // reaches the menu.
        for (int page = 0; page < 8; page++) {
            assertEquals(page, UfoCanvas.subState);
            assertEquals(UfoCanvas.tutorialTexts[1][page], shown());
            Play.painted();
            Play.press(Play.FIRE);
        }
        assertEquals(8, UfoCanvas.subState);
        Play.waitFor("the menu", () -> UfoCanvas.state == 4, 4000);
        Play.choose(4);
        Play.waitFor("page 0", () -> UfoCanvas.subState == 0, 1000);
        // RIGHT then LEFT from page 0 leaves page 0 shown. A further LEFT goes to 8, the same
        // state that follows the last page.
        Play.press(Play.RIGHT);
        Play.press(Play.LEFT);
        assertEquals(0, UfoCanvas.subState);
        assertEquals(UfoCanvas.tutorialTexts[1][0], shown());
        Play.press(Play.LEFT);
        assertEquals(8, UfoCanvas.subState);
        Play.waitFor("the menu", () -> UfoCanvas.state == 4, 4000);
    }
}
