/*
 * Keeps a map of Peer objects built from the process-wide factory, and looks them up and disposes
 * them by id. The factory is fetched once in the constructor, so every helper shares the
 * singleton's factory.
 */
package com.media.rtc.webrtc;

import android.content.Context;

import com.media.rtc.webrtc.peer.Peer;
import com.media.rtc.webrtc.peer.i.PeerConnectionEvents;
import com.web.socket.utils.LoggerUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;

public class PeerConnectionHelper {
    private static final String TAG = "PeerConnectionHelper";

    private final PeerConnectionFactory factory;

    private final Map<String, Peer> peers = new HashMap<>();

    public PeerConnectionHelper(Context context) {
        factory = PeerFactoryHelper.instance().factory(context);
    }

    public void createPeer(String id, PeerConnectionEvents events, List<PeerConnection.IceServer> servers) {
        if(factory == null) {
            LoggerUtils.e(TAG, "Peerconnection factory is not created");
            return;
        }
        Peer peer = new Peer(id, factory, events, servers);
        // The map is keyed by the Peer's own id field. A second Peer under the same key replaces
        // the first in the map without disposing it.
        peers.put(peer.id, peer);
    }

    public Peer peer(String id) {
        return peers.get(id);
    }

    public void destroy(String id) {
        Peer peer = peer(id);
        if(peer != null) {
            peer.dispose();
        }
        // Removal runs even when no peer was found, so an unknown id has no effect.
        peers.remove(id);
    }

    public void destroy() {
        for (Peer item : peers.values()) {
            item.dispose();
        }
        peers.clear();
    }
}
