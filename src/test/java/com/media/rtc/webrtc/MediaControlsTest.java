/*
 * Drives p2p calls from alice, the SDK, to bob, a scripted ServerApp on an in-process signalling
 * server, and checks media controls and WebRTC settings on the objects the calls expose. The tests
 * run in name order over shared static state: a_ leaves its call up, b_ releases it and calls
 * again with changed settings, and c_ releases b_'s call before placing its own. Each control is
 * followed by drain() before its effect is checked.
 */
package com.media.rtc.webrtc;

import static com.media.rtc.TestSupport.await;
import static com.media.rtc.TestSupport.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.media.rtc.MediaSDK;
import com.media.rtc.ServerApp;
import com.media.rtc.TestSupport;
import com.media.rtc.media.p2p.constant.P2PCallConstant;
import com.media.rtc.media.p2p.listener.state.P2PState;
import com.media.rtc.webrtc.capturer.HandleCMCapturer;
import com.media.rtc.webrtc.peer.Peer;
import com.media.rtc.webrtc.setting.WebrtcConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowLog;
import org.webrtc.Camera1Capturer;
import org.webrtc.MediaSource;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpSender;

import stub.server.SignalServer;

/**
 * Alice (the SDK) calls bob (played here over the stand-in server; he answers with her offer's
 * m-lines and a stream of his own), then works the media controls and the WebRTC settings.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MediaControlsTest {
    private static SignalServer server;
    private static ServerApp bob;
    /**
     * Set by a_ to its call's LocalMedia; while it is null, call() still has to log alice in, and
     * b_ later checks that release ended these tracks.
     */
    private static LocalMedia firstMedia;
    /**
     * Appended by the SDK's listener on its own threads while the test thread reads it; call()
     * clears it before each call.
     */
    private static final List<P2PState> states = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 binds any free loopback port, and a heartbeat of 0 starts no heartbeat timer, so
        // no heartbeats reach alice.
        server = SignalServer.start(0, 0);
        bob = new ServerApp(server, "bob", P2PCallConstant.MEAAGE_TYPE) {
            @Override
            protected void onCall(JSONObject d) throws Exception {
                if (!P2PCallConstant.P2P_MESSAGE_TYPE_OFFER.equals(d.optString("type"))) return;
                // Alice's offer is rewritten as the answer: "a=msid:s1 t1" becomes "a=msid:bob
                // t1b", giving bob stream and track ids of his own, and a loopback host candidate
                // is inserted after the first a=rtcp-mux line.
                String answer = d.getString("description").replaceAll("a=msid:\\S+ (\\S+)", "a=msid:bob $1b")
                        .replaceFirst("a=rtcp-mux", "a=rtcp-mux\r\na=candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host");
                // Sent under the offer's callId, the key the server routes p2p messages by.
                say(P2PCallConstant.P2P_MESSAGE_TYPE_ANSWER, d.getString("callId"), "description", answer);
            }
        };
    }

    /** Registers alice once, calls bob and waits for her local media and his stream. */
    private P2PState.RemoteMedia call() throws Exception {
        if (firstMedia == null) {
            MediaSDK.p2p().addListener(states::add);
            TestSupport.login(server, "alice");
        }
        // Cleared so that state() sees only this call's states and bob.got in b_ reads this call's
        // offer.
        states.clear();
        bob.messages.clear();
        MediaSDK.p2p().call("bob");
        assertSame(PeerFactoryHelper.instance(), state(states, P2PState.LocalMedia.class).peerFactoryHelper);
        return state(states, P2PState.RemoteMedia.class);
    }

    /** Waits until the executor has run everything queued so far. */
    private static void drain() throws Exception {
        // Completes once the executor reaches this empty task; after 20 seconds get throws
        // TimeoutException, which fails the test.
        ThreadManager.instance().executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
    }

    /** The camera capturer HandleCMCapturer holds (it keeps it private). */
    private static Camera1Capturer camera() throws Exception {
        // Read afresh each time, so after a restart or switchCamera the test sees whichever
        // capturer is held then.
        Field field = HandleCMCapturer.class.getDeclaredField("capturer");
        field.setAccessible(true);
        return (Camera1Capturer) field.get(MediaSDK.capturer());
    }

    /**
     * Returns maxBitrateBps of the first encoding of the first sender whose track has the given
     * kind and that has encodings; null if there is no such sender or no limit is set.
     */
    private static Integer maxBitrate(Peer peer, String kind) {
        for (RtpSender sender : peer.peerConnection.getSenders()) {
            if (sender.track() != null && kind.equals(sender.track().kind())
                    && !sender.getParameters().encodings.isEmpty()) {
                return sender.getParameters().encodings.get(0).maxBitrateBps;
            }
        }
        return null;
    }

    @Test
    public void a_controlsActOnTheCallsMedia() throws Exception {
        P2PState.RemoteMedia remote = call();
        PeerFactoryHelper helper = PeerFactoryHelper.instance();
        LocalMedia media = firstMedia = helper.localMedia;
        assertSame(MediaSDK.capturer(), media.videoCapturer);
        assertTrue(camera().isCapturing() && camera().isFrontFacing());

        helper.microphoneMute(true);
        helper.speakerphone(true);
        helper.videoEnabled(false);
        drain();
        // Checked through both the getters and the tracks: muting disables the audio track, and
        // turning video off disables the video track.
        assertTrue(helper.isMicrophoneMute() && !media.localAudioTrack.enabled());
        assertTrue(helper.isSpeakerphone());
        assertFalse(helper.isVideoEnabled() || media.localVideoTrack.enabled());
        helper.microphoneMute(false);
        helper.speakerphone(false);
        helper.videoEnabled(true);
        drain();
        assertFalse(helper.isMicrophoneMute() || !media.localAudioTrack.enabled());
        assertFalse(helper.isSpeakerphone());
        assertTrue(helper.isVideoEnabled());

        helper.stopVideoSource();
        drain();
        assertFalse(camera().isCapturing());
        assertEquals(MediaSource.State.ENDED, media.videoSource.state());
        WebrtcConfig.VideoConfig video = WebrtcConfig.instance().video;
        // Changed before startVideoSource, which picks them up: the camera then reports 640x480 at
        // 15 fps.
        video.videoWidth = 640;
        video.videoHeight = 480;
        video.cameraFPS = 15;
        helper.startVideoSource();
        helper.switchCamera();
        drain();
        Camera1Capturer camera = camera();
        assertTrue(camera.isCapturing() && !camera.isFrontFacing());
        assertEquals("640x480@15", camera.getWidth() + "x" + camera.getHeight() + "@" + camera.getFramerate());

        remote.peer.setRemoteAudioEnabled(false);
        remote.peer.setRemoteVideoEnabled(false);
        drain();
        assertFalse(remote.mediaStream.audioTracks.get(0).enabled() || remote.mediaStream.videoTracks.get(0).enabled());

        // bob's answer was applied, so the local offer (and with it the encodings) is set
        Peer peer = remote.peer;
        // Given in kbps and set in bps on the first encoding: 500 becomes 500_000 on the video
        // sender, while audio keeps no limit.
        peer.setVideoMaxBitrate(500);
        drain();
        assertEquals(Integer.valueOf(500_000), maxBitrate(peer, "video"));
        assertNull(maxBitrate(peer, "audio"));
        peer.setVideoMaxBitrate(null);
        drain();
        assertNull(maxBitrate(peer, "video"));
    }

    /** Releasing the only call tears the shared media down; the next call builds it anew with the settings then. */
    @Test
    public void b_settingsTakeEffectInTheNextCall() throws Exception {
        MediaSDK.p2p().release();
        assertNull(PeerFactoryHelper.instance().localMedia);
        // firstMedia still holds the old tracks, so their state is readable after the helper has
        // dropped its media.
        assertEquals(MediaStreamTrack.State.ENDED, firstMedia.localAudioTrack.state());

        WebrtcConfig config = WebrtcConfig.instance();
        // These stay set on the config singleton for c_, which resets only the two flags it sets
        // itself.
        config.video.videoCodec = "H264 High";
        config.video.maxBitrate = 300;
        config.video.flexFEC = true;
        config.dataChannel.enable = true;
        Peer peer = call().peer;
        LocalMedia media = PeerFactoryHelper.instance().localMedia;
        assertNotSame(firstMedia, media);
        assertTrue(camera().isCapturing() && media.localVideoTrack.state() == MediaStreamTrack.State.LIVE);
        assertEquals("Enabled", PeerConnectionFactory.fieldTrialsFindFullName("WebRTC-FlexFEC-03"));

        // 300 kbps appears as 300_000 bps; polled because call() may return before the limit is
        // applied.
        await("max bitrate", () -> Integer.valueOf(300_000).equals(maxBitrate(peer, "video")));
        // the codec preference is in the offer bob gets
        String sdp = bob.got(P2PCallConstant.P2P_MESSAGE_TYPE_OFFER, null).getString("description");
        // Takes the first payload type on the video m-line: "m=video 9 UDP/TLS/RTP/SAVPF 102 96"
        // splits to "9 UDP/TLS/RTP/SAVPF 102 96", then to "102", the codec listed first.
        String firstVideoPayload = sdp.split("m=video ")[1].split("\r\n")[0].split(" ")[2];
        assertTrue(sdp, sdp.contains("a=rtpmap:" + firstVideoPayload + " H264/90000"));
        // The data channel, labelled "data", is seen only through its observer's log.
        await("data channel open", () -> ShadowLog.getLogsForTag("DataChannelObserver").stream()
                .anyMatch(log -> log.msg.equals("Data channel state changed: data: OPEN")));
    }

    /** Robolectric lacks detachFd: hand over the open descriptor's number, as a device does. */
    @Implements(ParcelFileDescriptor.class)
    public static class ShadowDetachFd extends ShadowParcelFileDescriptor {
        @Implementation
        protected int detachFd() {
            return getFd();
        }
    }

    /**
     * c_ compares this list before and after its call so that it deletes only the event logs it
     * made.
     */
    private static File[] eventLogs() {
        return new File("/").listFiles((dir, name) -> name.startsWith("event_log_"));
    }

    /** With both set, the next call's peer starts the event log and the AEC dump; release stops both. */
    @Test
    @Config(shadows = ShadowDetachFd.class)
    public void c_eventLogAndAecDumpRunWithTheCall() throws Exception {
        MediaSDK.p2p().release();
        List<File> before = Arrays.asList(eventLogs());
        WebrtcConfig config = WebrtcConfig.instance();
        config.misc.rtcEventLog = true;
        config.audio.aecdump = true;
        new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
        try {
            call();
            PeerConnectionFactory factory = PeerFactoryHelper.instance().factory(RuntimeEnvironment.getApplication());
            // A descriptor of zero or more while the dump runs, and -1 once release has stopped
            // it.
            assertTrue(factory.aecDumpFd() >= 0);
            assertTrue(logged("RtcEventLog started."));
            MediaSDK.p2p().release();
            assertEquals(-1, factory.aecDumpFd());
            assertTrue(logged("RtcEventLog stopped."));
        } finally {
            config.misc.rtcEventLog = false;
            config.audio.aecdump = false;
            for (File log : eventLogs()) {
                if (!before.contains(log)) log.delete();
            }
        }
    }

    private static boolean logged(String msg) {
        return ShadowLog.getLogsForTag("RtcEventLog").stream().anyMatch(log -> log.msg.equals(msg));
    }
}
