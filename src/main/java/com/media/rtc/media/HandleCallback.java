/*
 * Callback contract for a peer's local media setup, which hands over the factory helper, and for a
 * remote media stream arriving on a peer.
 */
package com.media.rtc.media;

import com.media.rtc.webrtc.PeerFactoryHelper;
import com.media.rtc.webrtc.peer.Peer;

import org.webrtc.MediaStream;

public interface HandleCallback {

    void onLocalCallback(Peer peer, PeerFactoryHelper peerFactoryHelper);

    void onRemoteCallback(Peer peer, MediaStream mediaStream);
}
