/*
 * Callback types that HandleSocketClient stores by name and calls for socket events, incoming
 * requests and replies to acked sends. Accept does not extend Emitter, so it cannot be registered;
 * it is passed to a Listener to send that request's answer back.
 */
package com.web.socket.emitter;

import com.web.socket.message.models.Message;

import org.java_websocket.handshake.ServerHandshake;

/**
 * Emitter
 */
public interface Emitter {
    interface Connection extends Emitter {
        void connection(ServerHandshake serverHandshake);
    }

    interface Listener extends Emitter {
        void call(Message message, Accept accept);
    }

    interface Ack extends Emitter {
        void call(Message message);
    }

    interface Accept {
        void call(String s);
    }

    interface Error extends Emitter {
        void error(Exception e);
    }

    interface Close extends Emitter {
        void close(int code, String reason, boolean remote);
    }
}
