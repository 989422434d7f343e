// Stand-in for the native WebRTC engine, to run the SDK on the JVM.
package org.webrtc;

public final class CandidatePairChangeEvent {
    public final IceCandidate local;
    public final IceCandidate remote;
    public final int lastDataReceivedMs;
    public final String reason;
    public final int estimatedDisconnectedTimeMs;

    CandidatePairChangeEvent(IceCandidate local, IceCandidate remote, int lastDataReceivedMs, String reason,
                             int estimatedDisconnectedTimeMs) {
        this.local = local;
        this.remote = remote;
        this.lastDataReceivedMs = lastDataReceivedMs;
        this.reason = reason;
        this.estimatedDisconnectedTimeMs = estimatedDisconnectedTimeMs;
    }
}
