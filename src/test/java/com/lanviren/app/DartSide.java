package com.lanviren.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Calls the app's channels as the Dart side does, and waits for what the app sends back. */
final class DartSide {
    private DartSide() {
    }

    static BinaryMessenger.Reply call(MainActivity activity, String channel, String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        BinaryMessenger.Reply reply = activity.messenger.invokeMethod(channel, method, arguments);
        waitFor(() -> reply.done);
        return reply;
    }

    /** Runs the main looper until the condition holds, failing after five seconds. */
    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
