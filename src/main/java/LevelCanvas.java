import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's canvas, which HostGame shows. Screen 15 is the title: a picture, the wrapped text of
 * resource 36 that up and down scroll, and the title music.
 */
class LevelCanvas extends GameCanvas {

    public static Display display;
    /**
     * Stays -1 until setScreen is first called; the loop only handles scrolling while this is 15.
     */
    public static int screen = -1;
    public static Image titleImage;
    // Set by release; the game loop ends when it sees it.
    private static boolean released = false;

    public LevelCanvas() {
        // Full-screen mode is set before the size is read, so screenWidth and screenHeight are the
        // full-screen size.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        font = Font.getDefaultFont();
        initialize();
        new SoundManager();
    }

    public void resetStage() {
        resetAllKeyStates();
        scrollOffset = 0;
    }

    public void setScreen(int nScreen) {
        screen = nScreen;
        if (screen == 15) {
            titleImage = loadImage(0);
            // Lines are wrapped to screenWidth, and each one comes out narrower than it.
            showStringResource(36, screenWidth);
            SoundManager.instance.playSoundWithLoop(SoundManager.SOUND_TITLE, true);
        }
    }

    /**
     * Runs on the game thread: one tick about every 50 ms while the MIDlet is not paused.
     */
    public static void gameLoop() {
        // Nothing in this class clears released, so once release has run this loop ends and does
        // not start again.
        while (!released) {
            LevelCanvas canvas = HostGame.canvas;
            // While paused, keys are neither polled nor repainted, but the loop still sleeps and
            // checks released.
            if (!HostGame.paused) {
                canvas.updateKeys();
                // Slot 0 is up (or 2), slot 2 is down (or 8).
                if (screen == 15) {
                    // Keeps scrollOffset in 0..lines.size() - 1; with no lines, down never moves
                    // it.
                    if (keyFired[0] && scrollOffset > 0) {
                        scrollOffset--;
                    }
                    if (keyFired[2] && scrollOffset < lines.size() - 1) {
                        scrollOffset++;
                    }
                }
                canvas.repaint();
                canvas.serviceRepaints();
            }
            // An interrupt is ignored; only release ends the loop.
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Stops the music; the player is kept for resumeFromPause.
     */
    public void pause() {
        SoundManager.instance.stopSound(-1);
    }

    /**
     * Keys that were down when the pause came would otherwise stay down. Looped music starts
     * again.
     */
    public void resumeFromPause() {
        resetAllKeyStates();
        // Only looped music is restarted; a one-shot sound cut off by the pause stays stopped.
        if (SoundManager.isLooping()) {
            SoundManager.instance.playSoundWithLoop(SoundManager.getRequestedSound(), true);
        }
    }

    public void release() {
        released = true;
    }

    public InputStream openStream(String name) {
        return getClass().getResourceAsStream(name);
    }

    public void repaintIfBusy() {
        // serviceRepaints waits until the pending paint has run.
        repaint();
        serviceRepaints();
    }

    protected void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        int y = 0;
        if (titleImage != null) {
            g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            // The text starts below the picture, or at the top when there is none.
            y = titleImage.getHeight();
        }
        if (lines == null) {
            return;
        }
        g.setColor(0xFFFFFF);
        g.setFont(font);
        // Lines are drawn from scrollOffset until y passes screenHeight, so the last one may be
        // cut off at the bottom.
        for (int i = scrollOffset; i < lines.size() && y < screenHeight; i++) {
            g.drawString((String) lines.elementAt(i), 0, y, Graphics.TOP | Graphics.LEFT);
            y += font.getHeight();
        }
    }
}
