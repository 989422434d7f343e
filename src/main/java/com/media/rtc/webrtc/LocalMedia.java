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
     * Releases the local capture chain in order: capture is stopped before the capturer is
     * disposed, and the helper it was initialized with goes last.
     */
    public void destroy() {
        LoggerUtils.d(TAG, "Closing audio source.");
        AudioSource audioSource;
        if((audioSource = this.audioSource) != null) {
            audioSource.dispose();
            this.audioSource = null;
        }
        LoggerUtils.d(TAG, "Stopping capture.");
        VideoCapturer videoCapturer;
        if((videoCapturer = this.videoCapturer) != null) {
            try {
                // An interrupt here is rethrown unchecked, so the later release steps are skipped.
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            this.videoCapturer.dispose();
            this.videoCapturer = null;
        }
        LoggerUtils.d(TAG, "Closing video source.");
        VideoSource videoSource;
        if((videoSource = this.videoSource) != null) {
            videoSource.dispose();
            this.videoSource = null;
        }

        // Each track is disposed in its own try so one failure does not stop the rest from being
        // released.
        try {
            VideoTrack track;
            if((track = this.localVideoTrack) != null) {
                track.dispose();
            }
        } catch (Exception e) {
            LoggerUtils.e(TAG, e.getMessage(), e);
        }
        try {
            AudioTrack track;
            if((track = this.localAudioTrack) != null) {
                track.dispose();
            }
        } catch (Exception e) {
            LoggerUtils.e(TAG, e.getMessage(), e);
        }
        try {
            SurfaceTextureHelper helper;
            if((helper = this.surfaceTextureHelper) != null) {
                helper.dispose();
                this.surfaceTextureHelper = null;
            }
        } catch (Exception e) {
            LoggerUtils.e(TAG, e.getMessage(), e);
        }
    }
}
