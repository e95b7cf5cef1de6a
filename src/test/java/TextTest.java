/*
 * Tests TextDrawer's slash markup for accents, signs and arrows, and the tilde as blank width. It
 * also tests how MessageBox wraps text into lines no wider than a limit and no more than a line
 * count. The MIDlet is started once, before the tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextTest {

    @BeforeClass
    public static void startForTheFont() {
        Play.start();
    }

    @Test
    public void markupGivesAccentsSignsAndArrowsAndLeavesTheRestAsItStands() {
        assertEquals("Cr\u00e9ditos Derri\u00e8re zur\u00fcck M\u00ea\u00ea Fran\u00e7ais \u00c0",
                TextDrawer.plain("Cr/aeditos Derri/eere zur/ouck M/ie/ie Fran/cais /eA"));
        assertEquals("That's \u00a9 \u00a1Go \u2190\u2192", TextDrawer.plain("That/'s /0 /1Go /8/9"));
        // Slash sequences with no known meaning, such as /x, /an or a lone /a at the end, stay as
        // written.
        assertEquals("~~ a/b /x /an /a", TextDrawer.plain("~~ a/b /x /an /a"));
    }

    /**
     * Draws text on a black 60 by 20 image and reports whether any pixel's colour, ignoring alpha,
     * is no longer black.
     */
    static boolean drawsAnything(String text) {
        Image image = Image.createImage(60, 20);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 60, 20);
        TextDrawer.draw(g, 0, 0, text);
        int[] pixels = new int[60 * 20];
        image.getRGB(pixels, 0, 60, 0, 0, 60, 20);
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xffffff) != 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aTildeTakesAWidthButDrawsNothing() {
        assertTrue(TextDrawer.width("~~") > TextDrawer.width("~"));
        assertTrue(!drawsAnything("~~~~"));
        // An arrow after a tilde still shows, so the tilde only adds space.
        assertTrue(drawsAnything("~/8"));
    }

    @Test
    public void wrappingKeepsLinesWithinTheWidthAndAtMostMaxLines() {
        String text = UfoCanvas.tutorialTexts[1][1];
        MessageBox.show(text, (short) 15, (short) 53, (short) 10, (short) 146, (byte) 5);
        assertTrue(MessageBox.lines.length > 1);
        StringBuffer joined = new StringBuffer(MessageBox.lines[0]);
        for (int i = 1; i < MessageBox.lines.length; i++) {
            // The first word of each line would not have fitted on the line before.
            assertTrue(TextDrawer.width(MessageBox.lines[i - 1] + " " + MessageBox.lines[i].split(" ")[0]) > 146);
            joined.append(' ').append(MessageBox.lines[i]);
        }
        // Joining the lines with single spaces gives back the text, so wrapping breaks only at
        // spaces and drops nothing.
        assertEquals(text, joined.toString());
        for (int i = 0; i < MessageBox.lines.length; i++) {
            assertTrue(TextDrawer.width(MessageBox.lines[i]) <= 146);
        }
        // At width 60 the text would need more lines, so a limit of 2 caps it at exactly two.
        MessageBox.show(text, (short) 15, (short) 53, (short) 10, (short) 60, (byte) 2);
        assertEquals(2, MessageBox.lines.length);
        // The last page pushes its words down with three rows of tildes, each too wide to share.
        MessageBox.show(UfoCanvas.tutorialTexts[0][7], (short) 15, (short) 53, (short) 10, (short) 146, (byte) 5);
        assertEquals(4, MessageBox.lines.length);
        assertEquals("/1A por ellas!", MessageBox.lines[3]);
    }
}
