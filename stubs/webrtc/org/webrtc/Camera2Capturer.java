// Stand-in for the native WebRTC engine, to run the SDK on the JVM.
package org.webrtc;

import android.content.Context;

public class Camera2Capturer extends CameraCapturer {
    public Camera2Capturer(Context context, String cameraName, CameraEventsHandler eventsHandler) {
        super(cameraName, eventsHandler, new Camera2Enumerator(context));
    }
}
