// Stand-in for the native WebRTC engine, to run the SDK on the JVM: a video source fed by a
// capturer through its CapturerObserver.
package org.webrtc;

public class VideoSource extends MediaSource {
    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            state = success ? State.LIVE : State.ENDED;
        }

        @Override
        public void onCapturerStopped() {
            state = State.ENDED;
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
        }
    };

    final boolean isScreencast;

    VideoSource(boolean isScreencast) {
        super(State.INITIALIZING);
        this.isScreencast = isScreencast;
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }
}
