package com.web.socket.message.models;

import com.web.socket.emitter.Emitter;

import java.util.Timer;

/**
 * A request waiting for its response: the timeout timer and the ack to call.
 */
public class Response {
    public Timer timer;
    public Emitter.Ack ack;

    public Response(Timer timer, Emitter.Ack ack) {
        this.timer = timer;
        this.ack = ack;
    }
}
