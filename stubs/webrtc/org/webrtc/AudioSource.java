// Stand-in for the native WebRTC engine, to run the SDK on the JVM.
package org.webrtc;

/** Live at once: there is no microphone to open. */
public class AudioSource extends MediaSource {
    AudioSource() {
        super(State.LIVE);
    }
}
