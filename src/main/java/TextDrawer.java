import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's strings in white with the phone's small font. The strings carry the bitmap
 * font's markup: "/a", "/e", "/o" and "/i" put an acute, grave, umlaut or circumflex on the vowel
 * that follows, "/c" is ç, "/'" an apostrophe, "/0" ©, "/1" ¡, "/8" and "/9" the left and right
 * arrows, and "~" takes a character's width without drawing anything.
 */
public final class TextDrawer {

    static final String vowels         = "aeiouAEIOU";
    static final String[] accented     = {"\u00e1\u00e9\u00ed\u00f3\u00fa\u00c1\u00c9\u00cd\u00d3\u00da", "\u00e0\u00e8\u00ec\u00f2\u00f9\u00c0\u00c8\u00cc\u00d2\u00d9", "\u00e4\u00eb\u00ef\u00f6\u00fc\u00c4\u00cb\u00cf\u00d6\u00dc", "\u00e2\u00ea\u00ee\u00f4\u00fb\u00c2\u00ca\u00ce\u00d4\u00db"};
    static final String accentMarks    = "aeoi";
    static final String signMarks      = "c'0189";
    static final String signs          = "\u00e7'\u00a9\u00a1\u2190\u2192";

    static Font font;

    public static int init() {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        return 1;
    }

    /**
     * Turns the markup into the characters it stands for. "~" is kept, since it still takes a
     * width, and a mark that is not followed by what it needs stays as it is.
     */
    static String plain(String text) {
        StringBuffer out = new StringBuffer(text.length());
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (c == '/' && i + 1 < length) {
                char mark = text.charAt(i + 1);
                int accent = accentMarks.indexOf(mark);
                int sign = signMarks.indexOf(mark);
                if (accent != -1 && i + 2 < length && vowels.indexOf(text.charAt(i + 2)) != -1) {
                    out.append(accented[accent].charAt(vowels.indexOf(text.charAt(i + 2))));
                    i += 2;
                    continue;
                }
                if (sign != -1) {
                    out.append(signs.charAt(sign));
                    i++;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    static int width(String text) {
        return font.stringWidth(plain(text));
    }

    public static void draw(Graphics g, int x, int y, String text) {
        draw(g, x, y, text, (byte) 2);
    }

    /**
     * y is the top of the text. align 0 centres it on x, 1 ends it at x and 2 starts it at x.
     */
    public static void draw(Graphics g, int x, int y, String text, byte align) {
        String shown = plain(text);
        if (align == 0) {
            x -= font.stringWidth(shown) / 2;
        } else if (align == 1) {
            x -= font.stringWidth(shown);
        }
        g.setFont(font);
        g.setColor(0xFFFFFF);
        int start = 0;
        int tilde;
        while ((tilde = shown.indexOf('~', start)) != -1) {
            String part = shown.substring(start, tilde);
            g.drawString(part, x, y, Graphics.TOP | Graphics.LEFT);
            x += font.stringWidth(part) + font.charWidth('~');
            start = tilde + 1;
        }
        g.drawString(shown.substring(start), x, y, Graphics.TOP | Graphics.LEFT);
    }

}
