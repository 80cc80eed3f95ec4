import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts HostGame in a headless MicroEmulator, once per test JVM, as the phone starts it.
 */
class Phone {

    static LevelCanvas start() throws InterruptedException {
        // The game is started only once per JVM; instance is already set after that.
        if (HostGame.instance == null) {
            // With the system class loader, the game and the tests share the same static fields.
            Headless.main(new String[] {"--usesystemclassloader", "HostGame"});
        }
        waitFor(() -> HostGame.running);
        return HostGame.canvas;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Waits up to about 2 s (100 × 20 ms), then checks one last time.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
