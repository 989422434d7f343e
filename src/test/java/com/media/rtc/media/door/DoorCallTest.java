/*
 * Plays a door call in which the SDK, logged in as bob, is called by alice together with carol;
 * both are ServerApp clients on GroupCallTest's Server. The single test walks the call in order:
 * answer the offer, consume alice's producer, publish bob's own media, outlast heartbeat time and
 * hang up. Each step is awaited through the DoorState events that the listener appends to states.
 * alice's producer SDP comes from GroupCallTest's sdp helper.
 */
package com.media.rtc.media.door;

import static com.media.rtc.TestSupport.await;
import static com.media.rtc.TestSupport.count;
import static com.media.rtc.TestSupport.state;
import static com.media.rtc.media.group.GroupCallTest.sdp;
import static com.web.socket.message.MessageConstant.RETURN_CPDE_SUCCESS;
import static org.junit.Assert.assertEquals;

import com.media.rtc.MediaSDK;
import com.media.rtc.ServerApp;
import com.media.rtc.media.door.constant.DoorCallConstant;
import com.media.rtc.media.door.listener.state.DoorState;
import com.media.rtc.media.group.GroupCallTest.Server;
import com.media.rtc.webrtc.peer.Peer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SDK is bob, called by alice with carol (played by the test); the checked rules are tested in GroupCallTest. */
@RunWith(RobolectricTestRunner.class)
public class DoorCallTest {
    /**
     * Filled by the call's listener and polled by the awaits; a CopyOnWriteArrayList lets those
     * reads iterate while events are being added.
     */
    private final List<DoorState> states = new CopyOnWriteArrayList<>();

    @Test
    public void answerConsumeProduceKeepUpAndHangUp() throws Exception {
        // Opens a new Server and logs the SDK in as bob before alice and carol connect.
        Server server = Server.open("bob");
        ServerApp alice = new ServerApp(server, "alice", DoorCallConstant.MEAAGE_TYPE);
        ServerApp carol = new ServerApp(server, "carol", DoorCallConstant.MEAAGE_TYPE);
        DoorCall door = MediaSDK.door();
        door.addListener(states::add);

        alice.say("offer", "door-1", "clientIds", new JSONArray().put("bob").put("carol"));
        state(states, DoorState.Offer.class, s -> "alice".equals(s.clientId));
        door.answer();
        assertEquals(RETURN_CPDE_SUCCESS, state(states, DoorState.AnswerAck.class).code);
        alice.got("answer", "bob");

        alice.say("producer", "door-1", "data", sdp("alice"));
        state(states, DoorState.Producer.class, s -> "alice".equals(s.clientId));
        door.consume(""); // every producer
        DoorState.RemoteMedia remote = state(states, DoorState.RemoteMedia.class);
        // Both ids come from alice's producer SDP, whose msid line names the stream
        // "alice-stream".
        assertEquals("alice", remote.peer.id);
        assertEquals("alice-stream", remote.mediaStream.getId());
        // consume_ack, then process_ack for the answer
        await("acks", () -> count(states, DoorState.ConsumeAck.class, s -> s.code == RETURN_CPDE_SUCCESS) == 1
                && count(states, DoorState.ProcessAck.class, s -> s.code == RETURN_CPDE_SUCCESS) == 1);

        door.producer(true);
        Peer local = state(states, DoorState.LocalMedia.class).peer;
        DoorState.ProducerAck ack = state(states, DoorState.ProducerAck.class);
        assertEquals(RETURN_CPDE_SUCCESS, ack.code);
        // Polled rather than checked once: done when the local connection's remote description
        // equals the producer_ack data, meaning the server's answer was applied.
        await("server's answer applied", () -> local.peerConnection.getRemoteDescription() != null
                && ack.data.equals(local.peerConnection.getRemoteDescription().description));
        alice.got("producer", "bob");

        // keepUp moves Android's clock 75 s while heartbeats are acked; no HangUp state means the
        // call outlived the 60 s after which an unkept call ends.
        server.keepUp("bob");
        assertEquals(0, count(states, DoorState.HangUp.class, s -> true));

        door.hangUp();
        alice.got("hang_up", "bob");
        carol.got("hang_up", "bob");
        door.release();
    }
}
