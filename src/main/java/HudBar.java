/*
 * Draws one loading bar from static fields. Constructing a HudBar sets the position, size and
 * colours and zeroes the progress, so the last instance built is the only one drawn. advance adds
 * to the progress, and the static draw paints whichever of the three layers it is asked for.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The loading bar under the title: a background, a frame, and a fill as wide as the progress.
 */
public final class HudBar {

    static short posX,posY;
    static short barWidth,barHeight;
    static int frameColor;
    static int fillColor;
    static int backColor;

    /**
     * Percent done, 0..100.
     */
    static int progress;

    public HudBar(short x, short y, short width, short height, int frameColour, int fillColour, int backColour) {
        posX = x;
        posY = y;
        barWidth = width;
        barHeight = height;
        frameColor = frameColour;
        fillColor = fillColour;
        backColor = backColour;
        progress = 0;
    }

    /**
     * The sum is stored as given, so callers keep the total within 0..100 for the fill to stay
     * inside the frame.
     */
    public static void advance(byte percent) {
        progress += percent;
    }

    public static void draw(Graphics g, boolean back, boolean frame, boolean fill) {
        if (back) {
            g.setColor(backColor);
            g.fillRect(posX, posY, barWidth, barHeight);
        }
        if (fill) {
            g.setColor(fillColor);
            // The fill starts one pixel inside the frame's top left corner; with barWidth 101 and
            // progress 50 it is 100 * 50 / 100 = 50 px wide.
            g.fillRect(posX + 1, posY + 1, (barWidth - 1) * progress / 100, barHeight - 1);
        }
        // Drawn last, so the outline lies over the edges of the background and the fill.
        if (frame) {
            g.setColor(frameColor);
            g.drawRect(posX, posY, barWidth, barHeight);
        }
    }

}
