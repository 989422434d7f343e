/*
 * Base for call callbacks whose live instances are tracked in one static set shared by all
 * subclasses. Each constructor registers its instance, and destroy removes it, tearing down the
 * shared PeerFactoryHelper once the last instance is gone.
 */
package com.media.rtc.media;

import com.media.rtc.webrtc.PeerFactoryHelper;
import com.media.rtc.webrtc.peer.Peer;

import java.util.HashSet;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;

public abstract class MediaCallback {
    private static final HashSet<MediaCallback> baseCalls = new HashSet<>();

    public MediaCallback() {
        baseCalls.add(this);
    }

    public abstract void onLocalCallback(Peer peer, PeerFactoryHelper peerFactoryHelper);

    public abstract void onRemoteCallback(Peer peer, MediaStream mediaStream);

    public abstract void onOffer(Peer peer, String description);

    public abstract void onAnswer(Peer peer, String description);

    /**
     * Defaults to doing nothing, so subclasses that ignore candidates need not override it.
     */
    public void onIceCandidate(Peer peer, IceCandidate iceCandidate) {

    }

    public void destroy() {
        baseCalls.remove(this);
        if (baseCalls.size() == 0) {
            PeerFactoryHelper.instance().destroy();
        }
    }
}
