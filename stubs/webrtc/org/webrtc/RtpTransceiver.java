// Stand-in for the native WebRTC engine, to run the SDK on the JVM.
package org.webrtc;

/**
 * Holds one fixed sender and receiver; mid stays null until package code assigns it.
 */
public class RtpTransceiver {
    private final MediaStreamTrack.MediaType mediaType;
    private final RtpSender sender = new RtpSender();
    private final RtpReceiver receiver = new RtpReceiver();
    volatile String mid;

    RtpTransceiver(MediaStreamTrack.MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public MediaStreamTrack.MediaType getMediaType() {
        return mediaType;
    }

    public String getMid() {
        return mid;
    }

    public RtpSender getSender() {
        return sender;
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }

    String kind() {
        return mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
                ? MediaStreamTrack.VIDEO_TRACK_KIND : MediaStreamTrack.AUDIO_TRACK_KIND;
    }
}
