import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProgressTest {

    @Test
    public void theLastWorldsFourLevelsLeadToTheEndScreenAndTheBonusRound() throws Exception {
        Play.toMenu();
        Play.exit();
        // A saved game in which world 3 is finished, so world 4 is open.
        Play.editRecord(0, 0, 3, 3);
        Play.restart();
        Play.skipToMenu();
        Play.choose(0);
        for (int i = 0; i < 4; i++) {
            Play.press(Play.DOWN);
        }
        Play.press(Play.FIRE);
        for (int level = 0; level < 4; level++) {
            Play.flyIn();
            assertEquals(4, UfoCanvas.world);
            assertEquals(level, UfoCanvas.level);
            Play.hold();
            Play.calmMeteors();
            Play.ufoAt(88, 125);
            Play.herd(UfoCanvas.sheep.length);
            Play.go();
            Play.press(Play.KEY_5);
            Play.waitFor("the landing", () -> UfoCanvas.subState == 2, 5000);
            Play.waitFor("the next screen", () -> UfoCanvas.state != 0, 8000);
        }
        assertEquals(12, UfoCanvas.state);
        assertEquals(5, UfoCanvas.world);
        Play.sleep(300);
        Play.painted();
        byte[] record = Play.settingsRecord();
        assertEquals(4, record[3]);
        assertEquals(1, record[4]);
        Play.press(Play.FIRE);
        Play.flyIn();
        assertTrue(UfoCanvas.bonusMode);
        assertEquals(12, UfoCanvas.sheep.length);
        Play.painted();
        Play.hold();
        Play.calmMeteors();
        Play.ufoAt(88, 125);
        Play.herd(1);
        Play.go();
        Play.press(Play.KEY_5);
        Play.waitFor("the sheep collected", () -> Sheep.collected == 1, 4000);
        Sheep back = UfoCanvas.sheep[0];
        assertFalse(back.removed);
        assertTrue(back.x < 12 || back.x > 164);
        Play.waitFor("the sheep walking back in", () -> back.x >= 12 && back.x <= 164, 4000);
    }
}
