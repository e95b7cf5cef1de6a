import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void logosTitleAndLoadingLeadToTheMainMenuAndWriteDefaults() throws Exception {
        Play.start();
        StringBuffer seen = new StringBuffer();
        long start = System.currentTimeMillis();
        while (UfoCanvas.state != 4 && System.currentTimeMillis() - start < 15000) {
            String state = "," + UfoCanvas.state;
            if (!seen.toString().endsWith(state)) {
                seen.append(state);
            }
            Play.sleep(10);
        }
        assertEquals(",1,2,30,3", seen.toString());
        assertEquals(100, HudBar.progress);
        assertEquals(1, Menu.selectedItem);
        byte[] record = Play.settingsRecord();
        assertEquals(167, record.length);
        assertEquals(1, record[6]);
    }
}
