/*
 * Wraps one WebRTC peer connection to the remote party named by id, built with fixed transport
 * settings plus an optional data channel, event log and audio processing dump. Public operations
 * such as offer, answer, remote description, candidates, track toggling and bitrate are posted to
 * the shared ThreadManager executor, and each re-checks peerConnection for null. Because dispose
 * runs on that same executor and nulls the field, tasks queued after it do nothing. PCObserver and
 * SDPObserver relay native callbacks to the PeerConnectionEvents listener, some through the
 * executor and some directly. Created SDP is edited by SDPUtils, applied locally once, then handed
 * to the listener.
 */
package com.media.rtc.webrtc.peer;

import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.media.rtc.webrtc.PeerFactoryHelper;
import com.media.rtc.webrtc.ThreadManager;
import com.media.rtc.webrtc.peer.channel.DataChannelObserver;
import com.media.rtc.webrtc.peer.channel.WebrtcDataChannel;
import com.media.rtc.webrtc.peer.i.PeerConnectionEvents;
import com.media.rtc.webrtc.setting.WebrtcConfig;
import com.media.rtc.webrtc.utils.AudioUtils;
import com.media.rtc.webrtc.utils.RtcEventLog;
import com.media.rtc.webrtc.utils.SDPUtils;
import com.web.socket.utils.LoggerUtils;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.AudioTrack;
import org.webrtc.CandidatePairChangeEvent;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoTrack;

public class Peer {
    private static final String TAG = "Peer";

    public static final String VIDEO_TRACK_TYPE = "video";
    /**
     * Converts the kbps value given to setVideoMaxBitrate into bps, so 1500 kbps becomes 1500000
     * bps.
     */
    private static final int BPS_IN_KBPS = 1000;

    public String id;
    /**
     * Set to null by dispose; every executor task checks it before use, so work queued after
     * dispose is skipped.
     */
    public PeerConnection peerConnection;

    /**
     * Filled by onAddStream and read by the enable setters; both track fields stay null until a
     * stream with that kind of track arrives.
     */
    private VideoTrack remoteVideoTrack;
    private AudioTrack remoteAudioTrack;

    private final WebrtcDataChannel webrtcDataChannel;
    private RtcEventLog rtcEventLog;

    private final PCObserver pcObserver = new PCObserver();
    private final SDPObserver sdpObserver = new SDPObserver();
    /**
     * One timer per peer. Once cancelled by enableStatsEvents(false) or dispose, a java.util.Timer
     * can't schedule again, and the attempt fails inside enableStatsEvents' catch.
     */
    private final Timer statsTimer = new Timer();

    /**
     * Drives the OfferToReceiveVideo constraint and is passed to SDPUtils when the local SDP is
     * edited.
     */
    private boolean videoCall = true;

    private final PeerConnectionEvents events;

