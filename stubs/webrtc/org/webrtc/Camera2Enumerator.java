// Stand-in for the native WebRTC engine, to run the SDK on the JVM: Camera2 ids "0" (back) and "1"
// (front); isSupported answers false, as on a device without Camera2 support.
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator implements CameraEnumerator {
    final Context context;

    public Camera2Enumerator(Context context) {
        this.context = context;
    }

    public static boolean isSupported(Context context) {
        return false;
    }

    @Override
    public String[] getDeviceNames() {
        return new String[] {"0", "1"};
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return "1".equals(deviceName);
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return "0".equals(deviceName);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Camera2Capturer(context, deviceName, eventsHandler);
    }
}
