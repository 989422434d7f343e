// Stand-in for the native WebRTC engine, to run the SDK on the JVM: a helper over an EGL context
// with no texture or thread behind it; it can be created and disposed.
package org.webrtc;

public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {
    }
}
