/*
 * Rewrites the local SDP of a video call so that the codec chosen in WebrtcConfig is listed first
 * on the m=video line, leaving every other line as it was. getLocalSessionDescription maps the
 * configured name to its SDP codec name and passes the text to preferCodec. preferCodec collects
 * that codec's payload types from the a=rtpmap lines and moves them to the front of the payload
 * list on the first m=video line. Each case it cannot handle returns the text unchanged with a
 * warning: no m=video line, no matching rtpmap, or no payload types.
 */
package com.media.rtc.webrtc.utils;

import com.media.rtc.webrtc.setting.WebrtcConfig;
import com.web.socket.utils.LoggerUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.SessionDescription;

public class SDPUtils {
    private static final String TAG = "SDPUtils";
    private static final String LINE_SEPARATOR = "\r\n";

    /**
     * Returns a copy of the description whose m=video line lists the configured video codec
     * first. Voice calls, and SDP without that codec or an m=video line, are copied unchanged.
     */
    public static SessionDescription getLocalSessionDescription(SessionDescription sdp, boolean videoCall) {
        String description = sdp.description;
        if (videoCall) {
            description = preferCodec(description, getSdpVideoCodecName(WebrtcConfig.instance().video.videoCodec));
        }
        return new SessionDescription(sdp.type, description);
    }

    /**
     * Both H264 profiles appear in SDP under the single name H264; any other name, such as VP8, is
     * used as given.
     */
    private static String getSdpVideoCodecName(String videoCodec) {
        if ("H264 High".equals(videoCodec) || "H264 Baseline".equals(videoCodec)) {
            return "H264";
        }
        return videoCodec;
    }

    private static String preferCodec(String sdp, String codec) {
        // The -1 limit keeps a trailing empty piece, so joining restores the text exactly.
        final String[] lines = sdp.split(LINE_SEPARATOR, -1);
        // Only the first m=video line is reordered; the loop stops there.
        int mLineIndex = -1;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("m=video ")) {
                mLineIndex = i;
                break;
            }
        }
        if (mLineIndex == -1) {
            LoggerUtils.w(TAG, "No m=video line, so can't prefer " + codec);
            return sdp;
        }
        // Matches a whole line such as "a=rtpmap:96 VP8/90000", ignoring case, and captures the
        // payload type; the clock rate must be exactly 90000. All lines are scanned, not only the
        // video section.
        final Pattern codecPattern = Pattern.compile(
                "a=rtpmap:(\\d+) " + Pattern.quote(codec) + "/90000", Pattern.CASE_INSENSITIVE);
        final List<String> codecPayloadTypes = new ArrayList<>();
        for (String line : lines) {
            Matcher matcher = codecPattern.matcher(line);
            if (matcher.matches()) {
                codecPayloadTypes.add(matcher.group(1));
            }
        }
        if (codecPayloadTypes.isEmpty()) {
            LoggerUtils.w(TAG, "No payload types with name " + codec);
            return sdp;
        }
        // m=video <port> <proto> <payload types...>
        final List<String> parts = Arrays.asList(lines[mLineIndex].split(" "));
        // A line with nothing after the port and protocol has no payload types to reorder, so it
        // is left alone.
        if (parts.size() <= 3) {
            return sdp;
        }
        final List<String> payloadTypes = new ArrayList<>(parts.subList(3, parts.size()));
        final List<String> ordered = new ArrayList<>();
        // The codec's types keep the order of their rtpmap lines, and any type missing from the
        // m-line is skipped because remove returns false. Example: "m=video 9 UDP/TLS/RTP/SAVPF 96
        // 97 98" with H264 on 97 and 98 gives ordered [97, 98], then the remaining [96], so the
        // line becomes "m=video 9 UDP/TLS/RTP/SAVPF 97 98 96".
        for (String payloadType : codecPayloadTypes) {
            if (payloadTypes.remove(payloadType)) {
                ordered.add(payloadType);
            }
        }
        ordered.addAll(payloadTypes);
        lines[mLineIndex] = String.join(" ", parts.subList(0, 3)) + " " + String.join(" ", ordered);
        return String.join(LINE_SEPARATOR, lines);
    }
}
