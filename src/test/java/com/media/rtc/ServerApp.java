package com.media.rtc;

import static org.junit.Assert.assertTrue;

import com.media.rtc.media.room.constant.RoomCallConstant;
import com.web.socket.message.MessageUtils;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.Protocol;
import org.json.JSONException;
import org.json.JSONObject;

import stub.server.SignalServer;

/**
 * Another app played by a test over the stand-in server: logs in by the headers, keeps the data
 * of the call messages (of its method) it gets and sends its own.
 */
public class ServerApp extends WebSocketClient {
    public final List<JSONObject> messages = new CopyOnWriteArrayList<>();
    private final String method, key;
    private final CountDownLatch loggedIn = new CountDownLatch(1);

    public ServerApp(SignalServer server, String clientId, String method) throws Exception {
        super(URI.create("ws://127.0.0.1:" + server.getPort()), new Draft_6455(Collections.emptyList(),
                Collections.singletonList(new Protocol("protoo"))));
        this.method = method;
        key = RoomCallConstant.MEAAGE_TYPE.equals(method) ? "roomId" : "callId";
        addHeader("client-id", clientId);
        addHeader("auth-type", "password");
        addHeader("force", "true");
        assertTrue(connectBlocking(10, TimeUnit.SECONDS));
        // the server answers a request only once its sender is logged in
        send(MessageUtils.createRequest("login", method, null, null));
        assertTrue(clientId + " logged in", loggedIn.await(10, TimeUnit.SECONDS));
    }

    /** Sends a message of the call (or room) with that id, then key, value pairs. */
    public void say(String type, String id, Object... more) throws JSONException {
        JSONObject data = new JSONObject().put("type", type).put(key, id);
        for (int i = 0; i < more.length; i += 2) {
            data.put((String) more[i], more[i + 1]);
        }
        send(MessageUtils.createRequest(null, method, null, data.toString()));
    }

    /** The messages of that type it got from that sender (null: from anyone). */
    public long count(String type, String from) {
        return TestSupport.count(messages, JSONObject.class, is(type, from));
    }

    /** Awaits the first message of that type from that sender (null: from anyone). */
    public JSONObject got(String type, String from) {
        return TestSupport.state(messages, JSONObject.class, is(type, from));
    }

    private static Predicate<JSONObject> is(String type, String from) {
        return d -> type.equals(d.optString("type")) && (from == null || from.equals(d.optString("clientId")));
    }

    /** Each call message once kept, on the socket's thread: for an app that answers by itself. */
    protected void onCall(JSONObject data) throws Exception {
    }

    @Override
    public void onMessage(String text) {
        try {
            JSONObject message = new JSONObject(text);
            if (!message.has("method")) {
                loggedIn.countDown();
            } else if (method.equals(message.getString("method"))) {
                JSONObject data = new JSONObject(message.getString("data"));
                messages.add(data);
                onCall(data);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    @Override
    public void onError(Exception ex) {
    }
}
