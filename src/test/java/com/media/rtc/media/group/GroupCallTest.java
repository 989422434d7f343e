/*
 * Tests the SDK's group call with the SDK logged in as alice, while bob and carol are ServerApp
 * clients. They all talk through a Server, a SignalServer subclass that also records each received
 * message's data together with its sender. The first setUp opens the server, connects bob and
 * carol and adds the listener. Every test then starts from a released group call with the state
 * list and the server's record cleared, and tests run in name order. sdp and Server are public so
 * DoorCallTest can reuse them.
 */
package com.media.rtc.media.group;

import static com.media.rtc.TestSupport.await;
import static com.media.rtc.TestSupport.count;
import static com.media.rtc.TestSupport.state;
import static com.web.socket.message.MessageConstant.RETURN_CODE_BUSY;
import static com.web.socket.message.MessageConstant.RETURN_CPDE_SUCCESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.media.rtc.MediaSDK;
import com.media.rtc.ServerApp;
import com.media.rtc.TestSupport;
import com.media.rtc.media.group.constant.GroupCallConstant;
import com.media.rtc.media.group.listener.GroupListener;
import com.media.rtc.media.group.listener.state.GroupState;
import com.media.rtc.webrtc.peer.Peer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.java_websocket.WebSocket;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import stub.server.SignalServer;

