package support;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Runs the main looper while background work (threads, AsyncTasks) posts back to it.
 */
public class MainLooper {

    /** Idles the main looper until the condition holds, for ten seconds at most; returns it. */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Ten-second deadline. On timeout the false result lets the caller's assert fail.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives background threads time to post between idles.
            Thread.sleep(10);
        }
        // One more idle, so work posted after the condition turned true, or after the deadline,
        // still runs.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }
}