    public Peer(String id, PeerConnectionFactory factory, PeerConnectionEvents events,
                List<PeerConnection.IceServer> iceServers) {
        this.id = id;
        this.events = events;

        // TCP candidates are off, all media shares one bundled transport with RTCP muxed on it,
        // and gathering continues after the first round, so candidates can be added or removed
        // later through onIceCandidate and onIceCandidatesRemoved. Unified Plan gives the
        // transceiver list that getRemoteVideoTrack and getRemoteAudioTrack scan.
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.keyType = PeerConnection.KeyType.RSA;
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        // If this returns null, maybeCreateAndStartRtcEventLog skips the log, and every later task
        // finds no connection.
        peerConnection = factory.createPeerConnection(rtcConfig, pcObserver);
        webrtcDataChannel = new WebrtcDataChannel();
        webrtcDataChannel.init(peerConnection);
        maybeCreateAndStartRtcEventLog();
        LoggerUtils.d(TAG, "Create peer connection.");

        // Native logging is configured statically, so this level applies to every connection in
        // the process, not just this peer.
        Logging.enableLogToDebugOutput(Logging.Severity.LS_INFO);
        // When the config flag is set, the dump goes to audio.aecdump in the external Download
        // folder, created if absent and truncated if present. detachFd hands the descriptor to the
        // native side, so the Java object no longer closes it. An open failure is only logged and
        // the peer is still created.
        if (WebrtcConfig.instance().audio.aecdump) {
            try {
                String aecFileDir = Environment.getExternalStorageDirectory().getPath()
                        + File.separator
                        + "Download/audio.aecdump";
                ParcelFileDescriptor aecdumpFileDescriptor =
                        ParcelFileDescriptor.open(new File(aecFileDir),
                                ParcelFileDescriptor.MODE_READ_WRITE |
                                        ParcelFileDescriptor.MODE_CREATE |
                                        ParcelFileDescriptor.MODE_TRUNCATE);
                factory.startAecDump(aecdumpFileDescriptor.detachFd(), -1);
            } catch (IOException e) {
                LoggerUtils.e(TAG, "Can not open aecdump file", e);
            }
        }
        LoggerUtils.d(TAG, "Peer connection created.");
    }

    private File createRtcEventLogOutputFile() {
        // hh is the 12-hour clock, so 2:05:09 PM and 2:05:09 AM both give the fragment "_0205_09".
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_hhmm_ss", Locale.getDefault());
        Date date = new Date();
        String outputFileName = "event_log_" + dateFormat.format(date) + ".log";
        return new File("", outputFileName);
    }

    /**
     * Runs only with a live connection and the misc.rtcEventLog config flag set. The log started
     * here is stopped and cleared by dispose.
     */
    private void maybeCreateAndStartRtcEventLog() {
        if (peerConnection == null) {
            return;
        }
        if (!WebrtcConfig.instance().misc.rtcEventLog) {
            LoggerUtils.d(TAG, "RtcEventLog is disabled.");
            return;
        }
        rtcEventLog = new RtcEventLog(peerConnection);
        rtcEventLog.start(createRtcEventLogOutputFile());
    }

    /**
     * The connection itself calls these methods. Most of them move listener calls onto the
     * executor, so listeners see them in order with the peer's own tasks.
     */
    public class PCObserver implements PeerConnection.Observer {
        private PCObserver() {
        }

        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            // Loopback candidates are not forwarded. The address is the fifth field of the line.
            String address = candidate.sdp.split(" ")[4];
            // Dropped loopback candidates never reach the listener, so only other addresses are
            // signalled to the remote side.
            if (address.startsWith("127.") || address.equals("::1")) {
                return;
            }
            ThreadManager.instance().executor.execute(() -> {
                events.onIceCandidate(Peer.this, candidate);
            });
        }

