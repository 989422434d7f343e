// Stand-in for the native WebRTC engine, to run the SDK on the JVM: the device has two Camera1
// cameras, a back one and a front one.
package org.webrtc;

import java.util.Arrays;

public class Camera1Enumerator implements CameraEnumerator {
    private static final String[] NAMES = {
            "Camera 0, Facing back, Orientation 90", "Camera 1, Facing front, Orientation 270"};
    private final boolean captureToTexture;

    public Camera1Enumerator() {
        this(true);
    }

    public Camera1Enumerator(boolean captureToTexture) {
        this.captureToTexture = captureToTexture;
    }

    @Override
    public String[] getDeviceNames() {
        return NAMES.clone();
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return Arrays.asList(NAMES).contains(deviceName) && deviceName.contains("Facing front");
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return Arrays.asList(NAMES).contains(deviceName) && deviceName.contains("Facing back");
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Camera1Capturer(deviceName, eventsHandler, captureToTexture);
    }
}
