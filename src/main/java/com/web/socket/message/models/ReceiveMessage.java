/*
 * Public fields for a received message: its id, its type and its data, filled in by the caller.
 */
package com.web.socket.message.models;

public class ReceiveMessage {
    public String id;
    public int type;
    public String data;
}
