/*
 * Checks HandleSocketClient's requests, acks, subscriptions and timeouts against a WebSocket
 * server started in-process on a free loopback port. The server and the singleton client's
 * connection are made once, in the first @Before, and shared by all tests through static fields.
 * Every message that reaches the server goes into received, which the tests search by method, id
 * or data. Tests run in name order, and c_ closes the connection, so it has to stay last.
 */
package com.web.socket;

import static com.media.rtc.TestSupport.await;
import static com.media.rtc.TestSupport.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.web.socket.emitter.Emitter;
import com.web.socket.message.MessageConstant;
import com.web.socket.message.MessageUtils;
import com.web.socket.message.models.Message;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/**
 * HandleSocketClient against a server the test plays itself: it answers every request that
 * carries an id, except for the method "silent", and records what it gets.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HandleSocketClientTest {
    /**
     * Static because JUnit makes a new test instance for each test, and the server must outlive
     * them.
     */
    private static TestServer server;
    /**
     * Appended on the server's thread while tests iterate it, hence copy-on-write.
     */
    private static final List<JSONObject> received = new CopyOnWriteArrayList<>();
    private final HandleSocketClient client = HandleSocketClient.instance();

    static class TestServer extends WebSocketServer {
        /**
         * Written in onOpen on the server's thread and read by await on the test thread.
         */
        volatile WebSocket connection;

        TestServer(int port) {
            // Loopback only, with no extensions and "protoo" as the one subprotocol it accepts.
            super(new InetSocketAddress("127.0.0.1", port), Collections.singletonList(
                    new Draft_6455(Collections.emptyList(), Collections.singletonList(new Protocol("protoo")))));
            setReuseAddr(true);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            connection = conn;
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            try {
                JSONObject json = new JSONObject(message);
                received.add(json);
                // Response data is "method:clientId:data", with an empty middle when the request
                // has no clientId: emit("hello", "one") is answered "hello::one", and
                // emit("direct", "bob", "two") is answered "direct:bob:two".
                if (json.has("id") && json.getInt("type") == MessageConstant.MESSAGE_TYPE_REQUEST
                        && !"silent".equals(json.getString("method"))) {
                    conn.send(MessageUtils.createResponse(json.getString("id"),
                            json.getString("method") + ":" + json.optString("clientId") + ":" + json.getString("data")));
                }
            } catch (JSONException e) {
                // Non-JSON text, or a request without method or data, throws here on the server's
                // thread.
                throw new IllegalStateException(e);
            }
        }

        /**
         * Empty: the tests need nothing from closes, errors or start.
         */
        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        @Override
        public void onStart() {
        }
    }

    @Before
    public void connect() throws Exception {
        if (server == null) {
            server = new TestServer(freePort());
            server.start();
            // start() only launches the server's thread; the pause gives it time to bind before
            // the client connects.
            Thread.sleep(300);
            // Any credentials do, because onOpen accepts every handshake and only records the
            // connection.
            client.connection(RegisterConfig.builder("ws://127.0.0.1:" + server.getPort())
                    .authType(AuthType.PASSWORD).clientId("alice").password("secret"));
        }
        // Runs before every test, so each test starts with the connection open.
        await("connection", () -> server.connection != null && server.connection.isOpen());
    }

    private JSONObject receivedFor(String method) {
        for (JSONObject json : received) {
            if (method.equals(json.optString("method"))) return json;
        }
        return null;
    }

    @Test
    public void a_emitWithAckGetsTheResponseMatchedById() throws Exception {
        AtomicReference<Message> plain = new AtomicReference<>();
        AtomicReference<Message> withClient = new AtomicReference<>();
        client.emit("hello", "one", plain::set);
        client.emit("direct", "bob", "two", withClient::set);
        client.emit("notice", "three");
        await("acks", () -> plain.get() != null && withClient.get() != null && receivedFor("notice") != null);

        assertEquals("hello::one", plain.get().data);
        assertEquals(receivedFor("hello").getString("id"), plain.get().id);
        assertEquals("direct:bob:two", withClient.get().data);
        assertEquals("bob", receivedFor("direct").getString("clientId"));
        // emit without ack sends a request that carries no id
        assertTrue(!receivedFor("notice").has("id"));
        assertEquals("three", receivedFor("notice").getString("data"));

        // requests answered at once each get their answer, none the timeout
        List<Message> answers = new CopyOnWriteArrayList<>();
        // All 100 requests are in flight together before any answer is awaited, so the client has
        // to match each response to its pending request by id.
        for (int i = 0; i < 100; i++) {
            client.emit("hello", "n" + i, answers::add);
        }
        await("the answers", () -> answers.size() == 100);
        assertTrue(answers.toString(), answers.stream().allMatch(m -> m.data.startsWith("hello::n")));
    }

    @Test
    public void b_onReachesTheListenerAndAcceptRepliesWithTheRequestId() throws Exception {
        AtomicReference<Message> asked = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        // The casts pick the overloads of on; accept sends a response under the request's id,
        // which the reply checks below confirm.
        client.on("ask", (Emitter.Listener) (message, accept) -> {
            asked.set(message);
            accept.call("answer to " + message.data);
        });
        client.on("boom", (Emitter.Listener) (message, accept) -> {
            throw new IllegalStateException("listener failed");
        });
        client.on("error", (Emitter.Error) error::set);

        // Sent ahead of r1 on the same connection, so the missing r0 reply is checked only after
        // r1's reply has been found.
        server.connection.send(MessageUtils.createRequest("r0", "nobody", null, "dropped"));
        server.connection.send(MessageUtils.createRequest("r1", "ask", null, "question"));
        await("reply", () -> received.stream().anyMatch(json -> "r1".equals(json.optString("id"))));
        JSONObject reply = received.stream().filter(json -> "r1".equals(json.optString("id"))).findFirst().get();

        assertEquals("r1", asked.get().id);
        assertEquals("question", asked.get().data);
        assertEquals(MessageConstant.MESSAGE_TYPE_RESPONSE, reply.getInt("type"));
        assertEquals("answer to question", reply.getString("data"));
        // the request for a method nobody subscribed is dropped without a reply
        assertTrue(received.stream().noneMatch(json -> "r0".equals(json.optString("id"))));

        // The exception thrown by the "boom" listener has to reach the "error" subscriber.
        server.connection.send(MessageUtils.createRequest("r2", "boom", null, "x"));
        await("error", () -> error.get() != null);
        assertEquals("listener failed", error.get().getMessage());
    }

    @Test
    public void c_unansweredRequestTimesOutAndAClosedClientIsNotConnected() throws Exception {
        AtomicReference<Message> late = new AtomicReference<>();
        AtomicReference<Thread> timer = new AtomicReference<>();
        // The server never answers "silent"; the ack records its thread so the test can wait for
        // that thread to end.
        client.emit("silent", "nothing", m -> {
            timer.set(Thread.currentThread());
            late.set(m);
        });
        // Waits up to 15 seconds for the client's own timeout; the ack's data is then JSON whose
        // code is RETURN_CPDE_TIME_OUT.
        await("timeout", () -> late.get() != null, 15000);
        assertEquals(MessageConstant.RETURN_CPDE_TIME_OUT, new JSONObject(late.get().data).getInt("code"));
        await("the timer's thread ends", () -> !timer.get().isAlive());

        // a client that has never connected is not connected either
        AtomicReference<Message> early = new AtomicReference<>();
        // A client that never connected calls the ack before emit returns, so early is read
        // without waiting.
        new HandleSocketClient().emit("hello", "early", early::set);
        assertEquals(MessageConstant.RETURN_CPDE_NOT_CONNECTED, new JSONObject(early.get().data).getInt("code"));

        // a close code from 4000 to 5000 leaves the client closed
        server.connection.close(4100, "closed by test");
        await("closed", () -> !server.connection.isOpen());
        // Gives the client time to handle the close before it emits.
        Thread.sleep(200);
        AtomicReference<Message> refused = new AtomicReference<>();
        client.emit("hello", "again", refused::set);
        // Refused at once, again before emit returns.
        assertEquals(MessageConstant.RETURN_CPDE_NOT_CONNECTED, new JSONObject(refused.get().data).getInt("code"));
        Thread.sleep(200);
        // After another pause, the server must still not have received "again".
        assertTrue(received.stream().noneMatch(json -> "again".equals(json.optString("data"))));
    }
}
