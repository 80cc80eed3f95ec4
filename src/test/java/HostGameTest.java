/*
 * Drives the running MIDlet through the emulator: the title screen it opens with, scrolling by
 * key, the key repeat per tick, and pause and resume. Every test shares one MIDlet and its static
 * state, so setUp resets scrollOffset and tearDown un-pauses, letting the game thread tick again
 * for the next test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HostGameTest {

    private LevelCanvas canvas;

    @Before
    public void setUp() throws InterruptedException {
        canvas = Phone.start();
        GameCanvas.scrollOffset = 0;
    }

    @After
    public void tearDown() {
        HostGame.paused = false;
        canvas.keyReleased(0);
    }

    @Test
    public void startShowsTheTitle() {
        assertSame(canvas, LevelCanvas.display.getCurrent());
        assertEquals(220, GameCanvas.screenHeight);
        assertEquals(15, LevelCanvas.screen);
        assertEquals(176, LevelCanvas.titleImage.getWidth());
        // More than ten lines of resource 36 leave room to scroll, and each line must be narrower
        // than the screen.
        assertTrue(((String) GameCanvas.lines.firstElement()).startsWith("Text 36"));
        assertTrue(GameCanvas.lines.size() > 10);
        for (int i = 0; i < GameCanvas.lines.size(); i++) {
            assertTrue(GameCanvas.font.stringWidth((String) GameCanvas.lines.elementAt(i)) < GameCanvas.screenWidth);
        }
    }

    @Test
    public void upAndDownScrollTheTitle() throws InterruptedException {
        // The game-action code for DOWN and the digit '2' both reach the scroll slots. waitFor
        // polls until the game thread has ticked.
        canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        Phone.waitFor(() -> GameCanvas.scrollOffset > 0);
        canvas.keyPressed('2');
        Phone.waitFor(() -> GameCanvas.scrollOffset == 0);
        // The sleep lets repeats run on; the offset must stay clamped at 0, and at lines.size() -
        // 1 for '8' below.
        Thread.sleep(200);
        assertEquals(0, GameCanvas.scrollOffset);

        int last = GameCanvas.lines.size() - 1;
        GameCanvas.scrollOffset = last;
        canvas.keyPressed('8');
        Thread.sleep(200);
        assertEquals(last, GameCanvas.scrollOffset);
    }

    /** One character a tick: '1' where the slot fires. */
    private String fires(int slot, int ticks) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < ticks; i++) {
            canvas.updateKeys();
            result.append(GameCanvas.keyFired[slot] ? '1' : '0');
        }
        return result.toString();
    }

    @Test
    public void keysFireOnceThenRepeatUntilReleased() throws InterruptedException {
        HostGame.paused = true;
        Thread.sleep(150);

        canvas.keyPressed('6');
        // The key fires on tick 0, again on tick 6, then every third tick (9 and 12) while it is
        // held.
        assertEquals("1000001001001", fires(1, 13));
        canvas.keyReleased('6');
        assertEquals("0000000", fires(1, 7));

        // Key codes -6 and -7 set the latches of slots 5 and 6 after one tick.
        canvas.keyPressed(-6);
        fires(5, 1);
        assertTrue(GameCanvas.keyPressedLatch[5]);
        canvas.keyPressed(-7);
        fires(6, 1);
        assertTrue(GameCanvas.keyPressedLatch[6]);
    }

    @Test
    public void pauseStopsTicksAndMusicAndResumeClearsKeys() throws InterruptedException {
        HostGame.instance.pauseApp();
        assertTrue(HostGame.paused);
        // Pausing stops the music but keeps the player, which is left PREFETCHED rather than
        // closed.
        assertEquals(Player.PREFETCHED, SoundManager.pCurrentPlayer.getState());
        Thread.sleep(100);
        canvas.keyPressed('8');
        Thread.sleep(200);
        // With no ticks, the '8' pressed during the pause stays down and does not scroll.
        assertTrue(GameCanvas.keyDown[2]);
        assertEquals(0, GameCanvas.scrollOffset);

        HostGame.instance.startApp();
        assertFalse(HostGame.paused);
        // startApp clears the held keys and restarts the looped title music.
        assertFalse(GameCanvas.keyDown[2]);
        assertEquals(Player.STARTED, SoundManager.pCurrentPlayer.getState());
        canvas.keyPressed('8');
        Phone.waitFor(() -> GameCanvas.scrollOffset > 0);
    }
}
