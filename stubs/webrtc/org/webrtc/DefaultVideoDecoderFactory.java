// Stand-in for the native WebRTC engine, to run the SDK on the JVM: a plain object. The real class
// has only the (EglBase.Context) constructor; the SDK calls (EglBase.Context, boolean).
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }

    public DefaultVideoDecoderFactory(EglBase.Context eglContext, boolean enableH264HighProfile) {
    }
}
