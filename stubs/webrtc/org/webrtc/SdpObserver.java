// Stand-in for the native WebRTC engine, to run the SDK on the JVM.
package org.webrtc;

/** Called back on the factory's signaling thread. */
public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
