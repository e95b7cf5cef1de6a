import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts GameMIDlet headless in MicroEmulator, as the phone starts it, and plays it through the
 * canvas's own key handlers while its game thread runs. Surefire gives each test class a JVM of
 * its own, so each class starts from an empty record store.
 */
class Play {

    interface Check {
        boolean holds();
    }

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int KEY_1 = 49, KEY_3 = 51, KEY_5 = 53, KEY_9 = 57, POUND = 35;

    static void start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
    }

    /** Starts the MIDlet again in the same emulator, whose record stores stay as they were. */
    static void restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    }

    /** Starts the game and holds a key through the logos to the main menu. */
    static void toMenu() {
        start();
        skipToMenu();
    }

    static void skipToMenu() {
        GameMIDlet.game.keyPressed(FIRE);
        GameMIDlet.game.keyReleased(FIRE);
        waitFor("the main menu", () -> UfoCanvas.state == 4, 12000);
    }

    /** Presses a key until the game loop has run a frame with it, then lets it go. */
    static void press(int key) {
        GameMIDlet.game.keyPressed(key);
        frames(2);
        GameMIDlet.game.keyReleased(key);
        frames(1);
    }

    /** Waits until the game loop has run count more frames. */
    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            long frame = UfoCanvas.lastFrameTime;
            waitFor("a frame", () -> UfoCanvas.lastFrameTime != frame, 2000);
        }
    }

    /** Holds a key down while the game loop runs count frames. */
    static void holdKey(int key, int count) {
        GameMIDlet.game.keyPressed(key);
        frames(count);
        GameMIDlet.game.keyReleased(key);
    }

    /** Picks a menu item by the soft keys, then fire. */
    static void choose(int item) {
        select(item);
        press(FIRE);
    }

    static void select(int item) {
        for (int i = 0; i < 8 && Menu.selectedItem != item; i++) {
            press(SOFT_RIGHT);
        }
    }

    /** A key that ends the game loop: no frame follows it. */
    static void lastPress(int key) {
        GameMIDlet.game.keyPressed(key);
        waitFor("the end of the game loop", () -> !gameThreadRuns(), 3000);
        GameMIDlet.game.keyReleased(key);
    }

    /** From the main menu, New Game through the world name and the fly-past into play. */
    static void newGame() {
        choose(1);
        flyIn();
    }

    /** Waits out the world name, skips the fly-past with a key and waits for play. */
    static void flyIn() {
        waitFor("the fly-past", () -> UfoCanvas.state == 13 && UfoCanvas.subState == 3, 5000);
        press(FIRE);
        waitFor("play", () -> UfoCanvas.state == 0 && UfoCanvas.subState == 0, 5000);
        // The beam left on by the last level's landing goes off in play's first frame.
        waitFor("the beam off", () -> !UfoCanvas.beamActive, 1000);
    }

    /** Waits until a paint has finished: one that threw would leave the flag set for good. */
    static void painted() {
        waitFor("a finished paint", () -> !GameMIDlet.game.painting, 1000);
    }

    /**
     * Holds the game loop between frames through its pause flag, so that a test can place the
     * UFO and the animals; run() goes on from there.
     */
    static void holdLoop() {
        GameMIDlet.paused = true;
        sleep(150);
    }

    static void go() {
        GameMIDlet.paused = false;
    }

    /** Keeps every meteor waiting off screen, so none strikes while a test plays. */
    static void calmMeteors() {
        for (int i = 0; i < UfoCanvas.meteors.length; i++) {
            UfoCanvas.meteors[i].active = false;
            UfoCanvas.meteors[i].steps = 0;
            UfoCanvas.meteors[i].spawnDelay = 3600000L;
        }
    }

    /** Puts the UFO at rest at x, y. */
    static void ufoAt(int x, int y) {
        UfoCanvas.playerX = (short) x;
        UfoCanvas.playerY = (short) y;
        UfoCanvas.velocityX = 0;
        UfoCanvas.velocityY = 0;
    }

    /** Puts a meteor in flight dx from the UFO's centre, where it strikes on the next frame. */
    static Meteor meteorOnUfo(int dx) {
        Meteor meteor = new Meteor(UfoCanvas.playerX + dx, UfoCanvas.playerY, UfoCanvas.playerX + 100, UfoCanvas.playerY, 50, 0L, (byte) 0);
        meteor.active = true;
        UfoCanvas.meteors[0] = meteor;
        return meteor;
    }

    /**
     * Sets the first count sheep grazing under the UFO, where the growing beam reaches them, and
     * the others grazing far to its left.
     */
    static void herd(int count) {
        for (int i = 0; i < UfoCanvas.sheep.length; i++) {
            Sheep sheep = UfoCanvas.sheep[i];
            sheep.x = i < count ? UfoCanvas.playerX : 20;
            sheep.y = UfoCanvas.playerY + 40;
            sheep.state = 2;
            sheep.timer = System.currentTimeMillis();
            sheep.delay = 3600000L;
        }
    }

    /**
     * Puts the UFO at rest over the first count sheep, the others far off and the meteors
     * waiting, and beams them up; returns once the beam has turned off, or the UFO has set off
     * to land, which leaves it on.
     */
    static void beamUp(int count) {
        holdLoop();
        calmMeteors();
        ufoAt(88, 125);
        herd(count);
        go();
        press(KEY_5);
        waitFor("the beam's end", () -> !UfoCanvas.beamActive || UfoCanvas.subState == 2, 4000);
        frames(1);
    }

    /** Strikes the UFO with count meteors, one after another, from its left. */
    static void hits(int count) {
        for (int i = 0; i < count; i++) {
            holdLoop();
            meteorOnUfo(-12);
            go();
            int energy = UfoCanvas.energy - 1;
            waitFor("a hit", () -> UfoCanvas.energy == energy, 2000);
        }
    }

    /** Starts the game, ends it, writes bytes into its settings record and starts it again. */
    static void toMenuWithSavedGame(int... offsetsAndValues) throws Exception {
        toMenu();
        exit();
        editRecord(offsetsAndValues);
        restart();
        skipToMenu();
    }

    /** Chooses Exit on the main menu and waits until the MIDlet has ended. */
    static void exit() {
        select(6);
        lastPress(FIRE);
        waitFor("the end of the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != GameMIDlet.instance, 3000);
    }

    static boolean gameThreadRuns() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("UfoCanvas") && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes byte values into the settings record, as an earlier session would have left it. The
     * game keeps a single record store, so the first one listed is its own.
     */
    static void editRecord(int... offsetsAndValues) throws Exception {
        RecordStore store = RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
        int id = store.enumerateRecords(null, null, false).nextRecordId();
        byte[] record = store.getRecord(id);
        for (int i = 0; i < offsetsAndValues.length; i += 2) {
            record[offsetsAndValues[i]] = (byte) offsetsAndValues[i + 1];
        }
        store.setRecord(id, record, 0, record.length);
        store.closeRecordStore();
    }

    static byte[] settingsRecord() throws Exception {
        RecordStore store = UfoCanvas.recordStore;
        return store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
    }

    /** The top scores of the settings record as text, after its seven flag bytes. */
    static String recordText() throws Exception {
        byte[] record = settingsRecord();
        StringBuffer text = new StringBuffer();
        for (int i = 7; i + 1 < record.length; i += 2) {
            text.append((char) ((record[i] << 8) | (record[i + 1] & 0xff)));
        }
        return text.toString();
    }

    static void waitFor(String what, Check check, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!check.holds()) {
            assertTrue("waited for " + what + "; state " + UfoCanvas.state + "." + UfoCanvas.subState, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
