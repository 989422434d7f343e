/*
 * Keeps one WebRTC peer per client id for a single call type and relays its signalling to a
 * MediaCallback. producer creates a peer with local tracks and makes an offer, while consume
 * creates or reuses a peer, applies a remote offer and makes an answer. Local descriptions, ICE
 * candidates and video streams come back through the PeerConnectionEvents methods and are
 * forwarded to the callback. For the UDP call type the first offer per peer is held back and ICE
 * candidates are not forwarded, with SDP_ICE_CANDIDATE recording which peers are in that state.
 */
package com.media.rtc.media;

import android.content.Context;

import com.media.rtc.media.p2p.constant.P2PCallConstant;
import com.media.rtc.media.udp.constant.UDPCallConstant;
import com.media.rtc.webrtc.PeerConnectionHelper;
import com.media.rtc.webrtc.PeerFactoryHelper;
import com.media.rtc.webrtc.peer.Peer;
import com.media.rtc.webrtc.peer.i.PeerConnectionEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

public class HandleMedia implements PeerConnectionEvents {
    private final String TAG = HandleMedia.class.getSimpleName();
    private final PeerConnectionHelper peerConnectionHelper;
    private final MediaCallback mediaCallback;
    /**
     * Decides the ICE servers, which peers add local tracks in consume, and whether the UDP offer
     * handling applies.
     */
    private final String callType;
    /**
     * Per peer id. An entry exists once the first UDP offer for that peer has been held back,
     * until the peer is released.
     */
    private Map<String, Boolean> SDP_ICE_CANDIDATE;

    public HandleMedia(Context context, MediaCallback mediaCallback, String callType) {
        this.mediaCallback = mediaCallback;
        this.peerConnectionHelper = new PeerConnectionHelper(context);
        this.callType = callType;
        this.SDP_ICE_CANDIDATE = new HashMap<>();
    }

    private List<PeerConnection.IceServer> initIceServer() {
        // Only the P2P call type gets STUN servers; every other call type creates peers with an
        // empty ICE server list.
        if (!P2PCallConstant.MEAAGE_TYPE.equals(callType)) {
            return new ArrayList<>();
        }
        PeerConnection.IceServer iceServer = PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer();
        PeerConnection.IceServer iceServer1 = PeerConnection.IceServer.builder("stun:23.21.150.121").createIceServer();

        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        iceServers.add(iceServer);
        iceServers.add(iceServer1);
        return iceServers;
    }

    // Producer
    public void producer(String clientId, boolean isTracks) throws Exception {
        // An existing peer skips setup and only creates a new offer, so calling producer again for
        // the same client does not add tracks twice.
        Peer peer = this.peerConnectionHelper.peer(clientId);
        if (peer == null) {
            this.peerConnectionHelper.createPeer(clientId, this, initIceServer());

            peer = this.peerConnectionHelper.peer(clientId);
            // Local tracks are added before the first offer so they are part of it; isTracks is
            // passed straight to the factory helper.
            PeerFactoryHelper.instance().addLocalTrack(peer.peerConnection, peer.id, isTracks);

            this.mediaCallback.onLocalCallback(peer, PeerFactoryHelper.instance());
        }

        peer.createOffer();
    }

    // Consume
    public void consume(String clientId, String description) {
        Peer peer = this.peerConnectionHelper.peer(clientId);
        if (peer == null) {
            this.peerConnectionHelper.createPeer(clientId, this, initIceServer());
            peer = this.peerConnectionHelper.peer(clientId);
            // Only P2P and UDP calls add local media when answering, with UDP passing false as the
            // tracks flag and P2P passing true; other call types answer with no local tracks added
            // here.
            if (P2PCallConstant.MEAAGE_TYPE.equals(this.callType) || UDPCallConstant.MEAAGE_TYPE.equals(this.callType)) {
                PeerFactoryHelper.instance().addLocalTrack(peer.peerConnection, peer.id, !UDPCallConstant.MEAAGE_TYPE.equals(this.callType));
                this.mediaCallback.onLocalCallback(peer, PeerFactoryHelper.instance());
            }
        }

        // The description string is always treated as an offer; the answer it yields reaches
        // onAnswer through onLocalDescription.
        peer.setRemoteDescription(new SessionDescription(SessionDescription.Type.fromCanonicalForm("offer"), description));
        peer.createAnswer();
    }

