package com.media.rtc.webrtc.capturer;

import android.content.Context;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;

/**
 * The one camera capturer shared by every call type. Each call goes to the camera capturer it
 * holds now; with none held, calls do nothing.
 */
public class HandleCMCapturer implements CameraVideoCapturer {
    private volatile CameraVideoCapturer capturer;

    public static class Instance {
        private static final HandleCMCapturer instance = new HandleCMCapturer();

        private Instance() {}
    }

    public static HandleCMCapturer instance() {
        return Instance.instance;
    }

    /**
     * Hands it the camera capturer of a new local media (set by VideoCapturerUtils).
     */
    public void setCapturer(CameraVideoCapturer capturer) {
        this.capturer = capturer;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
        CameraVideoCapturer c = capturer;
        if (c != null) {
            c.initialize(surfaceTextureHelper, context, capturerObserver);
        }
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        CameraVideoCapturer c = capturer;
        if (c != null) {
            c.startCapture(width, height, framerate);
        }
    }

    @Override
    public void stopCapture() throws InterruptedException {
        CameraVideoCapturer c = capturer;
        if (c != null) {
            c.stopCapture();
        }
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        CameraVideoCapturer c = capturer;
        if (c != null) {
            c.changeCaptureFormat(width, height, framerate);
        }
    }

    /**
     * Disposes the held capturer and drops it, so the next call creates a new one.
     */
    @Override
    public void dispose() {
        CameraVideoCapturer c = capturer;
        capturer = null;
        if (c != null) {
            c.dispose();
        }
    }

    @Override
    public boolean isScreencast() {
        CameraVideoCapturer c = capturer;
        return c != null && c.isScreencast();
    }

    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        CameraVideoCapturer c = capturer;
        if (c != null) {
            c.switchCamera(switchEventsHandler);
        }
    }

    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName) {
        CameraVideoCapturer c = capturer;
        if (c != null) {
            c.switchCamera(switchEventsHandler, cameraName);
        }
    }
}
