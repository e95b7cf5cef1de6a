/**
 * A bull of play. Its state is what it does: 0 walks left, 1 walks right, 2 hangs in the beam.
 */
public final class Bull {

    /**
     * For each state, the column offset of each animation frame in /toro.png, a grid of 29 x 20
     * cells.
     */
    static final byte[][] frameOffsets = {{0, 1, 2, 1}, {0, 1, 2, 1}, {0, 1}};
    /**
     * For each state, its first column and its row in /toro.png.
     */
    static final byte[][] frameOrigins = {{0, 0}, {0, 1}, {0, 2}};

    static int inBeam;
    static int collected;

    int x;
    int y;
    /**
     * The ground line it walks on; y follows the beam while it is held and as it falls.
     */
    int groundY;
    byte state;
    byte frame;
    boolean caught;
    boolean removed;
    boolean done;
    long timer;
    long delay;
    long caughtTime;
    int speed;

    public Bull(short x, short y, byte type, long delay, int speed) {
        this.x = x;
        this.y = y;
        groundY = y;
        this.speed = speed;
        reset(type, delay);
    }

    /**
     * Starts a new walk: the type becomes the state and the timer restarts with the new delay.
     */
    public void reset(byte type, long delay) {
        state = type;
        timer = System.currentTimeMillis();
        this.delay = delay;
        frame = 0;
    }

    public void animate() {
        if (++frame >= frameOffsets[state].length) {
            frame = 0;
        }
    }

    /**
     * Brings a bull that fell out back in the bonus round, off screen at x on its own ground.
     */
    public void flyOff(short x) {
        this.x = x;
        y = groundY;
        done = false;
        removed = false;
        caught = false;
        frame = 0;
    }

    public static void clearCounts() {
        inBeam = 0;
        collected = 0;
    }

}
