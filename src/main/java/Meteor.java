/**
 * A meteor of play. It waits inactive for spawnDelay from spawnTime, then UfoCanvas flies it to
 * its target in steps frames. State 0 is flying; from 2 on it splashes, one state a frame, until
 * 14 ends it.
 */
public final class Meteor {

    /**
     * One row per world 0 to 5, the bonus round's row 5 describing /met0.png as row 0 does.
     * Columns: half width, half height, non-zero where the strip has a second row for right to
     * left flight, then a frame's width and height. Every strip has FRAMES frames in a row.
     */
    static final int[][] frameRects = {{8, 8, 0, 16, 16}, {7, 7, 1, 14, 14}, {9, 9, 1, 18, 18}, {6, 6, 0, 12, 12}, {10, 10, 1, 20, 20}, {8, 8, 0, 16, 16}};
    static final int FRAMES = 5;

    static int halfWidth;
    static int halfHeight;
    static int frameWidth;
    static int frameHeight;

    int x;
    int y;
    int targetX;
    int targetY;
    int steps;
    int xTimer;
    int xLimit;
    int yTimer;
    int yLimit;
    int offsetX;
    int offsetY;
    long spawnTime;
    long spawnDelay;
    boolean active;
    byte state;
    byte frame;
    byte flip;

    /**
     * direction 0 flies left to right, 1 right to left.
     */
    public Meteor(int x, int y, int targetX, short targetY, int steps, long spawnDelay, byte direction) {
        this.x = x;
        this.y = y;
        this.targetX = targetX;
        this.targetY = targetY;
        this.steps = steps;
        this.spawnDelay = spawnDelay;
        spawnTime = System.currentTimeMillis();
        flip = direction;
        xLimit = stepLimit(targetX - x, steps);
        yLimit = stepLimit(targetY - y, steps);
    }

    /**
     * Where distance over steps rounds to 0, a 1 px step comes every limit + 1 frames instead;
     * this limit never takes the meteor past its target, and the last steps close what is left.
     * A distance of at least the steps never rounds to 0 and gets -1, which in worlds 1 and 3
     * starts the zigzag upward.
     */
    private static int stepLimit(int distance, int steps) {
        distance = Math.abs(distance);
        if (distance == 0) {
            return steps;
        }
        if (distance >= steps) {
            return -1;
        }
        return (steps - 1) / distance;
    }

    public static void setType(byte type) {
        halfWidth = frameRects[type][0];
        halfHeight = frameRects[type][1];
        frameWidth = frameRects[type][3];
        frameHeight = frameRects[type][4];
    }

    public void updatePosition() {
        if (++frame >= FRAMES) {
            frame = 0;
        }
    }

    /**
     * code 0 to 3 splashes on the corner that struck the UFO: 0 left top, 1 right top, 2 left
     * bottom, 3 right bottom. 4 bursts the meteor at its centre.
     */
    public void setState(byte code) {
        state = 2;
        offsetX = 0;
        offsetY = 0;
        if (code < 4) {
            offsetX = (code & 1) == 0 ? -halfWidth : halfWidth;
            offsetY = code < 2 ? -halfHeight : halfHeight;
        }
    }

    public void tick() {
        state++;
    }

}
