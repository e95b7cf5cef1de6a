/*
 * Runs the game with a resource hidden and then with a record store that cannot be opened, and
 * checks the error screens. A resource is hidden by renaming its file with a .hidden suffix and is
 * restored in a finally block, so the built game is whole again even when a wait fails. A missing
 * title image at start, or a missing level image, leads to state 20. When no record store opens,
 * the game is in state 21, a key leaves it there and no game thread runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

public class ErrorTest {

    /** Hides a resource of the built game while it runs. */
    static File hide(String name) throws Exception {
        File file = new File(GameMIDlet.class.getResource(name).toURI());
        File hidden = new File(file.getPath() + ".hidden");
        // If the rename does not happen, the test fails here before the game is started.
        assertTrue(file.renameTo(hidden));
        return hidden;
    }

    static void show(File hidden) {
        hidden.renameTo(new File(hidden.getPath().replace(".hidden", "")));
    }

    @Test
    public void aMissingResourceShowsTheErrorScreenAndWithoutARecordStoreNoThreadRuns() throws Exception {
        File title = hide("/portada.png");
        try {
            Play.start();
            GameMIDlet.game.keyPressed(Play.FIRE);
            Play.waitFor("the error screen", () -> UfoCanvas.state == 20, 8000);
        } finally {
            show(title);
        }
        Play.painted();
        Play.lastPress(Play.FIRE);

        Play.restart();
        Play.skipToMenu();
        File level = hide("/fase00.png");
        try {
            Play.choose(1);
            Play.waitFor("the error screen", () -> UfoCanvas.state == 20, 3000);
        } finally {
            show(level);
        }
        Play.painted();
        Play.lastPress(Play.FIRE);

        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager() {
            public RecordStore openRecordStore(String name, boolean create) throws RecordStoreNotFoundException {
                throw new RecordStoreNotFoundException(name);
            }
        });
        Play.restart();
        assertEquals(21, UfoCanvas.state);
        Play.painted();
        GameMIDlet.game.keyPressed(Play.FIRE);
        Play.sleep(300);
        assertEquals(21, UfoCanvas.state);
        assertTrue(!Play.gameThreadRuns());
    }
}
