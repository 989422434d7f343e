package com.media.rtc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Waits for what socket and server threads deliver: each real 50 ms the paused main looper is
 * advanced by the same 50 ms, so Android's clock keeps with the wall clock.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static void await(String what, BooleanSupplier condition) {
        await(what, condition, 20000);
    }

    public static void await(String what, BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pass(50);
        }
    }

    /** Lets real time and Android's clock run on together for the given time. */
    public static void pass(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
