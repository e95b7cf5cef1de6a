/*
 * Leaving from the menu must stop the canvas and its thread and close the record store;
 * getNumRecords shows that the store is closed by throwing RecordStoreNotOpenException.
 */
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitClosesTheRecordStoreAndEndsTheMidlet() throws Exception {
        Play.toMenu();
        Play.exit();
        assertTrue(UfoCanvas.stopped);
        assertTrue(!Play.gameThreadRuns());
        try {
            UfoCanvas.recordStore.getNumRecords();
            fail("the record store is still open");
        } catch (RecordStoreNotOpenException expected) {
        }
    }
}
