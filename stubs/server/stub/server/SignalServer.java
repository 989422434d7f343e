/*
 * Stand-in for the real signalling server, not part of the SDK: a small WebSocket server
 * ("protoo" subprotocol) that logs clients in by the headers HandleSocketClient sends, answers
 * requests that carry an id, and routes the p2p, group, door and room messages of the call types,
 * playing the SFU by SDP text, so the SDK's own code can run end to end on one machine.
 * Run: mvn -q compile exec:java -Dexec.mainClass=stub.server.SignalServer -Dexec.args="8188 5000"
 *      -Dexec.classpathScope=compile   (args: port, heartbeat ms, optional "verbose")
 */
package stub.server;

import com.media.rtc.media.door.constant.DoorCallConstant;
import com.media.rtc.media.group.constant.GroupCallConstant;
import com.media.rtc.media.p2p.constant.P2PCallConstant;
import com.media.rtc.media.room.constant.RoomCallConstant;
import com.web.socket.message.MessageConstant;
import com.web.socket.message.MessageUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignalServer extends WebSocketServer {
    /** Close codes of a refused or replaced login (4000..5000: the SDK does not reconnect). */
    public static final int CLOSE_NO_CLIENT_ID = 4001, CLOSE_REPLACED = 4002, CLOSE_DUPLICATE = 4003;

    private static final int SUCCESS = MessageConstant.RETURN_CPDE_SUCCESS;
    private static final int NON_EXIST = MessageConstant.RETURN_CPDE_NON_EXIST;
    private static final List<String> DIRECTIONS = Arrays.asList("a=sendrecv", "a=sendonly", "a=recvonly", "a=inactive");
    private static final AtomicLong SDP_SESSION = new AtomicLong(4611686018427387000L);

    /** Logs each routed message briefly to stdout. */
    public volatile boolean verbose;
    private final long heartbeatMillis;
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;
    private Timer heartbeatTimer;
    /** Logged-in connections by client-id. */
    private final Map<String, WebSocket> clients = new HashMap<>();
    /** Live calls and rooms by method + "/" + callId or roomId. */
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, Kind> kinds = new HashMap<>();
    /** Guards clients and sessions (not the server's own monitor: WebSocketServer.stop holds it). */
    private final Object lock = new Object();
    private final Kind p2p, room;

    public SignalServer(InetSocketAddress address, long heartbeatMillis) {
        super(address, Collections.singletonList(new Draft_6455(Collections.emptyList(),
                Collections.singletonList(new Protocol("protoo")))));
        this.heartbeatMillis = heartbeatMillis;
        setReuseAddr(true);
        p2p = kind(new Kind(P2PCallConstant.MEAAGE_TYPE, "callId", 2,
                P2PCallConstant.P2P_MESSAGE_TYPE_OFFER, P2PCallConstant.P2P_MESSAGE_TYPE_OFFER_ACK,
                P2PCallConstant.P2P_MESSAGE_TYPE_ANSWER, P2PCallConstant.P2P_MESSAGE_TYPE_ANSWER_ACK,
                null, null, null, null, null, null,
                P2PCallConstant.P2P_MESSAGE_TYPE_HEARTBEAT, P2PCallConstant.P2P_MESSAGE_TYPE_HEARTBEAT_ACK,
                P2PCallConstant.P2P_MESSAGE_TYPE_HANG_UP));
        kind(new Kind(GroupCallConstant.MEAAGE_TYPE, "callId", 2,
                GroupCallConstant.GROUP_MESSAGE_TYPE_OFFER, GroupCallConstant.GROUP_MESSAGE_TYPE_OFFER_ACK,
                GroupCallConstant.GROUP_MESSAGE_TYPE_ANSWER, GroupCallConstant.GROUP_MESSAGE_TYPE_ANSWER_ACK,
                GroupCallConstant.GROUP_MESSAGE_TYPE_PRODUCER, GroupCallConstant.GROUP_MESSAGE_TYPE_PRODUCER_ACK,
                GroupCallConstant.GROUP_MESSAGE_TYPE_CONSUME, GroupCallConstant.GROUP_MESSAGE_TYPE_CONSUME_ACK,
                GroupCallConstant.GROUP_MESSAGE_TYPE_PROCESS, GroupCallConstant.GROUP_MESSAGE_TYPE_PROCESS_ACK,
                GroupCallConstant.GROUP_MESSAGE_TYPE_HEARTBEAT, GroupCallConstant.GROUP_MESSAGE_TYPE_HEARTBEAT_ACK,
                GroupCallConstant.GROUP_MESSAGE_TYPE_HANG_UP));
        kind(new Kind(DoorCallConstant.MEAAGE_TYPE, "callId", 2,
                DoorCallConstant.DOOR_MESSAGE_TYPE_OFFER, DoorCallConstant.DOOR_MESSAGE_TYPE_OFFER_ACK,
                DoorCallConstant.DOOR_MESSAGE_TYPE_ANSWER, DoorCallConstant.DOOR_MESSAGE_TYPE_ANSWER_ACK,
                DoorCallConstant.DOOR_MESSAGE_TYPE_PRODUCER, DoorCallConstant.DOOR_MESSAGE_TYPE_PRODUCER_ACK,
                DoorCallConstant.DOOR_MESSAGE_TYPE_CONSUME, DoorCallConstant.DOOR_MESSAGE_TYPE_CONSUME_ACK,
                DoorCallConstant.DOOR_MESSAGE_TYPE_PROCESS, DoorCallConstant.DOOR_MESSAGE_TYPE_PROCESS_ACK,
                DoorCallConstant.DOOR_MESSAGE_TYPE_HEARTBEAT, DoorCallConstant.DOOR_MESSAGE_TYPE_HEARTBEAT_ACK,
                DoorCallConstant.DOOR_MESSAGE_TYPE_HANG_UP));
        // A room has join/join_ack in the offer slots and leave as its bye; it lives while anyone is in it.
        room = kind(new Kind(RoomCallConstant.MEAAGE_TYPE, "roomId", 1,
                RoomCallConstant.ROOM_MESSAGE_TYPE_JOIN, RoomCallConstant.ROOM_MESSAGE_TYPE_JOIN_ACK, null, null,
                RoomCallConstant.ROOM_MESSAGE_TYPE_PRODUCER, RoomCallConstant.ROOM_MESSAGE_TYPE_PRODUCER_ACK,
                RoomCallConstant.ROOM_MESSAGE_TYPE_CONSUME, RoomCallConstant.ROOM_MESSAGE_TYPE_CONSUME_ACK,
                RoomCallConstant.ROOM_MESSAGE_TYPE_PROCESS, RoomCallConstant.ROOM_MESSAGE_TYPE_PROCESS_ACK,
                RoomCallConstant.ROOM_MESSAGE_TYPE_HEARTBEAT, RoomCallConstant.ROOM_MESSAGE_TYPE_HEARTBEAT_ACK,
                RoomCallConstant.ROOM_MESSAGE_TYPE_LEAVE));
    }

    /** Binds 127.0.0.1:port (0 for any free port) and returns once listening. */
    public static SignalServer start(int port, long heartbeatMillis) {
        SignalServer server = new SignalServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), heartbeatMillis);
        server.start();
        try {
            if (!server.started.await(10, TimeUnit.SECONDS) || server.startError != null) {
                throw new IllegalStateException("signal server not listening on port " + port, server.startError);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        return server;
    }

    public static void main(String[] args) {
        SignalServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8188,
                args.length > 1 ? Long.parseLong(args[1]) : 5000);
        server.verbose = args.length > 2 && "verbose".equals(args[2]);
        System.out.println("signal server stand-in listening on ws://127.0.0.1:" + server.getPort());
    }

    @Override
    public void onStart() {
        if (heartbeatMillis > 0) {
            synchronized (lock) {
                heartbeatTimer = new Timer("signal-heartbeat", true);
                heartbeatTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        heartbeat();
                    }
                }, heartbeatMillis, heartbeatMillis);
            }
        }
        started.countDown();
    }

    @Override
    public void stop(int timeout, String closeMessage) throws InterruptedException {
        synchronized (lock) {
            if (heartbeatTimer != null) heartbeatTimer.cancel();
        }
        super.stop(timeout, closeMessage);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        synchronized (lock) {
            login(conn, handshake);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (lock) {
            logout(conn, code);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        synchronized (lock) {
            request(conn, text);
        }
    }

    /** Any credentials are accepted; only the client-id and force headers matter. */
    private void login(WebSocket conn, ClientHandshake handshake) {
        String id = handshake.getFieldValue("client-id");
        if (id == null || id.isEmpty()) {
            conn.close(CLOSE_NO_CLIENT_ID, "client-id required");
            return;
        }
        WebSocket old = clients.get(id);
        if (old != null && old.isOpen()) {
            if (!Boolean.parseBoolean(handshake.getFieldValue("force"))) {
                conn.close(CLOSE_DUPLICATE, "client-id already logged in");
                return;
            }
            drop(id);
            old.close(CLOSE_REPLACED, "logged in elsewhere");
        }
        conn.setAttachment(id);
        clients.put(id, conn);
        log("login " + id + " auth-type=" + handshake.getFieldValue("auth-type")
                + " device-id=" + handshake.getFieldValue("device-id"));
    }

    private void logout(WebSocket conn, int code) {
        String id = conn.getAttachment();
        if (id != null && clients.get(id) == conn) {
            clients.remove(id);
            drop(id);
            log("logout " + id + " " + code);
        }
    }

    private void request(WebSocket conn, String text) {
        String from = conn.getAttachment();
        if (from == null) return;
        try {
            JSONObject request = new JSONObject(text);
            if (request.optInt("type") != MessageConstant.MESSAGE_TYPE_REQUEST) return;
            Kind kind = kinds.get(request.optString("method"));
            if (kind != null && request.has("data")) route(kind, from, new JSONObject(request.getString("data")));
            if (request.has("id")) {
                conn.send(MessageUtils.createResponse(request.getString("id"), kind != null
                        ? MessageUtils.createReturn(SUCCESS, "success")
                        : MessageUtils.createReturn(NON_EXIST, "unknown method " + request.optString("method"))));
            }
        } catch (JSONException e) {
            log("bad message from " + from + ": " + e.getMessage());
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            startError = ex;
            started.countDown();
        }
        log("error: " + ex);
    }

    // region routing

    private void route(Kind k, String from, JSONObject d) throws JSONException {
        String type = d.optString("type"), id = d.optString(k.key);
        Session s = sessions.get(k.method + "/" + id);
        log(from + " " + k.method + " " + type + " " + id);
        if (k == p2p) {
            // The offer names the callee; then every message of the call goes to the other end.
            if (type.equals(k.offer) && s == null) {
                String callee = d.optString("clientId");
                if (!online(callee) || callee.equals(from)) {
                    send(from, k, ack(k, id, k.offerAck, NON_EXIST, callee + " not connected"));
                    return;
                }
                s = open(k, id, from, callee);
            }
            if (s == null || !s.members.contains(from) || type.equals(k.heartbeatAck)) return;
            d.put("clientId", from);
            if (type.equals(k.bye)) {
                leave(s, from, d);
                return;
            }
            forward(s, from, d);
            if (type.equals(k.offerAck) && d.optInt("code") != SUCCESS) sessions.remove(s.key());
            return;
        }
        d.put("clientId", from);
        if (type.equals(k.offer) && k == room) {
            // join: the joiner gets the members already there, they get the join.
            if (s == null) s = open(k, id);
            JSONArray members = new JSONArray();
            for (String m : s.members) {
                if (!m.equals(from)) {
                    members.put(new JSONObject().put("clientId", m).put("mediaState", s.producers.containsKey(m) ? 1 : 0));
                }
            }
            if (s.members.add(from)) forward(s, from, d);
            send(from, k, ack(k, id, k.offerAck, SUCCESS, members.toString()));
            return;
        }
        if (type.equals(k.offer)) {
            // group/door offer: fanned out to the connected targets, acked here.
            if (s == null) s = open(k, id, from);
            JSONArray targets = d.optJSONArray("clientIds");
            for (int i = 0; targets != null && i < targets.length(); i++) {
                String to = targets.optString(i);
                if (!to.equals(from) && online(to)) {
                    s.members.add(to);
                    send(to, k, d);
                }
            }
            boolean reached = s.members.size() > 1;
            send(from, k, ack(k, id, k.offerAck, reached ? SUCCESS : NON_EXIST, reached ? null : "no callee connected"));
            if (!reached) sessions.remove(s.key());
            return;
        }
        if (s == null || !s.members.contains(from)) {
            String ackType = type.equals(k.answer) ? k.answerAck : type.equals(k.producer) ? k.producerAck
                    : type.equals(k.consume) ? k.consumeAck : type.equals(k.process) ? k.processAck : null;
            if (ackType == null) return;
            JSONObject a = ack(k, id, ackType, NON_EXIST, "no such call");
            send(from, k, d.has("producerId") ? a.put("clientId", d.optString("producerId")) : a);
            return;
        }
        if (type.equals(k.offerAck) && k != room) {
            // A target that refused (busy) is no member any more.
            if (d.optInt("code") != SUCCESS) leave(s, from, null);
        } else if (type.equals(k.answer)) {
            forward(s, from, d);
            send(from, k, ack(k, id, k.answerAck, SUCCESS, null));
        } else if (type.equals(k.producer)) {
            String offer = d.optString("data");
            s.producers.put(from, offer);
            send(from, k, ack(k, id, k.producerAck, SUCCESS, answerFor(offer)));
            d.remove("data");
            forward(s, from, d);
        } else if (type.equals(k.consume) || type.equals(k.process)) {
            String producerId = d.optString("producerId"), offer = s.producers.get(producerId);
            boolean consume = type.equals(k.consume);
            JSONObject a = ack(k, id, consume ? k.consumeAck : k.processAck, offer == null ? NON_EXIST : SUCCESS,
                    offer == null ? "no producer " + producerId : consume ? offerFor(offer) : null);
            send(from, k, a.put("clientId", producerId));
        } else if (type.equals(k.bye)) {
            leave(s, from, d);
        }
    }

    private Session open(Kind k, String id, String... members) {
        Session s = new Session(k, id);
        s.members.addAll(Arrays.asList(members));
        sessions.put(s.key(), s);
        return s;
    }

    /** Sends bye (when given) to the others, then removes the member; a call of one ends. */
    private void leave(Session s, String member, JSONObject bye) {
        if (bye != null) forward(s, member, bye);
        s.members.remove(member);
        s.producers.remove(member);
        if (s.members.size() < s.kind.min) sessions.remove(s.key());
    }

    /** A client gone (closed or replaced) leaves every call and room, as if it had hung up. */
    private void drop(String id) {
        for (Session s : new ArrayList<>(sessions.values())) {
            if (s.members.contains(id)) {
                try {
                    leave(s, id, new JSONObject().put("type", s.kind.bye).put(s.kind.key, s.id).put("clientId", id));
                } catch (JSONException ignored) {
                }
            }
        }
    }

    private void heartbeat() {
        synchronized (lock) {
            for (Session s : sessions.values()) {
                for (String m : s.members) {
                    try {
                        send(m, s.kind, new JSONObject().put("type", s.kind.heartbeat).put(s.kind.key, s.id));
                    } catch (JSONException ignored) {
                    }
                }
            }
        }
    }

    private void forward(Session s, String from, JSONObject d) {
        for (String m : s.members) {
            if (!m.equals(from)) send(m, s.kind, d);
        }
    }

    private void send(String to, Kind k, JSONObject d) {
        WebSocket conn = clients.get(to);
        if (conn != null && conn.isOpen()) conn.send(MessageUtils.createRequest(null, k.method, null, d.toString()));
    }

    private boolean online(String id) {
        WebSocket conn = clients.get(id);
        return conn != null && conn.isOpen();
    }

    private static JSONObject ack(Kind k, String id, String type, int code, String data) throws JSONException {
        JSONObject a = new JSONObject().put(k.key, id).put("type", type).put("code", code);
        if (data != null) a.put("data", data);
        return a;
    }

    private Kind kind(Kind k) {
        kinds.put(k.method, k);
        return k;
    }

    private void log(String line) {
        if (verbose) System.out.println("[signal] " + line);
    }

    // endregion

    // region SFU by SDP text

    /** The answer to a producer's offer: its m-lines as recvonly, without msid. */
    static String answerFor(String offer) {
        return sdp(offer, "recvonly", false);
    }

    /** The offer for a consumer: the producer's m-lines as sendonly, with the producer's msid. */
    static String offerFor(String producerOffer) {
        return sdp(producerOffer, "sendonly", true);
    }

    /** Copies the m-sections with the given direction; the producer's candidates are not passed on. */
    private static String sdp(String source, String direction, boolean msid) {
        StringBuilder out = new StringBuilder();
        boolean media = false;
        for (String line : source.split("\r?\n")) {
            if (line.isEmpty() || line.startsWith("a=candidate") || line.equals("a=end-of-candidates") || DIRECTIONS.contains(line)
                    || (!msid && (line.startsWith("a=msid:") || line.startsWith("a=ssrc")))) continue;
            if (line.startsWith("m=")) {
                if (media) out.append("a=").append(direction).append("\r\n");
                media = true;
            } else if (line.startsWith("o=")) {
                line = "o=- " + SDP_SESSION.incrementAndGet() + " 2 IN IP4 127.0.0.1";
            } else if (!msid && line.equals("a=setup:actpass")) {
                line = "a=setup:active";
            }
            out.append(line).append("\r\n");
        }
        if (media) out.append("a=").append(direction).append("\r\n");
        return out.toString();
    }

    // endregion

    /** The message type names of one call type, from its constant class. */
    private static class Kind {
        final String method, key, offer, offerAck, answer, answerAck, producer, producerAck,
                consume, consumeAck, process, processAck, heartbeat, heartbeatAck, bye;
        /** Fewer members than this and the call or room ends. */
        final int min;

        Kind(String method, String key, int min, String offer, String offerAck, String answer, String answerAck,
             String producer, String producerAck, String consume, String consumeAck, String process,
             String processAck, String heartbeat, String heartbeatAck, String bye) {
            this.method = method;
            this.key = key;
            this.min = min;
            this.offer = offer;
            this.offerAck = offerAck;
            this.answer = answer;
            this.answerAck = answerAck;
            this.producer = producer;
            this.producerAck = producerAck;
            this.consume = consume;
            this.consumeAck = consumeAck;
            this.process = process;
            this.processAck = processAck;
            this.heartbeat = heartbeat;
            this.heartbeatAck = heartbeatAck;
            this.bye = bye;
        }
    }

    /** One live call or room: its members and the producers' offers (clientId to SDP). */
    private static class Session {
        final Kind kind;
        final String id;
        final Set<String> members = new LinkedHashSet<>();
        final Map<String, String> producers = new HashMap<>();

        Session(Kind kind, String id) {
            this.kind = kind;
            this.id = id;
        }

        String key() {
            return kind.method + "/" + id;
        }
    }
}
