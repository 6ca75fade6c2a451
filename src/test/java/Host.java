import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

// Runs the MIDlet in MicroEmulator's Headless mode, in this JVM, so that a test sees the game's state.
final class Host {
    static final int LEFT = -3, RIGHT = -4, UP = -1, FIRE = -5;

    static void start(String jad) {
        // With the system class loader, the game's classes are the same ones whose statics the
        // tests read.
        Headless.main(new String[] { "--usesystemclassloader", "CGame", "--propertiesjad", jad });
        waitFor("the first level is running", () -> GameBase.isActive && !GameBase.loadingInProgress);
        try {
            Thread.sleep(300); // keys are blocked for 200 ms after a level loads
        } catch (InterruptedException e) {}
    }

    static void press(int keyCode) {
        // Pressed and released at once, on the test's thread.
        CGame.canvas.keyPressed(keyCode);
        CGame.canvas.keyReleased(keyCode);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {}
        }
        // Checked once more, so a condition met at the deadline passes.
        assertTrue(what, condition.getAsBoolean());
    }

    static int pixel(int x, int y) {
        // Pixels are row-major, one 0xRRGGBB int each, and x must be below the width.
        return GameCanvas.frame.pixels[y * GameCanvas.frame.width + x];
    }
}
