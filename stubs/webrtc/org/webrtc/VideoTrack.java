// Stand-in for the native WebRTC engine, to run the SDK on the JVM.
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    VideoTrack(String id) {
        super(id, VIDEO_TRACK_KIND);
    }
}
