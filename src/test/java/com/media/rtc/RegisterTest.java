/*
 * Drives the SDK's login through MediaSDK against a SignalServer and checks what a registered
 * RegisterListener hears. The tests run in name order and share static state: the first start
 * creates the server, initialises the SDK and adds the listener, and before each test only the
 * event list is cleared. Later tests therefore rely on the connection left by earlier ones. Each
 * event records its code and message and is marked when it arrives off the main thread.
 */
package com.media.rtc;

import static com.media.rtc.TestSupport.await;
import static com.media.rtc.TestSupport.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.media.rtc.listener.RegisterListener;
import com.web.socket.AuthType;
import com.web.socket.RegisterConfig;
import com.web.socket.message.MessageConstant;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.WebSocket;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.SignalServer;

/**
 * Login through MediaSDK against the signalling server stand-in, as an app does it.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RegisterTest {
    private static SignalServer server;
    private static final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Marking a callback that runs off the main looper makes the exact-list comparisons fail if
     * delivery ever leaves the main thread.
     */
    private static final RegisterListener listener = (code, message) -> {
        boolean main = Looper.myLooper() == Looper.getMainLooper();
        events.add(code + " " + message + (main ? "" : " (not on the main thread)"));
    };

    @Before
    public void start() {
        if (server == null) {
            server = SignalServer.start(0, 0);
            MediaSDK.init(RuntimeEnvironment.getApplication());
            MediaSDK.addRegisterListener(listener);
        }
        // Reset for every test; the server, the SDK and the listener carry over.
        events.clear();
    }

    private static RegisterConfig config(String clientId) {
        return RegisterConfig.builder("ws://127.0.0.1:" + server.getPort())
                .authType(AuthType.PASSWORD).clientId(clientId).password("secret");
    }

    /**
     * Waits until at least as many events as expected have arrived, then requires exactly that
     * list in that order, so an extra or reordered event fails.
     */
    private static void awaitEvents(String... expected) {
        await("events " + String.join(", ", expected), () -> events.size() >= expected.length);
        assertEquals(List.of(expected), new ArrayList<>(events));
    }

    @Test
    public void a_loginReachesTheListenerOnTheMainThread() {
        MediaSDK.register(config("alice"));
        awaitEvents(MessageConstant.RETURN_CPDE_SUCCESS + " success");
    }

    @Test
    public void b_aServerCloseBelow4000IsReportedAndReconnects() {
        for (WebSocket connection : server.getConnections()) {
            // 1001 is below 4000, so the test expects the close to reach the listener and then a
            // new successful login without any new register call.
            connection.close(1001, "server restarts");
        }
        awaitEvents("1001 server restarts", MessageConstant.RETURN_CPDE_SUCCESS + " success");
    }

    @Test
    public void c_aConfigWithoutClientIdIsRefusedAndStaysClosed() {
        MediaSDK.register(config(null));
        // the open socket is closed for the new config, which the server then refuses
        await("refusal", () -> events.stream().anyMatch(e -> e.startsWith(SignalServer.CLOSE_NO_CLIENT_ID + " ")));
        // Lets 5 s of real and Android time pass; if the last event is still the refusal, no
        // reconnect and login followed, and the server must have no open connection.
        pass(5000);
        String last = events.get(events.size() - 1);
        assertTrue(last, last.startsWith(SignalServer.CLOSE_NO_CLIENT_ID + " "));
        assertTrue(server.getConnections().isEmpty());
    }

    @Test
    public void d_aRemovedListenerHearsNothing() {
        List<String> others = new CopyOnWriteArrayList<>();
        MediaSDK.addRegisterListener((code, message) -> others.add(code + " " + message));
        // After removal the first listener gets nothing, so events stays empty while the newly
        // added listener sees the login succeed.
        MediaSDK.removeRegisterListener(listener);
        MediaSDK.register(config("alice"));
        await("login", () -> others.contains(MessageConstant.RETURN_CPDE_SUCCESS + " success"));
        assertTrue(events.isEmpty());
    }
}
