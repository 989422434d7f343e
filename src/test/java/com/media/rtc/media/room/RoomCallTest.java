package com.media.rtc.media.room;

import static com.media.rtc.TestSupport.await;
import static com.media.rtc.media.room.constant.RoomCallConstant.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.media.rtc.MediaSDK;
import com.media.rtc.media.room.listener.state.RoomState;
import com.web.socket.AuthType;
import com.web.socket.RegisterConfig;
import com.web.socket.message.MessageConstant;
import com.web.socket.message.MessageUtils;

import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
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
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

import stub.server.SignalServer;

/**
 * The SDK is alice, logged in to the stand-in server; the other members are plain WebSocket
 * clients played by the test, speaking the server's room messages.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoomCallTest {
    private static final int OK = MessageConstant.RETURN_CPDE_SUCCESS;
    private static SignalServer server;
    private static final List<RoomState> states = new CopyOnWriteArrayList<>();
    private final RoomCall room = MediaSDK.room();

    /** A member played by the test: it records the data of every room message it gets. */
    static class Member extends WebSocketClient {
        final List<JSONObject> got = new CopyOnWriteArrayList<>();

        Member(String clientId) throws Exception {
            super(URI.create("ws://127.0.0.1:" + server.getPort()), new Draft_6455(Collections.emptyList(),
                    Collections.singletonList(new Protocol("protoo"))));
            addHeader("client-id", clientId);
            addHeader("auth-type", "password");
            addHeader("force", "true");
            assertTrue(connectBlocking());
        }

        void send(String roomId, String type, String key, String value) throws Exception {
            JSONObject data = new JSONObject().put("type", type).put("roomId", roomId);
            if (key != null) data.put(key, value);
            send(MessageUtils.createRequest(null, MEAAGE_TYPE, null, data.toString()));
        }

        JSONObject await(String type, String clientId) {
            Predicate<JSONObject> p = d -> type.equals(d.optString("type")) && (clientId == null || clientId.equals(d.optString("clientId")));
            com.media.rtc.TestSupport.await(type + " at member", () -> got.stream().anyMatch(p), 30000);
            return got.stream().filter(p).findFirst().get();
        }

        @Override
        public void onMessage(String message) {
            try {
                JSONObject json = new JSONObject(message);
                if (MEAAGE_TYPE.equals(json.optString("method"))) got.add(new JSONObject(json.getString("data")));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override public void onOpen(ServerHandshake handshake) { }

        @Override public void onClose(int code, String reason, boolean remote) { }

        @Override public void onError(Exception ex) { }
    }

    /** A producer's offer as the SFU gets it: audio and video, with the member's msid. */
    private static String offer(String id) {
        return "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE 0 1\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendrecv\r\na=msid:" + id + " " + id + "-audio\r\na=rtpmap:111 opus/48000/2\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\na=sendrecv\r\na=msid:" + id + " " + id + "-video\r\na=rtpmap:96 VP8/90000\r\n";
    }

    @SuppressWarnings("unchecked")
    private static <T extends RoomState> T state(Class<T> type, Predicate<T> p) {
        Predicate<RoomState> q = s -> type.isInstance(s) && p.test((T) s);
        await(type.getSimpleName(), () -> states.stream().anyMatch(q), 30000);
        return (T) states.stream().filter(q).findFirst().get();
    }

    private static <T extends RoomState> long count(Class<T> type, Predicate<T> p) {
        return states.stream().filter(type::isInstance).map(type::cast).filter(p).count();
    }

    @Before
    public void login() {
        if (server == null) {
            server = SignalServer.start(0, 500);
            MediaSDK.init(RuntimeEnvironment.getApplication());
            List<Integer> codes = new CopyOnWriteArrayList<>();
            MediaSDK.addRegisterListener((code, data) -> codes.add(code));
            MediaSDK.register(RegisterConfig.builder("ws://127.0.0.1:" + server.getPort())
                    .authType(AuthType.PASSWORD).clientId("alice").password("x"));
            await("login", () -> codes.contains(OK));
            room.addListener(states::add);
        }
        room.release();
        states.clear();
    }

    @Test
    public void a_aliceJoinsProducesKeepsTheRoomByHeartbeatAndLeaves() throws Exception {
        room.join("r1");
        assertEquals("[]", state(RoomState.JoinAck.class, s -> true).data);
        Member bob = new Member("bob");
        bob.send("r1", ROOM_MESSAGE_TYPE_JOIN, null, null);
        JSONArray members = new JSONArray(bob.await(ROOM_MESSAGE_TYPE_JOIN_ACK, null).getString("data"));
        assertEquals("alice", members.getJSONObject(0).getString("clientId"));
        state(RoomState.Join.class, s -> "bob".equals(s.clientId));

        room.producer(true);
        RoomState.LocalMedia local = state(RoomState.LocalMedia.class, s -> true);
        assertEquals("alice", local.peer.id);
        RoomState.ProducerAck ack = state(RoomState.ProducerAck.class, s -> true);
        assertEquals(OK, ack.code);
        PeerConnection pc = local.peer.peerConnection;
        await("answer applied", () -> pc.getRemoteDescription() != null);
        assertEquals(SessionDescription.Type.ANSWER, pc.getRemoteDescription().type);
        assertEquals(ack.data, pc.getRemoteDescription().description);
        bob.await(ROOM_MESSAGE_TYPE_PRODUCER, "alice");
        // alice's offer carries her stream, so the SFU offers it to a consumer
        bob.send("r1", ROOM_MESSAGE_TYPE_CONSUME, "producerId", "alice");
        String toBob = bob.await(ROOM_MESSAGE_TYPE_CONSUME_ACK, "alice").getString("data");
        assertTrue(toBob, toBob.contains("m=video") && toBob.contains("a=msid:alice "));

        // 80 s of the main looper, past the 60 s connect and first heartbeat timeouts
        for (int i = 0; i < 4; i++) {
            Thread.sleep(1500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        }
        assertEquals(0, count(RoomState.Leave.class, s -> true));
        assertEquals("r1", room.handleRoomCall.roomId);

        room.leave();
        bob.await(ROOM_MESSAGE_TYPE_LEAVE, "alice");
        room.release();
        assertNull(room.handleRoomCall);
        assertNull(local.peer.peerConnection);
        room.join("r1");
        assertEquals(OK, state(RoomState.JoinAck.class, s -> s.data.contains("bob")).code);
        room.leave();
        room.release();
        bob.close();
    }

    @Test
    public void b_aliceConsumesTheProducersOfTheRoom() throws Exception {
        Member bob = new Member("bob"), carol = new Member("carol");
        bob.send("r2", ROOM_MESSAGE_TYPE_JOIN, null, null);
        bob.send("r2", ROOM_MESSAGE_TYPE_PRODUCER, "data", offer("bob"));
        bob.await(ROOM_MESSAGE_TYPE_PRODUCER_ACK, null);

        // alice joins after bob produced: she can consume him at once
        room.join("r2");
        JSONObject there = new JSONArray(state(RoomState.JoinAck.class, s -> true).data).getJSONObject(0);
        assertEquals("bob", there.getString("clientId"));
        assertEquals(1, there.getInt("mediaState"));
        carol.send("r2", ROOM_MESSAGE_TYPE_JOIN, null, null);
        state(RoomState.Join.class, s -> "carol".equals(s.clientId));
        carol.send("r2", ROOM_MESSAGE_TYPE_PRODUCER, "data", offer("carol"));
        state(RoomState.Producer.class, s -> "carol".equals(s.clientId));

        room.consume("bob");
        RoomState.RemoteMedia fromBob = state(RoomState.RemoteMedia.class, s -> "bob".equals(s.peer.id));
        assertEquals("bob", fromBob.mediaStream.getId());
        assertEquals("bob-video", fromBob.mediaStream.videoTracks.get(0).id());
        // "" consumes every producer not consumed yet: carol only
        room.consume("");
        RoomState.RemoteMedia fromCarol = state(RoomState.RemoteMedia.class, s -> "carol".equals(s.peer.id));
        assertEquals("carol", fromCarol.mediaStream.getId());
        assertEquals(1, fromCarol.mediaStream.videoTracks.size());
        // each answer went back as process for its producer: two consume acks with the offer, two process acks
        await("process acks", () -> count(RoomState.ConsumeAck.class, s -> s.code == OK && s.data == null) == 2);
        assertEquals(2, count(RoomState.ConsumeAck.class, s -> s.code == OK && s.data != null));
        assertEquals(1, count(RoomState.RemoteMedia.class, s -> "bob".equals(s.peer.id)));

        bob.send("r2", ROOM_MESSAGE_TYPE_LEAVE, null, null);
        state(RoomState.Leave.class, s -> "bob".equals(s.clientId));
        await("bob's peer closed", () -> fromBob.peer.peerConnection == null);
        room.leave();
        room.release();
        bob.close();
        carol.close();
    }

    @Test
    public void c_joinNeedsARoomAndNoRoomYetAndConsumeNeedsAProducer() throws Exception {
        assertThrows(Exception.class, () -> room.join(""));
        assertNull(room.handleRoomCall);
        room.join("r3");
        state(RoomState.JoinAck.class, s -> s.code == OK);
        assertThrows(Exception.class, () -> room.join("r4"));
        assertEquals("r3", room.handleRoomCall.roomId);

        Member bob = new Member("bob");
        bob.send("r3", ROOM_MESSAGE_TYPE_JOIN, null, null);
        state(RoomState.Join.class, s -> "bob".equals(s.clientId));
        room.consume("bob");
        // the producer ack comes back on the same socket after anything consume would have sent
        room.producer(true);
        state(RoomState.ProducerAck.class, s -> true);
        assertEquals(0, count(RoomState.ConsumeAck.class, s -> true));
        room.leave();
        room.release();
        bob.close();
    }
}
