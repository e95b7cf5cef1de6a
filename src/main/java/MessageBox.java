import javax.microedition.lcdui.Graphics;

/**
 * A block of text wrapped at its spaces, as the tutorial pages show it.
 */
public final class MessageBox {

    static String[] lines = new String[0];
    static short posX,posY;
    static short lineStep;
    static short boxWidth;

    /**
     * Wraps text into lines no wider than width, as TextDrawer measures them, and keeps at most
     * maxLines of them. A word wider than width stands alone on its line.
     */
    public static void show(String text, short x, short y, short step, short width, byte maxLines) {
        posX = x;
        posY = y;
        lineStep = step;
        boxWidth = width;
        String[] wrapped = new String[maxLines];
        int count = 0;
        String line = null;
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf(' ', start);
            if (end == -1) {
                end = text.length();
            }
            String word = text.substring(start, end);
            start = end + 1;
            if (line == null) {
                line = word;
            } else if (TextDrawer.width(line + " " + word) <= width) {
                line = line + " " + word;
            } else {
                wrapped[count++] = line;
                line = word;
                if (count == maxLines) {
                    line = null;
                    break;
                }
            }
        }
        if (line != null) {
            wrapped[count++] = line;
        }
        lines = new String[count];
        System.arraycopy(wrapped, 0, lines, 0, count);
    }

    /**
     * Draws the lines from the top down, lineStep apart, aligned within x to x + width: 0
     * centres them, 1 ends them at the right edge and 2 starts them at the left.
     */
    public static void draw(Graphics g, byte align) {
        int x = posX;
        if (align == 0) {
            x = posX + boxWidth / 2;
        } else if (align == 1) {
            x = posX + boxWidth;
        }
        for (int i = 0; i < lines.length; i++) {
            TextDrawer.draw(g, x, posY + i * lineStep, lines[i], align);
        }
    }

}
