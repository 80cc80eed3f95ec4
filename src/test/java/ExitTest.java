/*
 * Checks that destroyApp stops the game loop: a key pressed afterwards is never consumed by a
 * tick, so it stays down.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {

    @Test
    public void destroyAppEndsTheGameLoop() throws InterruptedException {
        LevelCanvas canvas = Phone.start();
        HostGame.instance.destroyApp(true);
        Thread.sleep(150);
        canvas.keyPressed('8');
        Thread.sleep(200);
        // no tick has taken the key
        assertTrue(GameCanvas.keyDown[2]);
    }
}
