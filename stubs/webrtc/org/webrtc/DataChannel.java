// Stand-in for the native WebRTC engine, to run the SDK on the JVM: a data channel that opens when
// its PeerConnection connects. With no transport behind it, sent data goes nowhere.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
    public static class Init {
        public boolean ordered = true;
        public int maxRetransmitTimeMs = -1;
        public int maxRetransmits = -1;
        public String protocol = "";
        public boolean negotiated;
        public int id = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final PeerConnection peerConnection;
    private final String label;
    private volatile int id;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;

    DataChannel(PeerConnection peerConnection, String label, Init init) {
        this.peerConnection = peerConnection;
        this.label = label;
        this.id = init.negotiated ? init.id : -1;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        observer = null;
    }

    public String label() {
        return label;
    }

    public int id() {
        return id;
    }

    public State state() {
        return state;
    }

    public void close() {
        changeState(State.CLOSED, -1);
    }

    /** False unless the channel is open. */
    public boolean send(Buffer buffer) {
        return state == State.OPEN;
    }

    public void dispose() {
        observer = null;
        state = State.CLOSED;
    }

    /** Moves to state (never out of CLOSED) and tells the observer on the signaling thread. */
    synchronized void changeState(State newState, int newId) {
        if (state == State.CLOSED || state == newState) {
            return;
        }
        state = newState;
        if (id < 0) {
            id = newId;
        }
        peerConnection.post(() -> {
            Observer current = observer;
            if (current != null) {
                current.onStateChange();
            }
        });
    }
}
