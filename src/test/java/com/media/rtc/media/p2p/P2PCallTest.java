package com.media.rtc.media.p2p;

import static com.media.rtc.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.media.rtc.MediaSDK;
import com.media.rtc.media.p2p.constant.P2PCallConstant;
import com.media.rtc.media.p2p.listener.state.P2PState;
import com.web.socket.AuthType;
import com.web.socket.RegisterConfig;
import com.web.socket.message.MessageConstant;
import com.web.socket.message.MessageUtils;

import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.Protocol;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.PeerConnection;

import stub.server.SignalServer;

/**
 * The SDK is alice, logged in to the stand-in server; the other apps are played by the test over
 * the server's protocol. The server sends heartbeats every 300 ms.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class P2PCallTest {
    private static final int SUCCESS = MessageConstant.RETURN_CPDE_SUCCESS;
    private static SignalServer server;
    private static final List<P2PState> states = new CopyOnWriteArrayList<>();
    private static volatile int registered;
    /** alice's offer of the first test; other apps send it back with their own stream id. */
    private static String aliceOffer;

    @Before
    public void setUp() {
        states.clear();
        if (server == null) {
            server = SignalServer.start(0, 300);
            MediaSDK.init(RuntimeEnvironment.getApplication());
            MediaSDK.addRegisterListener((code, message) -> registered = code);
            MediaSDK.p2p().addListener(states::add);
            MediaSDK.register(RegisterConfig.builder("ws://127.0.0.1:" + server.getPort())
                    .authType(AuthType.PASSWORD).clientId("alice").password("x"));
            await("alice logged in", () -> registered == SUCCESS);
        }
    }

    /** Lets the next call start. */
    @After
    public void release() {
        MediaSDK.p2p().release();
    }

    @Test
    public void a_aliceCallsBobWhoAnswersAndHeartbeatsKeepTheCallUp() throws Exception {
        App bob = new App("bob");
        MediaSDK.p2p().call("bob");
        P2PState.LocalMedia local = state(P2PState.LocalMedia.class);
        JSONObject offer = bob.receive("offer");
        String callId = offer.getString("callId");
        aliceOffer = offer.getString("description");
        assertEquals("alice", offer.getString("clientId"));
        assertThrows(Exception.class, () -> MediaSDK.p2p().call("bob"));

        bob.send(message("offer_ack", callId).put("code", SUCCESS));
        assertEquals(SUCCESS, state(P2PState.OfferAck.class).code);
        bob.send(message("answer", callId).put("description", aliceOffer.replaceAll("a=msid:\\S+", "a=msid:bob-stream")));
        state(P2PState.Answer.class);
        assertEquals(SUCCESS, bob.receive("answer_ack").getInt("code"));
        P2PState.RemoteMedia remote = state(P2PState.RemoteMedia.class);
        assertEquals("bob-stream", remote.mediaStream.getId());
        assertFalse(remote.mediaStream.videoTracks.isEmpty());

        // candidates both ways, each acked with its iceId; then alice's peer connection is up
        JSONObject ice = bob.receive("ice_candidate").getJSONObject("data");
        bob.send(message("ice_candidate_ack", callId).put("code", SUCCESS).put("data", ice.getString("iceId")));
        bob.send(message("ice_candidate", callId).put("data", new JSONObject().put("iceId", "bob-ice")
                .put("sdpMid", ice.getString("sdpMid")).put("sdpMLineIndex", 0)
                .put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host")));
        assertEquals("bob-ice", bob.receive("ice_candidate_ack").getString("data"));
        await("connected", () -> local.peer.peerConnection.connectionState() == PeerConnection.PeerConnectionState.CONNECTED);

        // 20 s of Android time per two heartbeats: 100 s, past the 60 s and 30 s timeouts
        for (int i = 0; i < 5; i++) {
            long seen = bob.count("heartbeat");
            await("heartbeats", () -> bob.count("heartbeat") >= seen + 2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        }
        assertTrue(states.stream().noneMatch(s -> s instanceof P2PState.HangUp));

        MediaSDK.p2p().hangUp();
        assertEquals("alice", bob.receive("hang_up").getString("clientId"));
    }

    @Test
    public void b_aliceAnswersCarolAndIsBusyForAnotherCall() throws Exception {
        App carol = new App("carol");
        carol.send(message("offer", "c1").put("clientId", "alice")
                .put("description", aliceOffer.replaceAll("a=msid:\\S+", "a=msid:carol-stream")));
        state(P2PState.Offer.class);
        assertEquals(SUCCESS, carol.receive("offer_ack").getInt("code"));
        MediaSDK.p2p().answer();
        state(P2PState.LocalMedia.class);
        P2PState.RemoteMedia remote = state(P2PState.RemoteMedia.class);
        assertEquals("carol-stream", remote.mediaStream.getId());
        assertFalse(remote.mediaStream.videoTracks.isEmpty());
        assertTrue(carol.receive("answer").getString("description").contains("a=msid:"));
        carol.send(message("answer_ack", "c1").put("code", SUCCESS));
        assertEquals(SUCCESS, state(P2PState.AnswerAck.class).code);

        // an offer for another call while this one is live is answered busy and not passed on
        App dave = new App("dave");
        dave.send(message("offer", "d1").put("clientId", "alice").put("description", aliceOffer));
        assertEquals(MessageConstant.RETURN_CODE_BUSY, dave.receive("offer_ack").getInt("code"));
        assertEquals(1, states.stream().filter(s -> s instanceof P2PState.Offer).count());

        carol.send(message("hang_up", "c1"));
        state(P2PState.HangUp.class);
    }

    @Test
    public void c_aCallNeedsACalleeWhoIsLoggedIn() throws Exception {
        assertThrows(Exception.class, () -> MediaSDK.p2p().call(""));
        MediaSDK.p2p().call("nobody");
        assertEquals(MessageConstant.RETURN_CPDE_NON_EXIST, state(P2PState.OfferAck.class).code);
        assertEquals(MessageConstant.RETURN_CPDE_NON_EXIST, state(P2PState.HangUp.class).code);

        // the server holds no such call and sends no heartbeats: the heartbeat window ends it too
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(states.stream().anyMatch(s -> s instanceof P2PState.HangUp
                && ((P2PState.HangUp) s).code == MessageConstant.RETURN_CPDE_TIME_OUT && "心跳超时！".equals(((P2PState.HangUp) s).data)));
    }

    private static <T extends P2PState> T state(Class<T> type) {
        await(type.getSimpleName(), () -> states.stream().anyMatch(type::isInstance), 30000);
        return type.cast(states.stream().filter(type::isInstance).findFirst().get());
    }

    private static JSONObject message(String type, String callId) throws JSONException {
        return new JSONObject().put("type", type).put("callId", callId);
    }

    /** Another app: logs in by the headers and keeps the p2p messages the server sends it. */
    static class App extends WebSocketClient {
        final List<JSONObject> got = new CopyOnWriteArrayList<>();
        volatile boolean answered;

        App(String clientId) throws Exception {
            super(URI.create("ws://127.0.0.1:" + server.getPort()), new Draft_6455(Collections.emptyList(),
                    Collections.singletonList(new Protocol("protoo"))));
            addHeader("client-id", clientId);
            connectBlocking();
            // the server answers a request only once its sender is logged in
            send(MessageUtils.createRequest("login", P2PCallConstant.MEAAGE_TYPE, null, null));
            await(clientId + " logged in", () -> answered);
        }

        void send(JSONObject data) {
            send(MessageUtils.createRequest(null, P2PCallConstant.MEAAGE_TYPE, null, data.toString()));
        }

        JSONObject receive(String type) {
            await(type, () -> count(type) > 0, 30000);
            return got.stream().filter(m -> type.equals(m.optString("type"))).findFirst().get();
        }

        long count(String type) {
            return got.stream().filter(m -> type.equals(m.optString("type"))).count();
        }

        @Override
        public void onMessage(String text) {
            try {
                JSONObject message = new JSONObject(text);
                if (message.has("method")) got.add(new JSONObject(message.getString("data")));
                else answered = true;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }
}
