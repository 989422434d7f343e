/*
 * Creates and disposes the single local data channel of one PeerConnection, labelled data, with
 * ordering taken from WebrtcConfig. It attaches a DataChannelObserver that logs the channel's
 * events.
 */
package com.media.rtc.webrtc.peer.channel;

import com.media.rtc.webrtc.setting.WebrtcConfig;

import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;

/**
 * The local data channel of one peer, created only when WebrtcConfig.dataChannel.enable is on.
 */
public class WebrtcDataChannel {
    private static final String LABEL = "data";

    private DataChannel dataChannel;

    public void init(PeerConnection peerConnection) {
        // With the feature off or no connection, no channel is made and dispose does nothing.
        if (!WebrtcConfig.instance().dataChannel.enable || peerConnection == null) {
            return;
        }
        DataChannel.Init init = new DataChannel.Init();
        init.ordered = WebrtcConfig.instance().dataChannel.ordered;
        dataChannel = peerConnection.createDataChannel(LABEL, init);
        dataChannel.registerObserver(new DataChannelObserver(dataChannel));
    }

    public void dispose() {
        if (dataChannel != null) {
            dataChannel.unregisterObserver();
            dataChannel.dispose();
            // Cleared so a repeated dispose is a no-op.
            dataChannel = null;
        }
    }
}
