/*
 * Holds the local capture objects and tracks shared across peers, and releases them in one pass:
 * the audio source, then the capturer, then the video source, then both tracks and the texture
 * helper. Each step is skipped when its field is null.
 */
package com.media.rtc.webrtc;

import com.web.socket.utils.LoggerUtils;

import java.util.List;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class LocalMedia {
    private final String TAG = LocalMedia.class.getSimpleName();

    public VideoSource videoSource;
    public VideoCapturer videoCapturer;
    public SurfaceTextureHelper surfaceTextureHelper;
    public VideoTrack localVideoTrack;
    public AudioSource audioSource;
    public AudioTrack localAudioTrack;
    public List<String> mediaStreamLabels;

    /**
     * The sources and the capturer are set to null after release. An InterruptedException from
     * stopCapture propagates unchecked, and the remaining steps do not run. Failures while
     * disposing the tracks or the texture helper are only logged, so the later steps still run.
     */
    public void destroy() {
        LoggerUtils.d(TAG, "Closing audio source.");
        if(this.audioSource != null) {
            this.audioSource.dispose();
            this.audioSource = null;
        }
        LoggerUtils.d(TAG, "Stopping capture.");
        if(this.videoCapturer != null) {
            try {
                // Capture stops before the capturer is disposed, and both happen before the video
                // source that the capturer feeds is released.
                this.videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            this.videoCapturer.dispose();
            this.videoCapturer = null;
        }
        LoggerUtils.d(TAG, "Closing video source.");
        if(this.videoSource != null) {
            this.videoSource.dispose();
            this.videoSource = null;
        }

        try {
            if(this.localVideoTrack != null) {
                this.localVideoTrack.dispose();
            }
        } catch (Exception e) {
            LoggerUtils.e(TAG, e.getMessage(), e);
        }
        try {
            if(this.localAudioTrack != null) {
                this.localAudioTrack.dispose();
            }
        } catch (Exception e) {
            LoggerUtils.e(TAG, e.getMessage(), e);
        }
        try {
            if(this.surfaceTextureHelper != null) {
                this.surfaceTextureHelper.dispose();
                this.surfaceTextureHelper = null;
            }
        } catch (Exception e) {
            LoggerUtils.e(TAG, e.getMessage(), e);
        }
    }
}
