// Stand-in for the legacy WebRTC voice engine settings (gone from the current package), to run the
// SDK on the JVM: keeps the two flags it is given.
package org.webrtc.voiceengine;

public final class WebRtcAudioUtils {
    private static volatile boolean useWebRtcBasedAcousticEchoCanceler;
    private static volatile boolean useWebRtcBasedNoiseSuppressor;

    private WebRtcAudioUtils() {
    }

    public static void setWebRtcBasedAcousticEchoCanceler(boolean enable) {
        useWebRtcBasedAcousticEchoCanceler = enable;
    }

    public static void setWebRtcBasedNoiseSuppressor(boolean enable) {
        useWebRtcBasedNoiseSuppressor = enable;
    }

    public static boolean useWebRtcBasedAcousticEchoCanceler() {
        return useWebRtcBasedAcousticEchoCanceler;
    }

    public static boolean useWebRtcBasedNoiseSuppressor() {
        return useWebRtcBasedNoiseSuppressor;
    }
}
