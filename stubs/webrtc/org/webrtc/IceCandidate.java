// Stand-in for the native WebRTC engine, to run the SDK on the JVM: an ICE candidate.
package org.webrtc;

import java.util.Objects;

public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }

    /**
     * Gives only sdpMid:sdpMLineIndex:sdp, unlike WebRTC's, which also appends serverUrl and
     * adapter type.
     */
    @Override
    public String toString() {
        return sdpMid + ":" + sdpMLineIndex + ":" + sdp;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IceCandidate)) {
            return false;
        }
        IceCandidate that = (IceCandidate) o;
        return Objects.equals(sdpMid, that.sdpMid) && sdpMLineIndex == that.sdpMLineIndex
                && Objects.equals(sdp, that.sdp);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sdpMid, sdpMLineIndex, sdp);
    }
}
