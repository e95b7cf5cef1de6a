/*
 * Pauses a running game through the emulator's MIDlet access and checks that lastFrameTime stops
 * changing. startApp then makes it advance again, with play back in state 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseResumeTest {

    @Test
    public void thePhonesPauseStopsTheLoopAndStartAppRestartsIt() throws Exception {
        Play.toMenu();
        Play.newGame();
        MIDletBridge.getMIDletAccess(GameMIDlet.instance).pauseApp();
        Play.sleep(200);
        long frame = UfoCanvas.lastFrameTime;
        Play.sleep(400);
        assertEquals(frame, UfoCanvas.lastFrameTime);
        MIDletBridge.getMIDletAccess(GameMIDlet.instance).startApp();
        Play.sleep(300);
        assertTrue(UfoCanvas.lastFrameTime > frame);
        assertEquals(0, UfoCanvas.state);
    }
}
