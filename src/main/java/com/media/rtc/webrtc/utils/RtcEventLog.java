/*
 * Wraps the RTC event log of one PeerConnection. start opens the output file, hands its raw
 * descriptor with a size cap to the connection, and marks the log started only if the connection
 * accepts it. stop ends the log only when it was started. The started flag turns a repeated start
 * or stop into a no-op.
 */
package com.media.rtc.webrtc.utils;

import android.os.ParcelFileDescriptor;

import com.web.socket.utils.LoggerUtils;

import java.io.File;
import java.io.IOException;

import org.webrtc.PeerConnection;

/**
 * Writes the RTC event log of one peer connection to a file.
 */
public class RtcEventLog {
    private static final String TAG = "RtcEventLog";
    /**
     * Passed to startRtcEventLog as the largest size, in bytes, that the log file may reach.
     */
    private static final int OUTPUT_FILE_MAX_BYTES = 10_000_000;

    private final PeerConnection peerConnection;
    private boolean started;

    public RtcEventLog(PeerConnection peerConnection) {
        this.peerConnection = peerConnection;
    }

    public void start(final File outputFile) {
        if (started) {
            LoggerUtils.e(TAG, "RtcEventLog has already started.");
            return;
        }
        final ParcelFileDescriptor fileDescriptor;
        try {
            // MODE_TRUNCATE clears an earlier log in the same file; if opening fails, nothing is
            // started and a later start may try again.
            fileDescriptor = ParcelFileDescriptor.open(outputFile,
                    ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
                            | ParcelFileDescriptor.MODE_TRUNCATE);
        } catch (IOException e) {
            LoggerUtils.e(TAG, "Failed to create a new file", e);
            return;
        }
        // detachFd hands the descriptor to WebRTC, which closes it when the log stops.
        if (!peerConnection.startRtcEventLog(fileDescriptor.detachFd(), OUTPUT_FILE_MAX_BYTES)) {
            LoggerUtils.e(TAG, "Failed to start RTC event log.");
            return;
        }
        // Set only after the connection accepts the descriptor, so stop never calls
        // stopRtcEventLog for a log that was refused.
        started = true;
        LoggerUtils.d(TAG, "RtcEventLog started.");
    }

    public void stop() {
        if (!started) {
            return;
        }
        peerConnection.stopRtcEventLog();
        started = false;
        LoggerUtils.d(TAG, "RtcEventLog stopped.");
    }
}
