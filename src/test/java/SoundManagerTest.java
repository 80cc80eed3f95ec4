/*
 * Tests how SoundManager manages its one current Player, through the shared MIDlet. setUp starts
 * the looping title music before every test, so each test begins from a started title player
 * whatever the previous test did.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class SoundManagerTest {

    private SoundManager sound;

    @Before
    public void setUp() throws InterruptedException {
        Phone.start();
        sound = SoundManager.instance;
        sound.playSoundWithLoop(SoundManager.SOUND_TITLE, true);
    }

    @Test
    public void titleMusicLoops() {
        assertEquals(SoundManager.SOUND_TITLE, SoundManager.getRequestedSound());
        assertTrue(SoundManager.isLooping());
        assertEquals(Player.STARTED, SoundManager.pCurrentPlayer.getState());
    }

    @Test
    public void oneShotPlayerIsClosedAtItsEnd() throws InterruptedException {
        // A sound played without looping closes its player when it ends and clears pCurrentPlayer.
        sound.playSound(SoundManager.SOUND_MENU);
        Player menu = SoundManager.pCurrentPlayer;
        Phone.waitFor(() -> SoundManager.pCurrentPlayer == null);
        assertEquals(Player.CLOSED, menu.getState());
    }

    @Test
    public void sameSoundIsRestartedAndMinusOneOnlyStops() {
        Player title = SoundManager.pCurrentPlayer;
        // Asking for the sound already loaded reuses the same player and starts it again.
        sound.playSoundWithLoop(SoundManager.SOUND_TITLE, true);
        assertSame(title, SoundManager.pCurrentPlayer);
        assertEquals(Player.STARTED, title.getState());

        // -1 only stops, leaving the player PREFETCHED; a different sound closes the old player
        // and opens a new one.
        sound.playSound(-1);
        assertSame(title, SoundManager.pCurrentPlayer);
        assertEquals(Player.PREFETCHED, title.getState());

        sound.playSound(SoundManager.SOUND_BABY);
        assertNotSame(title, SoundManager.pCurrentPlayer);
        assertEquals(Player.CLOSED, title.getState());
    }

    @Test
    public void disabledSoundLeavesTheCurrentOneAlone() {
        Player title = SoundManager.pCurrentPlayer;
        // While sound is disabled, playSound records the requested sound but leaves the current
        // player alone. Enabling again before the asserts keeps sound on for later tests, and it
        // does not start the recorded sound.
        SoundManager.toggleEnabled();
        assertFalse(SoundManager.isEnabled());
        sound.playSound(SoundManager.SOUND_STUCK);
        SoundManager.setEnabled(true);

        assertEquals(SoundManager.SOUND_STUCK, SoundManager.getRequestedSound());
        assertSame(title, SoundManager.pCurrentPlayer);
        assertEquals(Player.STARTED, title.getState());
    }

    @Test
    public void volumeTakesOneToFive() {
        // 0 and 6 are rejected, leaving the level at 4; the last call restores 4 for later tests.
        SoundManager.setVolume(0);
        SoundManager.setVolume(6);
        assertEquals(4, SoundManager.getVolume());
        SoundManager.setVolume(1);
        assertEquals(1, SoundManager.getVolume());
        SoundManager.setVolume(5);
        assertEquals(5, SoundManager.getVolume());
        SoundManager.setVolume(4);
    }
}
