// Stand-in for the native WebRTC engine, to run the SDK on the JVM. There is no camera here, so no
// frame is ever made; the type exists for CapturerObserver.
package org.webrtc;

public class VideoFrame {
    private VideoFrame() {
    }
}
