/**
 * A sheep of play and of the end screen. Its state is what it does: 0 walks left, 1 walks right,
 * 2 stands and grazes, 3 hangs in the beam.
 */
public final class Sheep {

    /**
     * For each state, the column offset of each animation frame in /oveja.png, a grid of 24 x 17
     * cells.
     */
    static final byte[][] frameOffsets = {{0, 1, 2, 1}, {0, 1, 2, 1}, {0, 0, 1, 1}, {0}};
    /**
     * For each state, its first column and its row in /oveja.png.
     */
    static final byte[][] frameOrigins = {{0, 0}, {0, 1}, {0, 2}, {0, 3}};

    static int inBeam;
    static int collected;

    int x;
    int y;
    /**
     * The ground line it walks on; y follows the beam while it is held.
     */
    int groundY;
    byte state;
    byte frame;
    boolean caught;
    boolean removed;
    boolean turned;
    long timer;
    long delay;
    int speed;

    public Sheep(short x, short y, byte type, long delay, int speed) {
        this.x = x;
        this.y = y;
        groundY = y;
        this.speed = speed;
        reset(type, delay);
    }

    /**
     * Starts a new walk: the type becomes the state, the timer restarts with the new delay, and
     * the one chance to turn back is given again.
     */
    public void reset(byte type, long delay) {
        state = type;
        timer = System.currentTimeMillis();
        this.delay = delay;
        turned = false;
        frame = 0;
    }

    public void animate() {
        if (++frame >= frameOffsets[state].length) {
            frame = 0;
        }
    }

    /**
     * Brings a collected sheep back in the bonus round, off screen at x on its own ground.
     */
    public void flyOff(short x) {
        this.x = x;
        y = groundY;
        removed = false;
        caught = false;
        frame = 0;
    }

    public static void clearCounts() {
        inBeam = 0;
        collected = 0;
    }

}
