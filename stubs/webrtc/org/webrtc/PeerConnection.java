// Stand-in for the native WebRTC engine, to run the SDK on the JVM: an in-process peer connection
// with no network I/O. It writes and reads SDP text, gathers host candidates from the machine's
// IPv4 addresses after the first local description, and reaches CONNECTED once both descriptions
// are set, gathering is done and a remote candidate is known. State changes happen in the calling
// method; every callback is posted to the factory's signaling thread.
package org.webrtc;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Builds offers and answers from its transceivers, then parses each applied description back into
 * sections that bind mids to transceivers; a remote description also yields remote candidates,
 * receiver tracks and streams through applyRemote. Setting a description, addIceCandidate and the
 * end of gathering each call maybeConnect, which switches the connection states once and opens the
 * data channels. Shared state is guarded by the instance monitor, while observer calls leave it
 * through post, so callbacks arrive on the signaling thread in posting order and stop after
 * dispose.
 */
public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum KeyType { RSA, ECDSA }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onStandardizedIceConnectionChange(IceConnectionState newState) {
        }

        default void onConnectionChange(PeerConnectionState newState) {
        }

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        default void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {
        }

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    /** Recorded only: the stand-in contacts no server. */
    public static class IceServer {
        public final List<String> urls;

        private IceServer(String uri) {
            this.urls = Collections.singletonList(uri);
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        public static class Builder {
            private final String uri;

            private Builder(String uri) {
                this.uri = uri;
            }

            public IceServer createIceServer() {
                return new IceServer(uri);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public KeyType keyType = KeyType.ECDSA;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /** One m-section of a parsed description. */
    private static final class Section {
        String kind, mid, payloads = "", dir = "sendrecv";
        final List<String> msids = new ArrayList<>(), codecLines = new ArrayList<>(), candidates = new ArrayList<>();
    }

    private static final Random RANDOM = new Random();
    /**
     * Offers always list these fixed Opus and VP8/VP9/H264 lines; the native engine builds its
     * codec list from the encoder and decoder factories, which the factory here ignores.
     */
    private static final List<String> OPUS = List.of("a=rtpmap:111 opus/48000/2", "a=fmtp:111 minptime=10;useinbandfec=1");
    private static final List<String> VIDEO = List.of("a=rtpmap:96 VP8/90000", "a=rtpmap:98 VP9/90000", "a=rtpmap:100 H264/90000",
            "a=fmtp:100 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f");
    private final PeerConnectionFactory factory;
    private final RTCConfiguration config;
    private final Observer observer;
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    /** Transceivers in the m-line order of the last applied description. */
    private List<RtpTransceiver> mLines = new ArrayList<>();
    private List<Section> remoteSections = new ArrayList<>();
    private final List<IceCandidate> localCandidates = new ArrayList<>(), remoteCandidates = new ArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private final List<DataChannel> dataChannels = new ArrayList<>();
    private final String iceUfrag = randomString(4), icePwd = randomString(24);
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private int sessionVersion = 1, nextDataChannelId;
    private SessionDescription localDescription, remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private PeerConnectionState connectionState = PeerConnectionState.NEW;
    private boolean gatheringStarted, gathered, connected;
    private volatile boolean disposed;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
        this.factory = factory;
        this.config = config;
        this.observer = observer;
    }

    /** Takes a transceiver of the track's kind that has no track yet, else makes one. */
    public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpTransceiver transceiver = null;
        for (RtpTransceiver t : transceivers) {
            if (t.getSender().track == track) {
                throw new IllegalStateException("C++ addTrack failed.");
            }
            if (transceiver == null && t.getMediaType() == track.mediaType() && t.getSender().track == null) {
                transceiver = t;
            }
        }
        if (transceiver == null) {
            transceivers.add(transceiver = new RtpTransceiver(track.mediaType()));
        }
        transceiver.getSender().track = track;
        transceiver.getSender().streamIds = new ArrayList<>(streamIds);
        return transceiver.getSender();
    }

    public synchronized List<RtpSender> getSenders() {
        return transceivers.stream().map(RtpTransceiver::getSender).collect(Collectors.toList());
    }

    public synchronized List<RtpReceiver> getReceivers() {
        return transceivers.stream().map(RtpTransceiver::getReceiver).collect(Collectors.toList());
    }

    public synchronized List<RtpTransceiver> getTransceivers() {
        return new ArrayList<>(transceivers);
    }

    /** The channel opens when the connection does. */
    public synchronized DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(this, label, init);
        dataChannels.add(channel);
        if (connected) {
            channel.changeState(DataChannel.State.OPEN, 2 * nextDataChannelId++);
        }
        return channel;
    }

    /** An m-line per kind with a local track or asked for by OfferToReceiveAudio/Video (recvonly then). */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        create(sdpObserver, constraints, true);
    }

    /** Mirrors the remote offer's audio/video m-lines and codecs; fails without a remote offer. */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        create(sdpObserver, constraints, false);
    }

    private synchronized void create(SdpObserver sdpObserver, MediaConstraints constraints, boolean offer) {
        if (disposed) {
            return;
        }
        if (!offer && signalingState != SignalingState.HAVE_REMOTE_OFFER) {
            post(() -> sdpObserver.onCreateFailure("PeerConnection cannot create an answer in a state other than "
                    + "have-remote-offer or have-local-pranswer."));
            return;
        }
        StringBuilder body = new StringBuilder();
        List<String> mids = new ArrayList<>();
        if (offer) {
            Boolean[] receive = {flag(constraints, "OfferToReceiveAudio"), flag(constraints, "OfferToReceiveVideo")};
            for (MediaStreamTrack.MediaType type : MediaStreamTrack.MediaType.values()) {
                if (Boolean.TRUE.equals(receive[type.ordinal()])
                        && transceivers.stream().noneMatch(t -> t.getMediaType() == type)) {
                    transceivers.add(new RtpTransceiver(type));
                }
            }
            List<RtpTransceiver> lines = new ArrayList<>(mLines);
            for (RtpTransceiver t : transceivers) {
                if (!lines.contains(t) && (t.getSender().track != null || Boolean.TRUE.equals(receive[t.getMediaType().ordinal()]))) {
                    lines.add(t);
                }
            }
            for (RtpTransceiver t : lines) {
                if (t.mid == null) {
                    t.mid = nextMid();
                }
                Boolean wanted = receive[t.getMediaType().ordinal()];
                boolean video = t.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
                appendSection(body, mids, t, t.getSender().track != null, wanted == null || wanted,
                        video ? "96 98 100" : "111", video ? VIDEO : OPUS);
            }
        } else {
            for (Section s : remoteSections) {
                RtpTransceiver t = transceiverByMid(s.mid);
                if (t != null) {
                    appendSection(body, mids, t, t.getSender().track != null && s.dir.matches("sendrecv|recvonly"),
                            s.dir.matches("sendrecv|sendonly"), s.payloads, s.codecLines);
                }
            }
        }
        Set<String> streamIds = new LinkedHashSet<>();
        transceivers.stream().filter(t -> t.getSender().track != null).forEach(t -> streamIds.addAll(t.getSender().streamIds));
        String sdp = "v=0\r\no=- " + sessionId + " " + sessionVersion++ + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "a=group:BUNDLE " + String.join(" ", mids) + "\r\na=msid-semantic: WMS " + String.join(" ", streamIds)
                + "\r\n" + body;
        SessionDescription.Type type = offer ? SessionDescription.Type.OFFER : SessionDescription.Type.ANSWER;
        post(() -> sdpObserver.onCreateSuccess(new SessionDescription(type, sdp)));
    }

    /** The first one starts candidate gathering. */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        setDescription(sdpObserver, sdp, true);
    }

    /** Its a=candidate lines count as remote candidates; its msid lines make the remote tracks and streams. */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        setDescription(sdpObserver, sdp, false);
    }

    private void setDescription(SdpObserver sdpObserver, SessionDescription sdp, boolean local) {
        boolean gather = false;
        synchronized (this) {
            if (disposed) {
                return;
            }
            String error = transition(sdp, local);
            if (error != null) {
                post(() -> sdpObserver.onSetFailure(error));
                return;
            }
            List<Section> sections = parse(sdp.description);
            if (local) {
                localDescription = sdp;
                mLines = new ArrayList<>();
                for (Section s : sections) {
                    RtpTransceiver t = transceiverByMid(s.mid);
                    if (t != null) {
                        mLines.add(t);
                        t.getSender().negotiated();
                    }
                }
                // Gathering runs at most once per connection; the native engine gathers again on
                // an ICE restart, which cannot happen here since the ufrag and password stay fixed
                // for the connection's lifetime.
                gather = !gatheringStarted;
                gatheringStarted = true;
            } else {
                remoteDescription = sdp;
                remoteSections = sections;
                applyRemote(sdp.type == SessionDescription.Type.OFFER);
            }
            post(sdpObserver::onSetSuccess);
        }
        if (gather) {
            post(this::gatherCandidates);
        }
        maybeConnect();
    }

    /** Moves the signaling state for the description, or gives the error. */
    private String transition(SessionDescription sdp, boolean local) {
        if (sdp == null || sdp.description == null || !sdp.description.startsWith("v=")) {
            return "Failed to parse SessionDescription.";
        }
        SignalingState mine = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        SignalingState theirs = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
        // Only OFFER and ANSWER types move the state here; a provisional answer or a rollback,
        // which the native engine accepts, ends in the wrong-state error.
        if (sdp.type == SessionDescription.Type.OFFER && (signalingState == SignalingState.STABLE || signalingState == mine)) {
            setSignalingState(mine);
        } else if (sdp.type == SessionDescription.Type.ANSWER && signalingState == theirs) {
            setSignalingState(SignalingState.STABLE);
        } else {
            return "Failed to set " + (local ? "local " : "remote ") + sdp.type.canonicalForm()
                    + " sdp: Called in wrong state: " + signalingState.name().toLowerCase(Locale.US).replace('_', '-');
        }
        return null;
    }

    private void applyRemote(boolean offer) {
        mLines = new ArrayList<>();
        Map<RtpReceiver, MediaStream[]> addedTracks = new LinkedHashMap<>();
        Set<MediaStream> addedStreams = new LinkedHashSet<>();
        for (int index = 0; index < remoteSections.size(); index++) {
            Section s = remoteSections.get(index);
            for (String candidate : s.candidates) {
                addRemoteCandidate(new IceCandidate(s.mid, index, candidate));
            }
            MediaStreamTrack.MediaType type = s.kind.equals("audio") ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
                    : s.kind.equals("video") ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : null;
            RtpTransceiver t = transceiverByMid(s.mid);
            if (type == null || (t == null && !offer)) {
                continue;
            }
            if (t == null) {
                t = transceivers.stream().filter(x -> x.mid == null && x.getMediaType() == type).findFirst().orElse(null);
                if (t == null) {
                    transceivers.add(t = new RtpTransceiver(type));
                }
                t.mid = s.mid;
            }
            mLines.add(t);
            RtpReceiver receiver = t.getReceiver();
            String trackId = s.msids.isEmpty() ? null : s.msids.get(0).substring(s.msids.get(0).indexOf(' ') + 1);
            if (trackId == null || !s.dir.matches("sendrecv|sendonly") || (receiver.track != null && receiver.track.id().equals(trackId))) {
                continue;
            }
            MediaStreamTrack track = receiver.track = type == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
                    ? new AudioTrack(trackId) : new VideoTrack(trackId);
            List<MediaStream> streams = new ArrayList<>();
            for (String msid : s.msids) {
                String streamId = msid.split(" ")[0];
                if (!streamId.equals("-")) {
                    MediaStream stream = remoteStreams.computeIfAbsent(streamId, MediaStream::new);
                    if (stream.audioTracks.isEmpty() && stream.videoTracks.isEmpty()) {
                        addedStreams.add(stream);
                    }
                    if (track instanceof AudioTrack) {
                        stream.addTrack((AudioTrack) track);
                    } else {
                        stream.addTrack((VideoTrack) track);
                    }
                    streams.add(stream);
                }
            }
            addedTracks.put(receiver, streams.toArray(new MediaStream[0]));
        }
        post(() -> {
            addedTracks.forEach(observer::onAddTrack);
            addedStreams.forEach(observer::onAddStream);
        });
    }

    public synchronized SessionDescription getLocalDescription() {
        return localDescription;
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /** False until a remote description is set, or when the text is not a candidate. */
    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (this) {
            if (disposed || remoteDescription == null || candidate == null || candidate.sdp == null
                    || !candidate.sdp.contains("candidate:")) {
                return false;
            }
            addRemoteCandidate(candidate);
        }
        maybeConnect();
        return true;
    }

    public synchronized boolean removeIceCandidates(IceCandidate[] candidates) {
        remoteCandidates.removeAll(List.of(candidates));
        return true;
    }

    private void addRemoteCandidate(IceCandidate candidate) {
        if (!remoteCandidates.contains(candidate)) {
            remoteCandidates.add(candidate);
        }
    }

    /** On the signaling thread: one host candidate per up, non-loopback IPv4 address (mid of the first m-line). */
    private void gatherCandidates() {
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        int index = 0;
        for (String ip : hostAddresses()) {
            IceCandidate candidate;
            synchronized (this) {
                if (disposed) {
                    return;
                }
                int priority = (126 << 24) | ((32542 - index) << 8) | 255;
                candidate = new IceCandidate(mLines.isEmpty() ? "0" : mLines.get(0).mid, 0, "candidate:"
                        + Math.abs((ip + "udp").hashCode()) + " 1 udp " + priority + " " + ip + " " + (49152 + RANDOM.nextInt(16384))
                        + " typ host generation 0 ufrag " + iceUfrag + " network-id " + ++index);
                localCandidates.add(candidate);
            }
            observer.onIceCandidate(candidate);
        }
        if (!disposed && config.continualGatheringPolicy != ContinualGatheringPolicy.GATHER_CONTINUALLY) {
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        }
        synchronized (this) {
            gathered = true;
        }
        maybeConnect();
    }

    /**
     * Only IPv4 host addresses are used and the configured ICE servers are never contacted, so no
     * IPv6, server-reflexive or relay candidates appear, as they can with the native engine.
     */
    private static List<String> hostAddresses() {
        List<String> addresses = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (ni.isUp() && !ni.isLoopback() && address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        addresses.add(address.getHostAddress());
                    }
                }
            }
        } catch (SocketException ignored) {
        }
        return addresses;
    }

    /** Once both descriptions are set, local gathering is done and a remote candidate is known: CONNECTED, once. */
    private synchronized void maybeConnect() {
        // No connectivity check runs: a stored remote candidate is enough, even one for an
        // unreachable address, where the native engine would stay checking or fail.
        if (connected || disposed || !gathered || remoteDescription == null || remoteCandidates.isEmpty()) {
            return;
        }
        connected = true;
        iceConnectionState = IceConnectionState.CONNECTED;
        connectionState = PeerConnectionState.CONNECTED;
        IceCandidate local = localCandidates.isEmpty() ? null : localCandidates.get(0), remote = remoteCandidates.get(0);
        post(() -> {
            observer.onIceConnectionChange(IceConnectionState.CHECKING);
            observer.onStandardizedIceConnectionChange(IceConnectionState.CHECKING);
            observer.onConnectionChange(PeerConnectionState.CONNECTING);
            observer.onIceConnectionReceivingChange(true);
            if (local != null) {
                observer.onSelectedCandidatePairChanged(new CandidatePairChangeEvent(local, remote, 0, "", -1));
            }
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            observer.onStandardizedIceConnectionChange(IceConnectionState.CONNECTED);
            observer.onConnectionChange(PeerConnectionState.CONNECTED);
        });
        dataChannels.forEach(channel -> channel.changeState(DataChannel.State.OPEN, 2 * nextDataChannelId++));
    }

    public synchronized SignalingState signalingState() {
        return signalingState;
    }

    public synchronized IceConnectionState iceConnectionState() {
        return iceConnectionState;
    }

    public synchronized PeerConnectionState connectionState() {
        return connectionState;
    }

    /** One report per sent or received track (only that track's when one is given), on the signaling thread. */
    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        List<StatsReport> reports = new ArrayList<>();
        double timestamp = System.currentTimeMillis();
        synchronized (this) {
            for (RtpTransceiver t : transceivers) {
                for (MediaStreamTrack each : new MediaStreamTrack[] {t.getSender().track, t.getReceiver().track}) {
                    if (each != null && (track == null || track == each)) {
                        // Each report carries just these three values; native legacy stats reports
                        // hold many more, such as byte and packet counts.
                        reports.add(new StatsReport(each.id(), each.kind(), timestamp, new StatsReport.Value[] {
                                new StatsReport.Value("googTrackId", each.id()),
                                new StatsReport.Value("direction", each == t.getSender().track ? "send" : "recv"),
                                new StatsReport.Value("enabled", String.valueOf(each.enabled()))}));
                    }
                }
            }
        }
        post(() -> statsObserver.onComplete(reports.toArray(new StatsReport[0])));
        return true;
    }

    /** Takes the descriptor; the stand-in has no RTP events to write to it. */
    public boolean startRtcEventLog(int file_descriptor, int max_size_bytes) {
        return !disposed;
    }

    public void stopRtcEventLog() {
    }

    /** States CLOSED, remote tracks ENDED, data channels closed; no callbacks after this. */
    public synchronized void dispose() {
        // Only flags and states change here; the native dispose also closes the connection and
        // disposes its local streams, senders, receivers and transceivers before freeing the
        // native object.
        disposed = true;
        signalingState = SignalingState.CLOSED;
        iceConnectionState = IceConnectionState.CLOSED;
        connectionState = PeerConnectionState.CLOSED;
        transceivers.stream().filter(t -> t.getReceiver().track != null).forEach(t -> t.getReceiver().track.dispose());
        dataChannels.forEach(DataChannel::dispose);
    }

    /** Posts to the signaling thread; dropped once disposed. */
    void post(Runnable task) {
        factory.post(() -> {
            if (!disposed) {
                task.run();
            }
        });
    }

    private void setSignalingState(SignalingState state) {
        if (signalingState != state) {
            signalingState = state;
            post(() -> observer.onSignalingChange(state));
        }
    }

    private static Boolean flag(MediaConstraints constraints, String key) {
        String value = constraints == null ? null : constraints.find(key);
        return value == null ? null : Boolean.valueOf(value);
    }

    private RtpTransceiver transceiverByMid(String mid) {
        return transceivers.stream().filter(t -> mid != null && mid.equals(t.mid)).findFirst().orElse(null);
    }

    private String nextMid() {
        int mid = 0;
        while (transceiverByMid(String.valueOf(mid)) != null) {
            mid++;
        }
        return String.valueOf(mid);
    }

    /** One m-section; the first carries the local candidates gathered so far. */
    private void appendSection(StringBuilder sb, List<String> mids, RtpTransceiver t, boolean send, boolean receive,
                               String payloads, List<String> codecLines) {
        // No a=fingerprint or a=setup line is written, though native descriptions carry them for
        // DTLS, so the native engine would not accept this text as it is.
        sb.append("m=").append(t.kind()).append(" 9 UDP/TLS/RTP/SAVPF ").append(payloads).append("\r\nc=IN IP4 0.0.0.0\r\n");
        if (mids.isEmpty()) {
            localCandidates.forEach(c -> sb.append("a=").append(c.sdp).append("\r\n"));
        }
        sb.append("a=ice-ufrag:").append(iceUfrag).append("\r\na=ice-pwd:").append(icePwd).append("\r\na=mid:").append(t.mid)
                .append("\r\na=").append(send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive")).append("\r\n");
        if (send) {
            for (String streamId : t.getSender().streamIds.isEmpty() ? List.of("-") : t.getSender().streamIds) {
                sb.append("a=msid:").append(streamId).append(' ').append(t.getSender().track.id()).append("\r\n");
            }
        }
        sb.append("a=rtcp-mux\r\n");
        codecLines.forEach(line -> sb.append(line).append("\r\n"));
        mids.add(t.mid);
    }

    /**
     * Parsing is lenient: unknown or malformed lines are skipped and the section index is used
     * when a=mid is absent, whereas the native parser rejects malformed SDP with a set failure.
     */
    private static List<Section> parse(String sdp) {
        List<Section> sections = new ArrayList<>();
        Section s = null;
        for (String line : sdp.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("m=")) {
                String[] parts = line.substring(2).split(" ", 4);
                sections.add(s = new Section());
                s.kind = parts[0];
                s.mid = String.valueOf(sections.size() - 1);
                s.payloads = parts.length > 3 ? parts[3] : "";
            } else if (s == null) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                s.mid = line.substring(6);
            } else if (line.startsWith("a=msid:")) {
                s.msids.add(line.substring(7));
            } else if (line.startsWith("a=candidate:")) {
                s.candidates.add(line.substring(2));
            } else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                s.dir = line.substring(2);
            } else if (line.matches("a=(rtpmap|fmtp|rtcp-fb):.*")) {
                s.codecLines.add(line);
            }
        }
        return sections;
    }

    private static String randomString(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(RANDOM.nextInt(64)));
        }
        return sb.toString();
    }
}