    public void setRemoteDescription(String clientId, SessionDescription sessionDescription) {
        Peer peer = this.peerConnectionHelper.peer(clientId);
        // Signalling for a client with no peer is dropped silently.
        if (peer == null) {
            return;
        }

        peer.setRemoteDescription(sessionDescription);
    }

    public void addIceCandidate(String clientId, IceCandidate iceCandidate) {
        Peer peer = this.peerConnectionHelper.peer(clientId);
        if (peer == null) {
            return;
        }

        peer.addRemoteIceCandidate(iceCandidate);
    }

    @Override
    public void onLocalDescription(Peer peer, SessionDescription sessionDescription) {
        // For UDP offers, the first one for a peer only records an entry and is not sent; once the
        // entry exists, later offers pass through. Answers are never held.
        if (UDPCallConstant.MEAAGE_TYPE.equals(this.callType) && sessionDescription.type.equals(SessionDescription.Type.OFFER)) {
            Boolean sdpAndIceCandidate = this.SDP_ICE_CANDIDATE.get(peer.id);
            if (sdpAndIceCandidate == null) {
                this.SDP_ICE_CANDIDATE.put(peer.id, true);
                return;
            }
        }
        if (sessionDescription.type == SessionDescription.Type.OFFER) {
            this.mediaCallback.onOffer(peer, sessionDescription.description);
        } else if (sessionDescription.type == SessionDescription.Type.ANSWER) {
            this.mediaCallback.onAnswer(peer, sessionDescription.description);
        }
    }

    @Override
    public void onIceCandidate(Peer peer, IceCandidate iceCandidate) {
        if (UDPCallConstant.MEAAGE_TYPE.equals(this.callType)) {
            Boolean sdpAndIceCandidate = this.SDP_ICE_CANDIDATE.get(peer.id);
            // In UDP mode, each candidate that arrives after the first offer was held triggers a
            // fresh offer, which onLocalDescription now sends. For example, offer 1 is held,
            // candidate A leads to offer 2 being sent, and candidate B leads to offer 3 being
            // sent. The candidates themselves are never forwarded in UDP mode.
            if (sdpAndIceCandidate != null && sdpAndIceCandidate) {
                peer.createOffer();
            }
            return;
        }
        this.mediaCallback.onIceCandidate(peer, iceCandidate);
    }

    @Override
    public void onIceCandidatesRemoved(Peer peer, IceCandidate[] iceCandidates) {

    }

    @Override
    public void onIceConnected(Peer peer) {

    }

    @Override
    public void onIceDisconnected(Peer peer) {

    }

    @Override
    public void onConnected(Peer peer) {

    }

    @Override
    public void onDisconnected(Peer peer) {

    }

    @Override
    public void onPeerConnectionClosed(Peer peer) {

    }

    @Override
    public void onPeerConnectionStatsReady(Peer peer, StatsReport[] statsReports) {

    }

    @Override
    public void onPeerConnectionError(Peer peer, String errorDescription) {

    }

    @Override
    public void onMediaStreamCallback(MediaStream mediaStream, Peer peer) {
        // Only streams with video reach the callback. Audio-only streams are never reported, and
        // one whose id is "probator" has its first audio track disabled.
        if (mediaStream.videoTracks.size() > 0) {
            this.mediaCallback.onRemoteCallback(peer, mediaStream);
        } else if (mediaStream.audioTracks.size() > 0) {
            if ("probator".equals(mediaStream.getId())) {
                mediaStream.audioTracks.get(0).setEnabled(false);
            }
        }
    }

    public void release(String clientId) {
        this.peerConnectionHelper.destroy(clientId);
        // Dropping the entry means a new peer under the same id will again have its first UDP
        // offer held.
        this.SDP_ICE_CANDIDATE.remove(clientId);
    }

    public void release() {
        this.peerConnectionHelper.destroy();
        this.SDP_ICE_CANDIDATE.clear();
    }
}
