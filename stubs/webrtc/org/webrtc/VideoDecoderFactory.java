// Stand-in for the native WebRTC engine, to run the SDK on the JVM.
package org.webrtc;

public interface VideoDecoderFactory {
}
