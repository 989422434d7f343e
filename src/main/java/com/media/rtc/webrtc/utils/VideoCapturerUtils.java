/*
 * Chooses a camera and wraps it for capture. It uses Camera2 enumeration when the device supports
 * it and Camera1 otherwise, prefers the first front-facing camera, and falls back to the first
 * camera listed. The new capturer is stored in the HandleCMCapturer singleton, and that singleton,
 * not the raw capturer, is returned, so each successful call hands the singleton a new capturer.
 */
package com.media.rtc.webrtc.utils;

import android.content.Context;

import com.media.rtc.webrtc.capturer.HandleCMCapturer;
import com.web.socket.utils.LoggerUtils;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.VideoCapturer;

public class VideoCapturerUtils {
    private static final String TAG = "VideoCapturerUtils";

    /**
     * Creates a capturer for the first front camera, else the first camera, hands it to the
     * shared HandleCMCapturer and returns that. Null when there is no camera.
     */
    public static VideoCapturer createVideoCapturer(Context context) {
        CameraEnumerator enumerator = Camera2Enumerator.isSupported(context)
                ? new Camera2Enumerator(context) : new Camera1Enumerator(true);
        String[] deviceNames = enumerator.getDeviceNames();
        String deviceName = null;
        for (String name : deviceNames) {
            if (enumerator.isFrontFacing(name)) {
                deviceName = name;
                break;
            }
        }
        if (deviceName == null && deviceNames.length > 0) {
            deviceName = deviceNames[0];
        }
        // No camera event handler is passed; a null from createCapturer is treated the same as
        // having no camera at all.
        CameraVideoCapturer capturer = deviceName == null ? null : enumerator.createCapturer(deviceName, null);
        if (capturer == null) {
            LoggerUtils.e(TAG, "Failed to open camera");
            return null;
        }
        LoggerUtils.d(TAG, "Camera capturer created: " + deviceName);
        HandleCMCapturer.instance().setCapturer(capturer);
        return HandleCMCapturer.instance();
    }
}
