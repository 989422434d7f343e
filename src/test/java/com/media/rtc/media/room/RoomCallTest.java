/*
 * Exercises the SDK's room calls against the signalling server: joining and leaving, producing
 * alice's stream to the SFU, and consuming other members' streams. The server, alice's login and
 * the listener are set up once. Before each test the room is released and states cleared, so every
 * test starts outside any room with nothing recorded. Other members are ServerApp objects, checked
 * by message type and sender, and the offer helper supplies their producer SDP. Each test uses its
 * own room id and ends by leaving, releasing and closing its members.
 */
package com.media.rtc.media.room;

import static com.media.rtc.TestSupport.await;
import static com.media.rtc.TestSupport.count;
import static com.media.rtc.TestSupport.state;
import static com.media.rtc.media.room.constant.RoomCallConstant.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.media.rtc.MediaSDK;
import com.media.rtc.ServerApp;
import com.media.rtc.TestSupport;
import com.media.rtc.media.room.listener.state.RoomState;
import com.web.socket.message.MessageConstant;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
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
    /**
     * The SDK's room object; its handleRoomCall field is read directly to check which room the SDK
     * is in, or that it is in none.
     */
    private final RoomCall room = MediaSDK.room();

    /** A producer's offer as the SFU gets it: audio and video, with the member's msid. */
    private static String offer(String id) {
        // The stream id is the member id, and the track ids are id-audio and id-video. So
        // offer("bob") carries "a=msid:bob bob-video", which is why bob's remote stream is "bob"
        // and its video track "bob-video". Each line ends with \r\n, as SDP requires.
        return "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE 0 1\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendrecv\r\na=msid:" + id + " " + id + "-audio\r\na=rtpmap:111 opus/48000/2\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\na=sendrecv\r\na=msid:" + id + " " + id + "-video\r\na=rtpmap:96 VP8/90000\r\n";
    }

    @Before
    public void login() {
        // Only the first test starts the server, logs in and adds the listener, so the listener is
        // registered once.
        if (server == null) {
            server = SignalServer.start(0, 500);
            TestSupport.login(server, "alice");
            room.addListener(states::add);
        }
        // Release comes before clear, so any state the release reports is dropped together with
        // the previous test's states.
        room.release();
        states.clear();
    }

    @Test
    public void a_aliceJoinsProducesKeepsTheRoomByHeartbeatAndLeaves() throws Exception {
        room.join("r1");
        // Nobody else is in r1 yet, so the member list in the join ack is an empty JSON array.
        assertEquals("[]", state(states, RoomState.JoinAck.class).data);
        ServerApp bob = new ServerApp(server, "bob", MEAAGE_TYPE);
        bob.say(ROOM_MESSAGE_TYPE_JOIN, "r1");
        JSONArray members = new JSONArray(bob.got(ROOM_MESSAGE_TYPE_JOIN_ACK, null).getString("data"));
        // Bob's join ack lists the members who were already there, here alice alone.
        assertEquals("alice", members.getJSONObject(0).getString("clientId"));
        state(states, RoomState.Join.class, s -> "bob".equals(s.clientId));

        room.producer(true);
        RoomState.LocalMedia local = state(states, RoomState.LocalMedia.class);
        assertEquals("alice", local.peer.id);
        // The ProducerAck's data is the SFU's answer, which must end up as the peer's remote
        // description of type ANSWER.
        RoomState.ProducerAck ack = state(states, RoomState.ProducerAck.class);
        assertEquals(OK, ack.code);
        PeerConnection pc = local.peer.peerConnection;
        // Polled rather than read at once, since the answer may be set on the peer after the ack
        // is reported.
        await("answer applied", () -> pc.getRemoteDescription() != null);
        assertEquals(SessionDescription.Type.ANSWER, pc.getRemoteDescription().type);
        assertEquals(ack.data, pc.getRemoteDescription().description);
        // Bob is told that alice now produces.
        bob.got(ROOM_MESSAGE_TYPE_PRODUCER, "alice");
        // alice's offer carries her stream, so the SFU offers it to a consumer
        bob.say(ROOM_MESSAGE_TYPE_CONSUME, "r1", "producerId", "alice");
        // The SFU's offer to a consumer of alice must carry a video section and her stream; the
        // trailing space in "a=msid:alice " matches only a stream id that is exactly alice. The
        // SDP itself is the assertion message.
        String toBob = bob.got(ROOM_MESSAGE_TYPE_CONSUME_ACK, "alice").getString("data");
        assertTrue(toBob, toBob.contains("m=video") && toBob.contains("a=msid:alice "));

        // 80 s of the main looper, past the 60 s connect and first heartbeat timeouts
        for (int i = 0; i < 4; i++) {
            // The real-time sleep lets the server's messages reach the SDK between each 20 s jump
            // of the main looper.
            Thread.sleep(1500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        }
        // No Leave state and an unchanged room id show that the timeouts did not drop alice from
        // r1.
        assertEquals(0, count(states, RoomState.Leave.class, s -> true));
        assertEquals("r1", room.handleRoomCall.roomId);

        room.leave();
        bob.got(ROOM_MESSAGE_TYPE_LEAVE, "alice");
        // Release after leave drops the room handle and closes alice's peer, nulling its
        // connection.
        room.release();
        assertNull(room.handleRoomCall);
        assertNull(local.peer.peerConnection);
        // A new join must work after release, and its ack must list bob, who is still in r1.
        room.join("r1");
        assertEquals(OK, state(states, RoomState.JoinAck.class, s -> s.data.contains("bob")).code);
        room.leave();
        room.release();
        bob.close();
    }

    @Test
    public void b_aliceConsumesTheProducersOfTheRoom() throws Exception {
        ServerApp bob = new ServerApp(server, "bob", MEAAGE_TYPE), carol = new ServerApp(server, "carol", MEAAGE_TYPE);
        bob.say(ROOM_MESSAGE_TYPE_JOIN, "r2");
        // Bob produces, using the SDP from offer("bob"), before alice joins.
        bob.say(ROOM_MESSAGE_TYPE_PRODUCER, "r2", "data", offer("bob"));
        bob.got(ROOM_MESSAGE_TYPE_PRODUCER_ACK, null);

        // alice joins after bob produced: she can consume him at once
        room.join("r2");
        // The join ack lists bob with mediaState 1, the value he has after producing.
        JSONObject there = new JSONArray(state(states, RoomState.JoinAck.class).data).getJSONObject(0);
        assertEquals("bob", there.getString("clientId"));
        assertEquals(1, there.getInt("mediaState"));
        carol.say(ROOM_MESSAGE_TYPE_JOIN, "r2");
        state(states, RoomState.Join.class, s -> "carol".equals(s.clientId));
        carol.say(ROOM_MESSAGE_TYPE_PRODUCER, "r2", "data", offer("carol"));
        // Carol produces after alice is in the room, so alice receives a Producer state for her.
        state(states, RoomState.Producer.class, s -> "carol".equals(s.clientId));

        // consume("bob") must yield a RemoteMedia whose peer is bob.
        room.consume("bob");
        RoomState.RemoteMedia fromBob = state(states, RoomState.RemoteMedia.class, s -> "bob".equals(s.peer.id));
        assertEquals("bob", fromBob.mediaStream.getId());
        assertEquals("bob-video", fromBob.mediaStream.videoTracks.get(0).id());
        // "" consumes every producer not consumed yet: carol only
        room.consume("");
        RoomState.RemoteMedia fromCarol = state(states, RoomState.RemoteMedia.class, s -> "carol".equals(s.peer.id));
        assertEquals("carol", fromCarol.mediaStream.getId());
        assertEquals(1, fromCarol.mediaStream.videoTracks.size());
        // each answer went back as process for its producer: two consume acks with the offer, two process acks
        await("process acks", () -> count(states, RoomState.ProcessAck.class, s -> s.code == OK && s.data == null) == 2);
        assertEquals(2, count(states, RoomState.ConsumeAck.class, s -> s.code == OK && s.data != null));
        // Still only one RemoteMedia for bob: consume("") skipped him because he was already
        // consumed.
        assertEquals(1, count(states, RoomState.RemoteMedia.class, s -> "bob".equals(s.peer.id)));

        bob.say(ROOM_MESSAGE_TYPE_LEAVE, "r2");
        state(states, RoomState.Leave.class, s -> "bob".equals(s.clientId));
        // Bob's leave closes alice's consumer peer for him. This is polled because the connection
        // may be nulled after the Leave state is recorded.
        await("bob's peer closed", () -> fromBob.peer.peerConnection == null);
        room.leave();
        room.release();
        bob.close();
        carol.close();
    }

    @Test
    public void c_joinNeedsARoomAndNoRoomYetAndConsumeNeedsAProducer() throws Exception {
        // An empty room id throws and leaves no room handle behind.
        assertThrows(Exception.class, () -> room.join(""));
        assertNull(room.handleRoomCall);
        room.join("r3");
        state(states, RoomState.JoinAck.class, s -> s.code == OK);
        // Joining another room while in r3 throws, and r3 is kept.
        assertThrows(Exception.class, () -> room.join("r4"));
        assertEquals("r3", room.handleRoomCall.roomId);

        ServerApp bob = new ServerApp(server, "bob", MEAAGE_TYPE);
        bob.say(ROOM_MESSAGE_TYPE_JOIN, "r3");
        state(states, RoomState.Join.class, s -> "bob".equals(s.clientId));
        // Bob has joined but never produced, so there is nothing to consume from him.
        room.consume("bob");
        // the producer ack comes back on the same socket after anything consume would have sent
        room.producer(true);
        state(states, RoomState.ProducerAck.class);
        // The producer ack arrives after anything consume sent, so having no ConsumeAck by now
        // means consume received none.
        assertEquals(0, count(states, RoomState.ConsumeAck.class, s -> true));
        room.leave();
        room.release();
        bob.close();
    }
}
