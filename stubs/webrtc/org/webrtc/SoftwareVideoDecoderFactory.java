// Stand-in for the native WebRTC engine, to run the SDK on the JVM: a plain object. The real class
// has only the no-argument constructor; the SDK calls (boolean).
package org.webrtc;

public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {
    public SoftwareVideoDecoderFactory() {
    }

    public SoftwareVideoDecoderFactory(boolean enableH264HighProfile) {
    }
}
