// Stand-in for the native WebRTC engine, to run the SDK on the JVM: the receiving half of a
// transceiver; its track is set when a remote description sends media to it.
package org.webrtc;

import java.util.UUID;

public class RtpReceiver {
    private final String id = UUID.randomUUID().toString();
    volatile MediaStreamTrack track;

    public MediaStreamTrack track() {
        return track;
    }

    public String id() {
        return id;
    }
}
