/*
 * Drives the SDK's one-to-one call through the signalling server, with the other parties played by
 * ServerApp objects that send messages and check the ones they receive by type. Every test shares
 * one server, one login of alice and one listener that records each P2PState in states. states is
 * cleared before each test, and release runs after each one. The tests run in name order because
 * the second reuses aliceOffer, which the first records, as the SDP its callers send.
 */
package com.media.rtc.media.p2p;

import static com.media.rtc.TestSupport.await;
import static com.media.rtc.TestSupport.state;
import static com.media.rtc.media.p2p.constant.P2PCallConstant.MEAAGE_TYPE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.media.rtc.MediaSDK;
import com.media.rtc.ServerApp;
import com.media.rtc.TestSupport;
import com.media.rtc.media.p2p.listener.state.P2PState;
import com.web.socket.message.MessageConstant;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.PeerConnection;

import stub.server.SignalServer;

/**
 * The SDK is alice, logged in to the stand-in server; the other apps are played by the test over
 * the server's protocol. The server sends heartbeats every 300 ms.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class P2PCallTest {
    /**
     * The code the played parties put in their acks, and the code the SDK's own acks are compared
     * with.
     */
    private static final int SUCCESS = MessageConstant.RETURN_CPDE_SUCCESS;
    private static SignalServer server;
    /**
     * A CopyOnWriteArrayList, so the SDK's listener can add states while a test streams over the
     * list.
     */
    private static final List<P2PState> states = new CopyOnWriteArrayList<>();
    /** alice's offer of the first test; other apps send it back with their own stream id. */
    private static String aliceOffer;

    @Before
    public void setUp() {
        states.clear();
        // server is null only before the first test, so the server is started, the listener added
        // and alice logged in just once for the class.
        if (server == null) {
            server = SignalServer.start(0, 300);
            MediaSDK.p2p().addListener(states::add);
            TestSupport.login(server, "alice");
        }
    }

    /** Lets the next call start. */
    @After
    public void release() {
        // Ends whatever call a test left, because a second call while one is live throws.
        MediaSDK.p2p().release();
    }

    @Test
    public void a_aliceCallsBobWhoAnswersAndHeartbeatsKeepTheCallUp() throws Exception {
        ServerApp bob = new ServerApp(server, "bob", MEAAGE_TYPE);
        MediaSDK.p2p().call("bob");
        // Kept so its peer can be polled for the connected state once the candidates are
        // exchanged.
        P2PState.LocalMedia local = state(states, P2PState.LocalMedia.class);
        JSONObject offer = bob.got("offer", null);
        String callId = offer.getString("callId");
        aliceOffer = offer.getString("description");
        assertEquals("alice", offer.getString("clientId"));
        // While this call is pending, another call must throw.
        assertThrows(Exception.class, () -> MediaSDK.p2p().call("bob"));

        bob.say("offer_ack", callId, "code", SUCCESS);
        assertEquals(SUCCESS, state(states, P2PState.OfferAck.class).code);
        // Bob's answer is alice's own offer with each msid token rewritten: \S+ stops at
        // whitespace, so "a=msid:s1 t1" becomes "a=msid:bob-stream t1". The remote stream alice
        // builds from it therefore has the id bob-stream.
        bob.say("answer", callId, "description", aliceOffer.replaceAll("a=msid:\\S+", "a=msid:bob-stream"));
        state(states, P2PState.Answer.class);
        assertEquals(SUCCESS, bob.got("answer_ack", null).getInt("code"));
        P2PState.RemoteMedia remote = state(states, P2PState.RemoteMedia.class);
        assertEquals("bob-stream", remote.mediaStream.getId());
        assertFalse(remote.mediaStream.videoTracks.isEmpty());

        // candidates both ways, each acked with its iceId; then alice's peer connection is up
        JSONObject ice = bob.got("ice_candidate", null).getJSONObject("data");
        // The ack's data echoes the iceId of alice's candidate.
        bob.say("ice_candidate_ack", callId, "code", SUCCESS, "data", ice.getString("iceId"));
        // Bob's candidate reuses alice's sdpMid and line index 0, so it applies to her first media
        // section; it is a host candidate on 127.0.0.1.
        bob.say("ice_candidate", callId, "data", new JSONObject().put("iceId", "bob-ice")
                .put("sdpMid", ice.getString("sdpMid")).put("sdpMLineIndex", 0)
                .put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host"));
        assertEquals("bob-ice", bob.got("ice_candidate_ack", null).getString("data"));
        await("connected", () -> local.peer.peerConnection.connectionState() == PeerConnection.PeerConnectionState.CONNECTED);

        // 20 s of Android time per two heartbeats: 100 s, past the 60 s and 30 s timeouts
        for (int i = 0; i < 5; i++) {
            // The count is read before the wait, so each round needs two heartbeats sent during
            // that round before the looper jumps 20 s.
            long seen = bob.count("heartbeat", null);
            await("heartbeats", () -> bob.count("heartbeat", null) >= seen + 2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        }
        // No HangUp among the recorded states shows that neither timeout ended the call while
        // heartbeats kept coming.
        assertTrue(states.stream().noneMatch(s -> s instanceof P2PState.HangUp));

        // Bob must receive the hang_up, with alice as its clientId.
        MediaSDK.p2p().hangUp();
        assertEquals("alice", bob.got("hang_up", null).getString("clientId"));
    }

    @Test
    public void b_aliceAnswersCarolAndIsBusyForAnotherCall() throws Exception {
        ServerApp carol = new ServerApp(server, "carol", MEAAGE_TYPE);
        // Depends on test a having run first, because aliceOffer is set there; here its msid is
        // rewritten to carol-stream.
        carol.say("offer", "c1", "clientId", "alice",
                "description", aliceOffer.replaceAll("a=msid:\\S+", "a=msid:carol-stream"));
        // answer() is called only after carol's Offer state has been recorded, so there is an
        // incoming call to answer.
        state(states, P2PState.Offer.class, s -> "carol".equals(s.clientId));
        assertEquals(SUCCESS, carol.got("offer_ack", null).getInt("code"));
        MediaSDK.p2p().answer();
        state(states, P2PState.LocalMedia.class);
        P2PState.RemoteMedia remote = state(states, P2PState.RemoteMedia.class);
        assertEquals("carol-stream", remote.mediaStream.getId());
        assertFalse(remote.mediaStream.videoTracks.isEmpty());
        // Alice's answer carries her own msid line, so carol can pick up her stream.
        assertTrue(carol.got("answer", null).getString("description").contains("a=msid:"));
        carol.say("answer_ack", "c1", "code", SUCCESS);
        assertEquals(SUCCESS, state(states, P2PState.AnswerAck.class).code);

        // an offer for another call while this one is live is answered busy and not passed on
        ServerApp dave = new ServerApp(server, "dave", MEAAGE_TYPE);
        dave.say("offer", "d1", "clientId", "alice", "description", aliceOffer);
        assertEquals(MessageConstant.RETURN_CODE_BUSY, dave.got("offer_ack", null).getInt("code"));
        // Since states was cleared before this test, the single Offer is carol's; dave's offer
        // never reached the listener.
        assertEquals(1, states.stream().filter(s -> s instanceof P2PState.Offer).count());

        // A hang_up from the caller must produce a HangUp state.
        carol.say("hang_up", "c1");
        state(states, P2PState.HangUp.class);
    }

    @Test
    public void c_aCallNeedsACalleeWhoIsLoggedIn() throws Exception {
        // An empty callee throws at once.
        assertThrows(Exception.class, () -> MediaSDK.p2p().call(""));
        MediaSDK.p2p().call("nobody");
        // "nobody" is not logged in, so both the offer ack and the HangUp carry
        // RETURN_CPDE_NON_EXIST.
        assertEquals(MessageConstant.RETURN_CPDE_NON_EXIST, state(states, P2PState.OfferAck.class).code);
        assertEquals(MessageConstant.RETURN_CPDE_NON_EXIST, state(states, P2PState.HangUp.class).code);

        // the server holds no such call and sends no heartbeats: the heartbeat window ends it too
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // Besides the earlier NON_EXIST HangUp, states must also hold a HangUp with
        // RETURN_CPDE_TIME_OUT and exactly this data text.
        assertTrue(states.stream().anyMatch(s -> s instanceof P2PState.HangUp
                && ((P2PState.HangUp) s).code == MessageConstant.RETURN_CPDE_TIME_OUT && "心跳超时！".equals(((P2PState.HangUp) s).data)));
    }
}
