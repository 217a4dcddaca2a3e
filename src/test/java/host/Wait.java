package host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Waits for work that runs off the main thread (decoding, downloads, the app's worker threads):
 * runs the main looper's due tasks until done holds, however slow the machine, for up to a minute.
 */
public final class Wait {
    public static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.nanoTime() + 60_000_000_000L;
        for (shadowOf(Looper.getMainLooper()).idle(); !done.getAsBoolean(); shadowOf(Looper.getMainLooper()).idle()) {
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(10);
        }
    }
}
