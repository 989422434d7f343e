package com.web.socket;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;

/**
 * WebSocket client of the SDK; HandleSocketClient supplies the event handlers.
 */
public abstract class SocketClient extends WebSocketClient {

    public SocketClient(URI serverUri, Draft draft) {
        super(serverUri, draft);
    }
}
