package com.media.rtc.media.group;

import static com.media.rtc.TestSupport.await;
import static com.web.socket.message.MessageConstant.RETURN_CODE_BUSY;
import static com.web.socket.message.MessageConstant.RETURN_CPDE_SUCCESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.media.rtc.MediaSDK;
import com.media.rtc.TestSupport;
import com.media.rtc.media.group.constant.GroupCallConstant;
import com.media.rtc.media.group.listener.GroupListener;
import com.media.rtc.media.group.listener.state.GroupState;
import com.media.rtc.webrtc.peer.Peer;
import com.web.socket.AuthType;
import com.web.socket.RegisterConfig;
import com.web.socket.message.MessageUtils;

import java.net.InetSocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.Protocol;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.SignalServer;

/** The SDK is alice; bob and carol are played by the test. DoorCallTest reuses the helpers. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GroupCallTest {
    private static final List<GroupState> states = new CopyOnWriteArrayList<>();
    private static final GroupListener listener = states::add;
    private static Server server;
    private static Member bob, carol;
    private final GroupCall group = MediaSDK.group();

    /** A member's producer offer: one video m-line with its msid. */
    public static String sdp(String id) {
        return "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:0\r\n"
                + "a=msid:" + id + "-stream " + id + "-video\r\na=sendrecv\r\na=rtpmap:96 VP8/90000\r\n";
    }

    public static <T> long count(List<?> states, Class<T> kind, Predicate<T> match) {
        return states.stream().filter(kind::isInstance).map(kind::cast).filter(match).count();
    }

    public static <T> T state(List<?> states, Class<T> kind, Predicate<T> match) {
        await(kind.getSimpleName(), () -> count(states, kind, match) > 0);
        return states.stream().filter(kind::isInstance).map(kind::cast).filter(match).findFirst().get();
    }

    /** The stand-in server; it records the data each client sends, with "from". */
    public static class Server extends SignalServer {
        final List<JSONObject> received = new CopyOnWriteArrayList<>();
        final Set<String> online = ConcurrentHashMap.newKeySet();
        volatile boolean listening;

        public static Server open(String sdkClientId) {
            Server server = new Server();
            server.start();
            await("server", () -> server.listening);
            MediaSDK.init(RuntimeEnvironment.getApplication());
            MediaSDK.register(RegisterConfig.builder("ws://127.0.0.1:" + server.getPort())
                    .authType(AuthType.PASSWORD).clientId(sdkClientId).password("x"));
            await("login", () -> server.online.contains(sdkClientId));
            return server;
        }

        Server() {
            super(new InetSocketAddress("127.0.0.1", TestSupport.freePort()), 300);
        }

        @Override
        public void onStart() {
            super.onStart();
            listening = true;
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            super.onOpen(conn, handshake);
            online.add(handshake.getFieldValue("client-id"));
        }

        @Override
        public void onMessage(WebSocket conn, String text) {
            try {
                received.add(new JSONObject(new JSONObject(text).getString("data")).put("from", conn.<String>getAttachment()));
            } catch (JSONException ignored) {
            }
            super.onMessage(conn, text);
        }

        public long count(Predicate<JSONObject> match) {
            return GroupCallTest.count(received, JSONObject.class, match);
        }

        /** Moves Android's clock 3 x 25 s, each step after a heartbeat id acked; unkept, a call ends at 60 s. */
        public void keepUp(String id) {
            for (int i = 0; i < 3; i++) {
                Predicate<JSONObject> ack = d -> id.equals(d.optString("from")) && "heartbeat_ack".equals(d.optString("type"))
                        && d.optInt("code") == RETURN_CPDE_SUCCESS;
                long acks = count(ack);
                await("heartbeat", () -> count(ack) > acks);
                TestSupport.pass(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
            }
        }
    }

    /** A member played by the test over a plain WebSocket. */
    public static class Member extends WebSocketClient {
        final String method;
        final List<JSONObject> messages = new CopyOnWriteArrayList<>();

        public Member(Server server, String id, String method) throws InterruptedException {
            super(URI.create("ws://127.0.0.1:" + server.getPort()),
                    new Draft_6455(Collections.emptyList(), Collections.singletonList(new Protocol("protoo"))));
            this.method = method;
            addHeader("client-id", id);
            connectBlocking();
            await(id + " login", () -> server.online.contains(id));
        }

        public void say(String type, String callId, Object... more) throws JSONException {
            JSONObject data = new JSONObject().put("type", type).put("callId", callId);
            for (int i = 0; i < more.length; i += 2) {
                data.put((String) more[i], more[i + 1]);
            }
            send(MessageUtils.createRequest(null, method, null, data.toString()));
        }

        /** Awaits the message of that type from that sender. */
        public JSONObject got(String type, String from) {
            return state(messages, JSONObject.class, d -> type.equals(d.optString("type")) && from.equals(d.optString("clientId")));
        }

        @Override
        public void onMessage(String text) {
            try {
                messages.add(new JSONObject(new JSONObject(text).getString("data")));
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

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = Server.open("alice");
            bob = new Member(server, "bob", GroupCallConstant.MEAAGE_TYPE);
            carol = new Member(server, "carol", GroupCallConstant.MEAAGE_TYPE);
            group.addListener(listener);
        }
        group.release();
        states.clear();
        server.received.clear();
    }

    @Test
    public void a_callProduceConsumeKeepUpAndHangUp() throws Exception {
        assertTrue(group.call(new String[]{"bob", "carol"}));
        String callId = bob.got("offer", "alice").getString("callId");
        carol.got("offer", "alice");
        assertEquals(RETURN_CPDE_SUCCESS, state(states, GroupState.OfferAck.class, s -> true).code);
        bob.say("answer", callId);
        state(states, GroupState.Answer.class, s -> "bob".equals(s.clientId));

        group.producer(true);
        Peer local = state(states, GroupState.LocalMedia.class, s -> true).peer;
        GroupState.ProducerAck ack = state(states, GroupState.ProducerAck.class, s -> true);
        assertEquals(RETURN_CPDE_SUCCESS, ack.code);
        await("server's answer applied", () -> local.peerConnection.getRemoteDescription() != null
                && ack.data.equals(local.peerConnection.getRemoteDescription().description));
        carol.got("producer", "alice");

        bob.say("producer", callId, "data", sdp("bob"));
        carol.say("producer", callId, "data", sdp("carol"));
        state(states, GroupState.Producer.class, s -> "carol".equals(s.clientId));
        state(states, GroupState.Producer.class, s -> "bob".equals(s.clientId));
        group.consume("bob");
        GroupState.RemoteMedia bobs = state(states, GroupState.RemoteMedia.class, s -> "bob".equals(s.peer.id));
        assertEquals("bob-stream", bobs.mediaStream.getId());
        group.consume(null); // every producer not consumed yet: carol only
        state(states, GroupState.RemoteMedia.class, s -> "carol-stream".equals(s.mediaStream.getId()));
        // each consume_ack, then process_ack for the answer
        await("acks", () -> count(states, GroupState.ConsumeAck.class, s -> s.code == RETURN_CPDE_SUCCESS) >= 4);
        assertEquals(2, server.count(d -> "consume".equals(d.optString("type"))));
        assertEquals(1, server.count(d -> "bob".equals(d.optString("producerId")) && d.optString("data").startsWith("v=0")));

        server.keepUp("alice");
        assertEquals(0, count(states, GroupState.HangUp.class, s -> true));

        bob.say("hang_up", callId);
        state(states, GroupState.HangUp.class, s -> "bob".equals(s.clientId));
        assertNull(bobs.peer.peerConnection);
        group.hangUp();
        carol.got("hang_up", "alice");
    }

    @Test
    public void b_callNeedsTargetsAndNoLiveCallAndAnotherOfferIsAnsweredBusy() throws Exception {
        assertFalse(group.call());
        bob.say("offer", "call-1", "clientIds", new JSONArray().put("alice"));
        state(states, GroupState.Offer.class, s -> "bob".equals(s.clientId));
        group.answer();
        assertEquals(RETURN_CPDE_SUCCESS, state(states, GroupState.AnswerAck.class, s -> true).code);
        assertFalse(group.call(new String[]{"carol"}));

        carol.say("offer", "call-2", "clientIds", new JSONArray().put("alice"));
        Predicate<JSONObject> busy = d -> "call-2".equals(d.optString("callId")) && d.optInt("code") == RETURN_CODE_BUSY;
        await("busy", () -> server.count(busy) == 1);
        assertEquals(1, count(states, GroupState.Offer.class, s -> true));

        group.release();
        assertTrue(group.call(new String[]{"carol"}));
        carol.got("offer", "alice");
    }
}