        @Override
        public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
            ThreadManager.instance().executor.execute(() -> {
                events.onIceCandidatesRemoved(Peer.this, candidates);
            });
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
            LoggerUtils.d(TAG, "SignalingState: " + newState);
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            // Only CONNECTED and DISCONNECTED reach the listener. FAILED is logged as an error,
            // and all other states are only logged.
            ThreadManager.instance().executor.execute(() -> {
                LoggerUtils.d(TAG, "IceConnectionState: " + newState);
                if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                    events.onIceConnected(Peer.this);
                } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                    events.onIceDisconnected(Peer.this);
                } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                    LoggerUtils.e(TAG, "ICE connection failed.");
                }
            });
        }

        @Override
        public void onConnectionChange(final PeerConnection.PeerConnectionState newState) {
            // Connection state also covers DTLS, so CONNECTED here can come later than ICE
            // CONNECTED. The listener gets the same two states, and FAILED is only logged.
            ThreadManager.instance().executor.execute(() -> {
                LoggerUtils.d(TAG, "PeerConnectionState: " + newState);
                if (newState == PeerConnection.PeerConnectionState.CONNECTED) {
                    events.onConnected(Peer.this);
                } else if (newState == PeerConnection.PeerConnectionState.DISCONNECTED) {
                    events.onDisconnected(Peer.this);
                } else if (newState == PeerConnection.PeerConnectionState.FAILED) {
                    LoggerUtils.e(TAG, "DTLS connection failed.");
                }
            });
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            LoggerUtils.d(TAG, "IceGatheringState: " + newState);
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
            LoggerUtils.d(TAG, "IceConnectionReceiving changed to " + receiving);
        }

        @Override
        public void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {
            LoggerUtils.d(TAG, "Selected candidate pair changed because: " + event);
        }

        /**
         * Runs on the callback thread, not the executor, and calls the listener directly. Video
         * uses the stream's first video track. Audio is taken from the first transceiver whose
         * receiver holds an audio track. Only tracks in the LIVE state are enabled.
         */
        @Override
        public void onAddStream(final MediaStream mediaStream) {
            if (mediaStream.videoTracks.size() > 0) {
                remoteVideoTrack = mediaStream.videoTracks.get(0);
                if (remoteVideoTrack.state() == MediaStreamTrack.State.LIVE) {
                    remoteVideoTrack.setEnabled(true);
                }
            }
            if (mediaStream.audioTracks.size() > 0) {
                remoteAudioTrack = getRemoteAudioTrack();
                if (remoteAudioTrack.state() == MediaStreamTrack.State.LIVE) {
                    remoteAudioTrack.setEnabled(true);
                }
            }
            events.onMediaStreamCallback(mediaStream, Peer.this);
        }

        /**
         * Nothing is cleared here, so the track fields keep their last values.
         */
        @Override
        public void onRemoveStream(final MediaStream mediaStream) {
        }

        @Override
        public void onDataChannel(final DataChannel dc) {
            LoggerUtils.d(TAG, "New Data channel " + dc.label());

            // With data channels disabled in config, a channel opened by the remote side gets no
            // observer, so its messages go unhandled here.
            if (!WebrtcConfig.instance().dataChannel.enable) return;
            dc.registerObserver(new DataChannelObserver(dc));
        }

        /**
         * No offer is started here; renegotiation happens only when a caller invokes createOffer.
         */
        @Override
        public void onRenegotiationNeeded() {
        }

        /**
         * Remote media is picked up through onAddStream alone.
         */
        @Override
        public void onAddTrack(final RtpReceiver receiver, final MediaStream[] mediaStreams) {
        }
    }

    /**
     * The EGL context comes from the shared helper and is not owned or released by this peer.
     */
    public EglBase getEglBase() {
        return PeerFactoryHelper.instance().eglBase;
    }

    /**
     * A delay of 0 gives the first report at once, then one every periodMs. Each tick posts
     * getStats to the executor so it runs in order with dispose. A non-positive period or an
     * already cancelled timer makes schedule throw, which is caught and logged.
     */
    public void enableStatsEvents(boolean enable, int periodMs) {
        if (enable) {
            try {
                statsTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        ThreadManager.instance().executor.execute(() -> {
                            getStats();
                        });
                    }
                }, 0, periodMs);
            } catch (Exception e) {
                LoggerUtils.e(TAG, "Can not schedule statistics timer", e);
            }
        } else {
            statsTimer.cancel();
        }
    }

    private void getStats() {
        // A local copy of the field is checked and used. dispose runs on the executor too, so it
        // can't set the field to null in between.
        PeerConnection pc = peerConnection;
        if (pc == null) {
            return;
        }
        // Legacy stats API with a null track, so the report covers the whole connection.
        // onComplete calls the listener directly on the stats callback thread, not the executor.
        if (!pc.getStats(new StatsObserver() {
            @Override
            public void onComplete(final StatsReport[] reports) {
                events.onPeerConnectionStatsReady(Peer.this, reports);
            }
        }, null)) {
            LoggerUtils.e(TAG, "getStats() returns false!");
        }
    }

    /**
     * Has no effect until onAddStream has stored an audio track. The toggle is queued, so it runs
     * after earlier peer tasks.
     */
    public void setRemoteAudioEnabled(final boolean enable) {
        ThreadManager.instance().executor.execute(() -> {
            if (remoteAudioTrack != null) {
                remoteAudioTrack.setEnabled(enable);
            }
        });
    }

    public void setRemoteVideoEnabled(final boolean enable) {
        ThreadManager.instance().executor.execute(() -> {
            if (remoteVideoTrack != null) {
                remoteVideoTrack.setEnabled(enable);
            }
        });
    }

    /**
     * Audio receive is always requested, while video follows videoCall. The created SDP arrives in
     * sdpObserver.onCreateSuccess.
     */
    public void createOffer() {
        ThreadManager.instance().executor.execute(() -> {
            if (peerConnection != null) {
                LoggerUtils.d(TAG, "PC Create OFFER");
                MediaConstraints sdpMediaConstraints = new MediaConstraints();
                sdpMediaConstraints.mandatory.add(
                        new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
                sdpMediaConstraints.mandatory.add(
                        new MediaConstraints.KeyValuePair("OfferToReceiveVideo", Boolean.toString(videoCall)));
                peerConnection.createOffer(sdpObserver, sdpMediaConstraints);
            }
        });
    }

    /**
     * The remote offer has to be applied first. Calling setRemoteDescription before this keeps
     * that order, since both are queued on the same executor.
     */
    public void createAnswer() {
        ThreadManager.instance().executor.execute(() -> {
            if (peerConnection != null) {
                LoggerUtils.d(TAG, "PC create ANSWER");
                MediaConstraints sdpMediaConstraints = new MediaConstraints();
                sdpMediaConstraints.mandatory.add(
                        new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
                sdpMediaConstraints.mandatory.add(
                        new MediaConstraints.KeyValuePair("OfferToReceiveVideo", Boolean.toString(videoCall)));
                peerConnection.createAnswer(sdpObserver, sdpMediaConstraints);
            }
        });
    }

    public void addRemoteIceCandidate(final IceCandidate candidate) {
        ThreadManager.instance().executor.execute(() -> {
            if (peerConnection != null) {
                peerConnection.addIceCandidate(candidate);
            }
        });
    }

    public void removeRemoteIceCandidates(final IceCandidate[] candidates) {
        ThreadManager.instance().executor.execute(() -> {
            if (peerConnection == null) {
                return;
            }
            peerConnection.removeIceCandidates(candidates);
        });
    }

    public void setRemoteDescription(final SessionDescription sdp) {
        ThreadManager.instance().executor.execute(() -> {
            if (peerConnection == null) {
                return;
            }
            // Success and failure both land in the shared sdpObserver, where success does nothing
            // further and failure is only logged.
            peerConnection.setRemoteDescription(sdpObserver, sdp);
        });
    }

    /**
     * Runs on the calling thread with no null check, so it is only usable before dispose. Returns
     * the first transceiver's receiver track that is video, or null if there is none.
     */
    public VideoTrack getRemoteVideoTrack() {
        for (RtpTransceiver transceiver : peerConnection.getTransceivers()) {
            MediaStreamTrack track = transceiver.getReceiver().track();
            if (track instanceof VideoTrack) {
                return (VideoTrack) track;
            }
        }
        return null;
    }

    public AudioTrack getRemoteAudioTrack() {
        for (RtpTransceiver transceiver : peerConnection.getTransceivers()) {
            MediaStreamTrack track = transceiver.getReceiver().track();
            if (track instanceof AudioTrack) {
                return (AudioTrack) track;
            }
        }
        return null;
    }

    /**
     * Passing null clears the limit on every encoding of each video sender. Otherwise 800 kbps
     * becomes 800000 bps on each encoding.
     */
    public void setVideoMaxBitrate(final Integer maxBitrateKbps) {
        ThreadManager.instance().executor.execute(() -> {
            if (peerConnection == null) {
                return;
            }
            for (RtpSender sender : peerConnection.getSenders()) {
                if (sender.track() != null) {
                    String trackType = sender.track().kind();
                    if (trackType.equals(VIDEO_TRACK_TYPE)) {
                        LoggerUtils.d(TAG, "Requested max video bitrate: " + maxBitrateKbps);
                        RtpParameters parameters = sender.getParameters();
                        // Returning here ends the whole task, so any later senders are not
                        // configured either.
                        if (parameters.encodings.size() == 0) {
                            LoggerUtils.w(TAG, "RtpParameters are not ready.");
                            return;
                        }

                        for (RtpParameters.Encoding encoding : parameters.encodings) {
                            encoding.maxBitrateBps = maxBitrateKbps == null ? null : maxBitrateKbps * BPS_IN_KBPS;
                        }
                        // A failed setParameters is logged, yet the following line still logs the
                        // requested value as configured.
                        if (!sender.setParameters(parameters)) {
                            LoggerUtils.e(TAG, "RtpSender.setParameters failed.");
                        }
                        LoggerUtils.d(TAG, "Configured max video bitrate to: " + maxBitrateKbps);
                    }
                }
            }
        });
    }

    /**
     * Runs on the executor and waits for it, so peer tasks queued before it end first and later
     * ones find peerConnection null.
     */
    public void dispose() {
        try {
            // submit followed by get blocks the caller until teardown ends. The data channel is
            // released before the connection, the event log is stopped after it, and the timer is
            // cancelled last so no further stats ticks are queued. Errors thrown in the task or
            // while waiting are only logged.
            ThreadManager.instance().executor.submit(() -> {
                AudioUtils.instance().audioToFileStop();
                LoggerUtils.d(TAG, "Closing peer connection.");

                webrtcDataChannel.dispose();

                if (peerConnection != null) {
                    peerConnection.dispose();
                    peerConnection = null;
                }
                if (rtcEventLog != null) {
                    rtcEventLog.stop();
                    rtcEventLog = null;
                }
                statsTimer.cancel();
            }).get();
        } catch (Exception e) {
            LoggerUtils.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * A single instance serves both create and set callbacks. description holds the most recent
     * edited SDP.
     */
    public class SDPObserver implements SdpObserver {
        private SessionDescription description;

        private SDPObserver() {
        }

        @Override
        public void onCreateSuccess(final SessionDescription origSdp) {
            // If the peer was disposed before creation finished, nothing is applied or sent on.
            if (peerConnection == null) {
                return;
            }

            // The edited copy is what gets applied locally and what listeners send on.
            description = SDPUtils.getLocalSessionDescription(origSdp, videoCall);

            // Applied only while no local description exists, so a later create is sent to the
            // listener without being set locally. The bitrate cap from config, in kbps, is queued
            // right after the local description is set.
            if (peerConnection.getLocalDescription() == null) {
                ThreadManager.instance().executor.execute(() -> {
                    if (peerConnection != null) {
                        peerConnection.setLocalDescription(sdpObserver, description);
                    }
                    if (WebrtcConfig.instance().video.maxBitrate > 0) {
                        setVideoMaxBitrate(WebrtcConfig.instance().video.maxBitrate);
                    }
                });
            }
            // Sent on only once the local description is queued, so a fast reply's remote
            // description is applied after it.
            events.onLocalDescription(Peer.this, description);
        }

        @Override
        public void onSetSuccess() {
        }

        /**
         * Failures go only to the log; the listener is not told.
         */
        @Override
        public void onCreateFailure(final String error) {
            LoggerUtils.e(TAG, "createSDP error: " + error);
        }

        @Override
        public void onSetFailure(final String error) {
            LoggerUtils.e(TAG, "setSDP error: " + error);
        }
    }
}
