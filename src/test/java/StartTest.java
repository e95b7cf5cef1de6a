import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    /** When the screen began: run() sets the state first and stamps the time just after. */
    static long began(int state) {
        Play.waitFor("state " + state, () -> UfoCanvas.state == state, 4000);
        Play.frames(1);
        return UfoCanvas.stateStartTime;
    }

    @Test
    public void logosTitleAndLoadingLeadToTheMainMenuAndWriteDefaults() throws Exception {
        Play.start();
        long logoA = UfoCanvas.stateStartTime;
        long logoB = began(2);
        // A key held from here skips the second and the third logo after 1.5 s.
        GameMIDlet.game.keyPressed(Play.FIRE);
        long logoC = began(30);
        long title = began(3);
        GameMIDlet.game.keyReleased(Play.FIRE);
        assertTrue(logoB - logoA >= 3000);
        // A skipped logo ends before the 3 s that a logo left alone takes.
        assertTrue(logoC - logoB >= 1500 && logoC - logoB < 3000);
        assertTrue(title - logoC >= 1500 && title - logoC < 3000);
        Play.waitFor("the main menu", () -> UfoCanvas.state == 4, 10000);
        assertEquals(100, HudBar.progress);
        assertEquals(1, Menu.selectedItem);
        Play.painted();
        byte[] record = Play.settingsRecord();
        assertEquals(167, record.length);
        assertEquals(1, record[6]);
        assertEquals(1, record[0]);
    }
}
