// Stand-in for the native WebRTC engine, to run the SDK on the JVM: an EGL holder without GL; it
// can be created and released.
package org.webrtc;

public interface EglBase {
    interface Context {
    }

    static EglBase create() {
        return new EglBase() {
            private final Context context = new Context() {
            };
            private boolean released;

            @Override
            public Context getEglBaseContext() {
                if (released) {
                    throw new RuntimeException("This object has been released");
                }
                return context;
            }

            @Override
            public void release() {
                released = true;
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
