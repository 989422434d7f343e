package com.media.rtc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.web.socket.AuthType;
import com.web.socket.RegisterConfig;
import com.web.socket.message.MessageConstant;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.RuntimeEnvironment;

import stub.server.SignalServer;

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

    /** MediaSDK.init, then logs the SDK in to the stand-in server as that client and waits for success. */
    public static void login(SignalServer server, String clientId) {
        MediaSDK.init(RuntimeEnvironment.getApplication());
        List<Integer> codes = new CopyOnWriteArrayList<>();
        MediaSDK.addRegisterListener((code, message) -> codes.add(code));
        MediaSDK.register(RegisterConfig.builder("ws://127.0.0.1:" + server.getPort())
                .authType(AuthType.PASSWORD).clientId(clientId).password("x"));
        await(clientId + " logged in", () -> codes.contains(MessageConstant.RETURN_CPDE_SUCCESS));
    }

    public static <T> long count(List<?> states, Class<T> kind, Predicate<T> match) {
        return states.stream().filter(kind::isInstance).map(kind::cast).filter(match).count();
    }

    /** Awaits the first state (or message) of that kind that matches. */
    public static <T> T state(List<?> states, Class<T> kind, Predicate<T> match) {
        await(kind.getSimpleName(), () -> count(states, kind, match) > 0, 30000);
        return states.stream().filter(kind::isInstance).map(kind::cast).filter(match).findFirst().get();
    }

    public static <T> T state(List<?> states, Class<T> kind) {
        return state(states, kind, s -> true);
    }
}
