// Stand-in for the native WebRTC engine, to run the SDK on the JVM: a media source.
package org.webrtc;

public class MediaSource {
    public enum State { INITIALIZING, LIVE, ENDED, MUTED }

    volatile State state;

    MediaSource(State state) {
        this.state = state;
    }

    public State state() {
        return state;
    }

    public void dispose() {
        state = State.ENDED;
    }
}
