/*
 * Tests the shared GameCanvas helpers inside the running MIDlet: reading resources and images
 * through pak files, greedy text wrapping, drawing one cell of a sprite sheet within a clip, and
 * the random index range. Each test takes the canvas from Phone.start, which starts the MIDlet
 * only once per JVM, so static state such as loadedPak carries over from whatever ran before.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class GameCanvasTest {

    private LevelCanvas canvas;

    @Before
    public void setUp() throws InterruptedException {
        canvas = Phone.start();
    }

    @Test
    public void paksAreReadThroughTheResourceTable() {
        byte[] text = canvas.readResource(36);
        // The copy is taken before other paks are loaded, so the test can later show that reusing
        // the buffer leaves the bytes already returned unchanged.
        byte[] copy = (byte[]) text.clone();
        // Reading resource 36 leaves pak 8 as the one recorded in loadedPak.
        assertEquals(8, GameCanvas.loadedPak);

        // a pak shared by several images goes through the buffer
        assertEquals(8, canvas.loadImage(5).getWidth());
        assertEquals(1, GameCanvas.loadedPak);
        assertArrayEquals(copy, text);

        // the title picture fills its pak and is decoded from the file itself
        assertEquals(176, canvas.loadImage(0).getWidth());
        // loadedPak staying at 1 shows that the title picture did not pass through the shared
        // buffer.
        assertEquals(1, GameCanvas.loadedPak);

        // Resource 37 splits into exactly two strings.
        String[] strings = canvas.readStrings(37);
        assertEquals(2, strings.length);
        assertEquals("Text 37: placeholder line two.", strings[1]);
    }

    /**
     * Wraps with the shared default font into a fresh Vector, so no state is left over from the
     * canvas's own lines.
     */
    private static Vector wrap(String text, int width) {
        Vector lines = new Vector();
        GameCanvas.wrapTextInto(text, width, lines, GameCanvas.font);
        return lines;
    }

    @Test
    public void textIsWrappedGreedily() {
        Font font = GameCanvas.font;
        // '\r' dropped, an empty line kept as " ", leading spaces skipped
        assertEquals("[ab,  , cd]", wrap("ab\r\n\n  cd", 100).toString());
        // broken at the last space; a word with no space is cut where it overflows
        assertEquals("[one two, three four]", wrap("one two three four", font.stringWidth("one two three")).toString());
        // The width is exactly that of eight letters, so a line as wide as the limit still fits
        // and the 13-letter word splits 8 + 5.
        assertEquals("[abcdefgh, ijklm]", wrap("abcdefghijklm", font.stringWidth("abcdefgh")).toString());
    }

    /**
     * Only the 16x16 square at (32,16) of the sheet is red, so red on the target shows which
     * region was copied. The asserts expect that square drawn at (x, y).
     */
    private static int[] draw(int clipX, int clipY, int x, int y) {
        Image sheet = Image.createImage(64, 32);
        Graphics s = sheet.getGraphics();
        s.setColor(0x0000FF);
        s.fillRect(0, 0, 64, 32);
        s.setColor(0xFF0000);
        s.fillRect(32, 16, 16, 16);

        Image target = Image.createImage(40, 40);
        Graphics g = target.getGraphics();
        g.setClip(clipX, clipY, 40, 40);
        GameCanvas.drawClippedFrame(g, x, y, 4, 2, 2, 1, sheet);
        // drawClippedFrame must hand back the caller's clip unchanged after drawing.
        assertEquals(clipX, g.getClipX());
        assertEquals(40, g.getClipWidth());

        // A new mutable image starts white, so untouched pixels read 0xFFFFFF once the alpha byte
        // is masked off.
        int[] rgb = new int[40 * 40];
        target.getRGB(rgb, 0, 40, 0, 0, 40, 40);
        return rgb;
    }

    @Test
    public void frameCellIsDrawnWithinTheClip() {
        int[] rgb = draw(0, 0, 10, 10);
        assertEquals(0xFF0000, rgb[10 * 40 + 10] & 0xFFFFFF);
        // Red at (25,25) but white at (26,26) and (9,9) bounds the block to 16 pixels, from 10 to
        // 25.
        assertEquals(0xFF0000, rgb[25 * 40 + 25] & 0xFFFFFF);
        assertEquals(0xFFFFFF, rgb[26 * 40 + 26] & 0xFFFFFF);
        assertEquals(0xFFFFFF, rgb[9 * 40 + 9] & 0xFFFFFF);

        // clipped on the left: only the part inside the clip is drawn
        rgb = draw(20, 0, 10, 10);
        // With the clip starting at x 20, column 19 stays white and column 20 is red.
        assertEquals(0xFFFFFF, rgb[10 * 40 + 19] & 0xFFFFFF);
        assertEquals(0xFF0000, rgb[10 * 40 + 20] & 0xFFFFFF);

        // wholly outside the clip: nothing
        rgb = draw(30, 0, 10, 10);
        // The block spans 10 to 25, wholly left of a clip starting at 30.
        for (int i = 0; i < rgb.length; i++) {
            assertEquals(0xFFFFFF, rgb[i] & 0xFFFFFF);
        }
    }

    @Test
    public void randomIndexStaysBelowMax() {
        boolean[] seen = new boolean[3];
        // 300 draws must stay in [0, 3) and hit every value at least once.
        for (int i = 0; i < 300; i++) {
            int n = GameCanvas.randomIndex(3);
            assertTrue(n >= 0 && n < 3);
            seen[n] = true;
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
    }
}
