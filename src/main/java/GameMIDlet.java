/*
 * MIDlet lifecycle entry point: the constructor publishes itself, a new UfoCanvas and its Display
 * through static fields, startApp resumes the canvas, pauseApp raises the shared paused flag, and
 * destroyApp closes the canvas's static record store before reporting destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

    public static GameMIDlet instance;
    public static UfoCanvas game;
    public static Display  display;
    /**
     * Starts true and is set true again by pauseApp; volatile so a write from one thread is seen
     * by others.
     */
    public static volatile boolean paused = true;

    public GameMIDlet() {
        instance = this;
        game = new UfoCanvas();
        display = Display.getDisplay(this);
    }

    protected void startApp() {
        if (game != null) {
            game.resume();
        }
    }

    protected void pauseApp() {
        paused = true;
        notifyPaused();
    }

    protected void destroyApp(boolean unconditional) {
        if (UfoCanvas.recordStore != null) {
            try {
                UfoCanvas.recordStore.closeRecordStore();
            } catch (Exception exception) {
            }
        }
        notifyDestroyed();
    }

}
