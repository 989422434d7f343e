package com.media.rtc.webrtc.setting;

import android.util.Size;

/**
 * WebRTC settings shared by every call type. Plain defaults an app may change before a call.
 */
public class WebrtcConfig {
    public final VideoConfig video = new VideoConfig();
    public final AudioConfig audio = new AudioConfig();
    public final MiscConfig misc = new MiscConfig();
    public final DataChannelConfig dataChannel = new DataChannelConfig();

    public static class Instance {
        private static final WebrtcConfig instance = new WebrtcConfig();

        private Instance() {}
    }

    public static WebrtcConfig instance() {
        return Instance.instance;
    }

    public static class VideoConfig {
        public boolean flexFEC = false;
        /**
         * Preferred codec: "VP8", "VP9", "H264 Baseline" or "H264 High".
         */
        public String videoCodec = "VP8";
        public boolean hwCodec = true;
        public int videoWidth = 1280;
        public int videoHeight = 720;
        public int cameraFPS = 30;
        /**
         * Max video bitrate in kbps; only a value above 0 is applied.
         */
        public int maxBitrate = 0;

        public Size videoResolution() {
            return new Size(videoWidth, videoHeight);
        }
    }

    public static class AudioConfig {
        public boolean disAGCAndHPF = false;
        public boolean aecdump = false;
    }

    public static class MiscConfig {
        public boolean tracing = false;
        public boolean rtcEventLog = false;
    }

    public static class DataChannelConfig {
        public boolean enable = false;
        public boolean ordered = true;
    }
}
