// Stand-in for the native WebRTC engine, to run the SDK on the JVM: the sending half of a
// transceiver. Its parameters hold one encoding once a local description has been applied.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RtpSender {
    private final String id = UUID.randomUUID().toString();
    volatile MediaStreamTrack track;
    volatile List<String> streamIds = new ArrayList<>();
    private RtpParameters parameters = new RtpParameters(new ArrayList<>());

    public MediaStreamTrack track() {
        return track;
    }

    public String id() {
        return id;
    }

    public synchronized RtpParameters getParameters() {
        return parameters.copy();
    }

    /** Fails when the number of encodings differs from the sender's. */
    public synchronized boolean setParameters(RtpParameters parameters) {
        if (parameters == null || parameters.encodings.size() != this.parameters.encodings.size()) {
            return false;
        }
        this.parameters = parameters.copy();
        return true;
    }

    synchronized void negotiated() {
        if (parameters.encodings.isEmpty() && track != null) {
            parameters = new RtpParameters(new ArrayList<>(List.of(new RtpParameters.Encoding(null, true, null))));
        }
    }
}
