/*
 * Draws Cyrillic words with the running game's TextRenderer onto white images and finds where the
 * non-white ink lands, predicting positions from the glyph widths in the engine's metrics. Pages
 * are drawn from y 1 in rows lineHeight - 2 high, which the row helpers slice.
 */
package ru.melvaza.foretell_runes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.melvaza.text.TextRenderer;

/** TextRenderer on the shipped font 0, with the game started. */
public class TextTest {
    // words without descenders, so that each stays in its row
    private static final String NOSE = "\u041d\u041e\u0421", WOOD = "\u041b\u0415\u0421", PEACE = "\u041c\u0418\u0420";
    private static TextRenderer text;
    /**
     * Row pitch of a page, one line height less two, as the row helpers assume drawPage spaces its
     * rows.
     */
    private static int row;

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
        text = RunesMidlet.instance.textRenderer;
        row = RunesMidlet.instance.engine.lineHeight - 2;
    }

    private static int width(String word) {
        int width = 0;
        for (int i = 0; i < word.length(); i++) {
            // Sum of each char's advance, metrics[1], indexed with the offset of 946; no gap is
            // added between letters.
            width += RunesMidlet.instance.engine.glyphMetrics[word.charAt(i) - 946][1];
        }
        return width;
    }

    private static Image blank(int width, int height) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        return image;
    }

    /** The ink of the image between two rows: {leftmost x, rightmost x}, or null where there is none. */
    private static int[] ink(Image image, int fromY, int toY) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int[] span = null;
        // Rows are clamped to the image, and span widens with each non-white pixel; it stays null
        // when the band has no ink.
        for (int y = Math.max(fromY, 0); y < Math.min(toY, image.getHeight()); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if ((rgb[y * image.getWidth() + x] & 0xFFFFFF) != 0xFFFFFF) {
                    span = span == null ? new int[] {x, x} : new int[] {Math.min(span[0], x), Math.max(span[1], x)};
                }
            }
        }
        return span;
    }

    /** The ink of text row r of a page drawn from y 1. */
    private static int[] inkOfRow(Image image, int r) {
        // Row r is the band from y 1 + r * row up to the next row's start; with row 10, r 1 covers
        // y 11 to 20.
        return ink(image, 1 + r * row, 1 + (r + 1) * row);
    }

    private static int[] pixelsOfRow(Image image, int r) {
        int[] rgb = new int[image.getWidth() * row];
        image.getRGB(rgb, 0, image.getWidth(), 0, 1 + r * row, image.getWidth(), row);
        return rgb;
    }

    /** TextRenderer's protected drawBytes, as a subclass reaches it, from y 0. */
    private static int drawBytes(byte[] data, Image image) {
        // drawBytes is protected and TextRenderer lives in another package, so only a subclass
        // body can call it.
        return new TextRenderer() {
            int draw(byte[] bytes, Image on) {
                return this.drawBytes(bytes, on, 0, 0);
            }
        }.draw(data, image);
    }

    private static int leftInk(int align, int offset) {
        Image image = blank(120, 20);
        text.drawString(NOSE, image, align, 0, offset);
        return ink(image, 0, 20)[0];
    }

    @Test
    public void drawStringAlignsLeftAtItsOffsetCentredAndRight() {
        int left = leftInk(0, 0);
        // Align 0 moves with the offset, while align 1 centres and align 2 right-aligns without
        // it: with NOSE 30 wide, centring adds 45 and right-aligning adds 90 to the plain left
        // ink.
        assertEquals(left + 7, leftInk(0, 7));
        assertEquals(left + (120 - width(NOSE)) / 2, leftInk(1, 7));
        assertEquals(left + 120 - width(NOSE), leftInk(2, 7));
    }

    @Test
    public void drawPageWrapsAtWordEndsAndAtCarriageReturns() {
        Image words = blank(2 * width(NOSE) + 6, 60);
        // Room for two words and a space: the first row inks past one word, the second holds the
        // third word, the third row is empty, and false says no text is left.
        assertFalse(text.drawPage(NOSE + " " + NOSE + " " + NOSE + " ", words, 0, 1, (byte) 0, 0));
        assertTrue(inkOfRow(words, 0)[1] > width(NOSE) + 4);
        assertTrue(inkOfRow(words, 1)[1] < width(NOSE));
        assertEquals(null, inkOfRow(words, 2));
        Image lines = blank(150, 60);
        // A carriage return breaks even though the line has room, so both rows carry one word with
        // the same span.
        text.drawPage(NOSE + "\r" + NOSE + " ", lines, 0, 1, (byte) 0, 0);
        assertTrue(inkOfRow(lines, 0)[1] < width(NOSE));
        assertArrayEquals(inkOfRow(lines, 0), inkOfRow(lines, 1));
        Image last = blank(width(NOSE) + 5, 60);
        // Too narrow for two words: the last word, without a trailing space, still lands on the
        // second row.
        assertFalse(text.drawPage(NOSE + " " + NOSE, last, 0, 1, (byte) 0, 0));
        assertArrayEquals(inkOfRow(last, 0), inkOfRow(last, 1));
    }

    @Test
    public void drawBytesDrawsTheLastWordOnTheNextLineAndCountsIt() throws Exception {
        int height = RunesMidlet.instance.engine.lineHeight;
        Image image = blank(width(NOSE) + 5, 60);
        // 7 is the full byte count, 3 + 1 + 3 in the one-byte Cp1251, and the second word sits one
        // lineHeight below the first.
        assertEquals(7, drawBytes((NOSE + " " + NOSE).getBytes("Cp1251"), image));
        assertArrayEquals(ink(image, 0, height), ink(image, height, 2 * height));
    }

    @Test
    public void charsPastTheCyrillicLettersLeaveAGapAsASpaceDoes() throws Exception {
        String dash = NOSE + "\u2014" + NOSE, space = NOSE + " " + NOSE;
        Image withDash = blank(120, 20), withSpace = blank(120, 20);
        text.drawString(dash, withDash, 0, 0, 0);
        text.drawString(space, withSpace, 0, 0, 0);
        assertArrayEquals(ink(withSpace, 0, 20), ink(withDash, 0, 20));
        withDash = blank(120, 20);
        text.drawPage(dash + " ", withDash, 0, 1, (byte) 0, 0);
        assertArrayEquals(ink(withSpace, 0, 20), ink(withDash, 0, 20));
        withDash = blank(120, 20);
        drawBytes(dash.getBytes("Cp1251"), withDash);
        assertArrayEquals(ink(withSpace, 0, 20), ink(withDash, 0, 20));
        Vector pages = text.wrapText(dash.getBytes("Cp1251"), blank(2 * width(NOSE) + 4, RunesMidlet.instance.engine.lineHeight + 1), 0);
        assertEquals(2, pages.size());
        // On a one-line page wrapText breaks at the dash as at a space, giving two entries, the
        // second starting at -7.
        assertEquals(-7, ((int[]) pages.elementAt(1))[0]);
    }

    @Test
    public void drawPageScrollsByItsRowOffsetAndTellsWhetherTextIsLeft() {
        String three = NOSE + "\r" + WOOD + "\r" + PEACE + " ";
        Image top = blank(100, 30);
        assertTrue(text.drawPage(three, top, 0, 1, (byte) 0, 0));
        Image scrolled = blank(100, 30);
        assertFalse(text.drawPage(three, scrolled, 0, 1, (byte) 1, 0));
        // Row offset 1 skips the first row, so old row 1 becomes row 0 and false says nothing is
        // left.
        assertArrayEquals(pixelsOfRow(top, 1), pixelsOfRow(scrolled, 0));
        assertTrue(inkOfRow(scrolled, 1) != null);
    }

    @Test
    public void wrapTextGivesThePageStartsOfWindows1251TextTheLastNegative() throws Exception {
        byte[] data = (NOSE + " " + WOOD + " " + PEACE + " ").getBytes("Cp1251");
        int widest = Math.max(width(NOSE), Math.max(width(WOOD), width(PEACE)));
        Vector pages = text.wrapText(data, blank(widest + 4, 2 * RunesMidlet.instance.engine.lineHeight + 1), 0);
        assertEquals(3, pages.size());
        assertEquals(0, ((int[]) pages.elementAt(0))[0]);
        // One word fits a row and two rows a page; the starts are 0, then 8, after 3 + 1 + 3 + 1
        // bytes, then a negative last value.
        assertEquals(8, ((int[]) pages.elementAt(1))[0]);
        assertEquals(-12, ((int[]) pages.elementAt(2))[0]);
        pages = text.wrapText((NOSE + " " + WOOD + " " + PEACE).getBytes("Cp1251"), blank(widest + 4, 2 * RunesMidlet.instance.engine.lineHeight + 1), 0);
        assertEquals(3, pages.size());
        assertEquals(8, ((int[]) pages.elementAt(1))[0]);
        assertEquals(-11, ((int[]) pages.elementAt(2))[0]);
    }
}