/** The SDK is alice; bob and carol are played by the test. DoorCallTest reuses the server. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GroupCallTest {
    /**
     * Static, so the one listener added in the first setUp keeps filling the same list in every
     * later test.
     */
    private static final List<GroupState> states = new CopyOnWriteArrayList<>();
    private static final GroupListener listener = states::add;
    private static Server server;
    private static ServerApp bob, carol;
    /**
     * The listener is added only through the first instance's field, so later tests see states
     * only if MediaSDK.group() returns that same object.
     */
    private final GroupCall group = MediaSDK.group();

    /** A member's producer offer: one video m-line with its msid. */
    public static String sdp(String id) {
        // Payload 96 is VP8; the msid line names the stream "<id>-stream" and the track
        // "<id>-video", which the tests compare with the remote media.
        return "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:0\r\n"
                + "a=msid:" + id + "-stream " + id + "-video\r\na=sendrecv\r\na=rtpmap:96 VP8/90000\r\n";
    }

    /** The stand-in server; it records the data each client sends, with "from". */
    public static class Server extends SignalServer {
        /**
         * The parsed data of each message, tagged under "from" with the connection's attachment
         * read as a String; keepUp matches "from" against a client id.
         */
        final List<JSONObject> received = new CopyOnWriteArrayList<>();
        /**
         * volatile because onStart sets it on the server's thread while open polls it from the
         * test thread.
         */
        volatile boolean listening;

        public static Server open(String sdkClientId) {
            Server server = new Server();
            server.start();
            // start only launches the server's thread, so open waits for onStart before logging
            // the SDK in.
            await("server", () -> server.listening);
            TestSupport.login(server, sdkClientId);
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
        public void onMessage(WebSocket conn, String text) {
            try {
                // A message whose text or data field is not JSON is left unrecorded through the
                // caught JSONException.
                received.add(new JSONObject(new JSONObject(text).getString("data")).put("from", conn.<String>getAttachment()));
            } catch (JSONException ignored) {
            }
            // The superclass still handles every message, whether it was recorded or not.
            super.onMessage(conn, text);
        }

        public long count(Predicate<JSONObject> match) {
            return TestSupport.count(received, JSONObject.class, match);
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

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = Server.open("alice");
            bob = new ServerApp(server, "bob", GroupCallConstant.MEAAGE_TYPE);
            carol = new ServerApp(server, "carol", GroupCallConstant.MEAAGE_TYPE);
            group.addListener(listener);
        }
        // Releasing first means no test starts with a live call left over from the one before.
        group.release();
        states.clear();
        // Clearing the record makes server.count see only this test's messages.
        server.received.clear();
    }

    @Test
    public void a_callProduceConsumeKeepUpAndHangUp() throws Exception {
        assertTrue(group.call(new String[]{"bob", "carol"}));
        // The callId taken from bob's copy of the offer is the id that every later message of this
        // call carries.
        String callId = bob.got("offer", "alice").getString("callId");
        carol.got("offer", "alice");
        assertEquals(RETURN_CPDE_SUCCESS, state(states, GroupState.OfferAck.class).code);
        bob.say("answer", callId);
        state(states, GroupState.Answer.class, s -> "bob".equals(s.clientId));

        group.producer(true);
        Peer local = state(states, GroupState.LocalMedia.class).peer;
        GroupState.ProducerAck ack = state(states, GroupState.ProducerAck.class);
        assertEquals(RETURN_CPDE_SUCCESS, ack.code);
        // Polled until the local connection's remote description equals the producer_ack data,
        // that is until the server's answer has been applied.
        await("server's answer applied", () -> local.peerConnection.getRemoteDescription() != null
                && ack.data.equals(local.peerConnection.getRemoteDescription().description));
        carol.got("producer", "alice");

        bob.say("producer", callId, "data", sdp("bob"));
        carol.say("producer", callId, "data", sdp("carol"));
        // Both producer states must be present before consuming; they are awaited one by one,
        // whatever order they arrive in.
        state(states, GroupState.Producer.class, s -> "carol".equals(s.clientId));
        state(states, GroupState.Producer.class, s -> "bob".equals(s.clientId));
        group.consume("bob");
        GroupState.RemoteMedia bobs = state(states, GroupState.RemoteMedia.class, s -> "bob".equals(s.peer.id));
        assertEquals("bob-stream", bobs.mediaStream.getId());
        group.consume(null); // every producer not consumed yet: carol only
        state(states, GroupState.RemoteMedia.class, s -> "carol-stream".equals(s.mediaStream.getId()));
        // each consume_ack, then process_ack for the answer
        await("acks", () -> count(states, GroupState.ConsumeAck.class, s -> s.code == RETURN_CPDE_SUCCESS) >= 2
                && count(states, GroupState.ProcessAck.class, s -> s.code == RETURN_CPDE_SUCCESS) >= 2);
        // One consume message per consume call: the second call consumed carol only, not bob
        // again.
        assertEquals(2, server.count(d -> "consume".equals(d.optString("type"))));
        // Exactly one SDP was sent for bob's producer, confirming that consume(null) left the
        // already consumed bob out.
        assertEquals(1, server.count(d -> "bob".equals(d.optString("producerId")) && d.optString("data").startsWith("v=0")));

        // Heartbeats kept for 75 s of Android time; with no HangUp state the call outlived the 60
        // s limit.
        server.keepUp("alice");
        assertEquals(0, count(states, GroupState.HangUp.class, s -> true));

        bob.say("hang_up", callId);
        state(states, GroupState.HangUp.class, s -> "bob".equals(s.clientId));
        // bob's hang-up releases the peer made for his media, so its connection field is cleared.
        assertNull(bobs.peer.peerConnection);
        group.hangUp();
        carol.got("hang_up", "alice");
    }

    @Test
    public void b_callNeedsTargetsAndNoLiveCallAndAnotherOfferIsAnsweredBusy() throws Exception {
        // Without any targets, call refuses to start.
        assertFalse(group.call());
        bob.say("offer", "call-1", "clientIds", new JSONArray().put("alice"));
        state(states, GroupState.Offer.class, s -> "bob".equals(s.clientId));
        group.answer();
        assertEquals(RETURN_CPDE_SUCCESS, state(states, GroupState.AnswerAck.class).code);
        // While the answered call is live, a new call is refused.
        assertFalse(group.call(new String[]{"carol"}));

        carol.say("offer", "call-2", "clientIds", new JSONArray().put("alice"));
        // Exactly one reply for call-2 carries code 486, and only bob's Offer reached the
        // listener, so carol's offer was answered busy without being reported.
        Predicate<JSONObject> busy = d -> "call-2".equals(d.optString("callId")) && d.optInt("code") == RETURN_CODE_BUSY;
        await("busy", () -> server.count(busy) == 1);
        assertEquals(1, count(states, GroupState.Offer.class, s -> true));

        group.release();
        // Once release has ended the live call, calling succeeds again and carol receives the new
        // offer.
        assertTrue(group.call(new String[]{"carol"}));
        carol.got("offer", "alice");
    }
}
