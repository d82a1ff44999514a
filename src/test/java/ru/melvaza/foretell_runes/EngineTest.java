/*
 * Starts the game, reads the shipped font resource fontin0.ar whole into a byte array, and checks
 * BitmapFont's atlas image and cut glyphs pixel by pixel against that one-bit bitmap. The last
 * test checks ImageLoader's picture sheets and where their count ends. The tests share one static
 * font, and loadFont and setColors change it, so each test sets up the state it relies on.
 */
package ru.melvaza.foretell_runes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.melvaza.engine.BitmapFont;
import ru.melvaza.resources.ImageLoader;

/** BitmapFont on the shipped font 0, and the packed rune pictures, with the game started. */
public class EngineTest {
    private static final int FG = 0xFF0000, BG = 0x0000FF;
    /**
     * Index of the test glyph in glyphMetrics, taken with the same offset of 946 that TextTest
     * subtracts from a char.
     */
    private static final int GLYPH = '\u0416' - 946;
    private static BitmapFont font;
    private static byte[] bits;

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
        font = new BitmapFont();
        DataInputStream in = new DataInputStream(RunesMidlet.class.getResourceAsStream("/fontin0.ar"));
        // The buffer is sized by available() and readFully fills it, so bits holds the whole
        // resource as the reference bitmap.
        bits = new byte[in.available()];
        in.readFully(bits);
        in.close();
    }

    private static boolean bit(int x, int y) {
        // Rows are atlasWidth / 8 bytes long, and bit x % 8 of a byte is pixel x, counted from the
        // low bit; for atlasWidth 64, pixel (10, 2) is bit 2 of byte 17.
        return (bits[y * (font.atlasWidth / 8) + x / 8] & (1 << (x % 8))) != 0;
    }

    private static int[] rgb(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    /** Checks that the image shows the atlas from (left, top) in fg on bg. */
    private static void assertAtlas(Image image, int left, int top) {
        int[] rgb = rgb(image);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // getRGB gives ARGB, so alpha is masked off before comparing with FG or BG.
                assertEquals("pixel " + x + "," + y, bit(left + x, top + y) ? FG : BG, rgb[y * image.getWidth() + x] & 0xFFFFFF);
            }
        }
    }

    @Test
    public void loadFontReadsTheMetricsAndThePngAtlasOfTheSameGlyphs() throws IOException {
        assertEquals(1, font.fontCount);
        font.loadFont(0);
        assertEquals(font.lineHeight, font.fontHeights[0]);
        assertEquals(158, font.glyphMetrics.length);
        assertEquals(font.atlasWidth, font.glyphImage.getWidth());
        assertEquals(font.atlasHeight, font.glyphImage.getHeight());
        int[] png = rgb(font.glyphImage);
        for (int y = 0; y < font.atlasHeight; y++) {
            for (int x = 0; x < font.atlasWidth; x++) {
                // In the loaded PNG atlas only alpha carries the glyph: a pixel must be
                // non-transparent exactly where its atlas bit is set.
                assertEquals("pixel " + x + "," + y, bit(x, y), (png[y * font.atlasWidth + x] >>> 24) != 0);
            }
        }
    }

    @Test
    public void renderFontImageDrawsTheOneBitAtlasInTheSetColours() {
        font.setColors(FG, BG);
        font.renderFontImage(0);
        assertAtlas(font.glyphImage, 0, 0);
    }

    @Test
    public void glyphsAreCutFromTheAtlasAsWideAsTheirMetrics() {
        font.setColors(FG, BG);
        font.loadFont(0);
        int[] metrics = font.glyphMetrics[GLYPH];
        Image glyph = font.getGlyph(GLYPH);
        assertEquals(metrics[1], glyph.getWidth());
        assertEquals(font.lineHeight, glyph.getHeight());
        // A cut glyph is the atlas window at (metrics[0], metrics[2]), metrics[1] wide and one
        // line high; renderGlyph with explicit colours must give the same pixels.
        assertAtlas(glyph, metrics[0], metrics[2]);
        assertAtlas(font.renderGlyph(0, GLYPH, FG, BG), metrics[0], metrics[2]);
        // Glyph 0 is expected as a 4-pixel-wide cell of background only.
        Image blank = font.getGlyph(0);
        assertEquals(4, blank.getWidth());
        for (int p : rgb(blank)) {
            assertEquals(BG, p & 0xFFFFFF);
        }
    }

    @Test
    public void loadImageGivesThePictureSheetsAndNullPastTheirCount() {
        Image single = ImageLoader.loadImage((byte) 2);
        assertNotNull(single);
        assertEquals(40, single.getWidth());
        // Index 3 lies past the sheet count and gives null.
        assertNull(ImageLoader.loadImage((byte) 3));
    }
}
