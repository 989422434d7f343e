/*
 * Callbacks through which one Peer reports its SDP, ICE, connection, stats, error and
 * remote-stream events to its owner; each passes the Peer it concerns.
 */
package com.media.rtc.webrtc.peer.i;

import com.media.rtc.webrtc.peer.Peer;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

/**
 * Events of one Peer, reported to its owner.
 */
public interface PeerConnectionEvents {
    void onLocalDescription(Peer peer, SessionDescription sessionDescription);

    void onIceCandidate(Peer peer, IceCandidate iceCandidate);

    void onIceCandidatesRemoved(Peer peer, IceCandidate[] iceCandidates);

    void onIceConnected(Peer peer);

    void onIceDisconnected(Peer peer);

    void onConnected(Peer peer);

    void onDisconnected(Peer peer);

    void onPeerConnectionClosed(Peer peer);

    void onPeerConnectionStatsReady(Peer peer, StatsReport[] statsReports);

    void onPeerConnectionError(Peer peer, String errorDescription);

    /**
     * Here the Peer comes second, unlike in every other method.
     */
    void onMediaStreamCallback(MediaStream mediaStream, Peer peer);
}
