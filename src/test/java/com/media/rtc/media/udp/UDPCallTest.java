/*
 * Runs UDP calls and UDP requests with acks between the SDK, as device a, and devices b and c,
 * which the test plays. The Relay runs as a child JVM in the namespace. The test writes "address
 * json" lines to its stdin to send datagrams from b or c, and a reader thread adds each "address
 * datagram" line the relay prints to datagrams, where take finds and removes them. The namespace
 * and relay live for the whole class. WebRTC, SDK initialisation and a's registration happen once,
 * before the first test.
 */
package com.media.rtc.media.udp;

import static com.media.rtc.TestSupport.await;
import static com.media.rtc.TestSupport.freePort;
import static com.media.rtc.TestSupport.state;
import static com.web.socket.message.MessageConstant.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.media.rtc.MediaSDK;
import com.media.rtc.media.udp.constant.UDPCallConstant;
import com.media.rtc.media.udp.listener.state.UDPState;
import com.media.rtc.udp.AccountMappings;
import com.media.rtc.udp.UDPConfig;
import com.media.rtc.udp.UDPHelper;
import com.web.socket.AuthType;
import com.web.socket.RegisterConfig;
import com.web.socket.emitter.Emitter;
import com.web.socket.message.MessageUtils;
import com.web.socket.message.models.Message;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * UDP calls over real sockets. All devices bind the same port, so the SDK is device a on a veth
 * (10.231.0.1) and b (.2) and c (.3) are played by the test through {@link Relay}, run in a
 * network namespace the test makes (needs root).
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UDPCallTest {
    /**
     * NS is what sh substitutes for "NS" in its commands, so it names the namespace and, with a
     * suffix, both veth ends.
     */
    private static final String NS = "udpcalltest", A = "10.231.0.1", B = "10.231.0.2", C = "10.231.0.3";
    /**
     * Lines printed by the relay, in the form "address datagram", that no take has removed yet.
     */
    private static final List<String> datagrams = new CopyOnWriteArrayList<>();
    private static final List<UDPState> states = new CopyOnWriteArrayList<>();
    /**
     * Found once; the SDK and every relay socket use this same port number.
     */
    private static int port;
    private static Process relay;
    private static PrintStream toRelay;
    /**
     * Built once and used by sdp to create the played devices' peers.
     */
    private static PeerConnectionFactory factory;

    /**
     * Binds each address on the port, prints "address datagram", sends stdin lines "address json" to the SDK,
     * and answers a request for "at_once" at once with its address.
     */
    public static class Relay {
        /**
         * args[0] is the port, args[1] the address every sent datagram goes to, and args[2] onward
         * the addresses to bind. The test passes A, B, C, so the relay sends to A and binds B and
         * C.
         */
        public static void main(String[] args) throws Exception {
            int port = Integer.parseInt(args[0]);
            Map<String, DatagramSocket> sockets = new HashMap<>();
            for (int i = 2; i < args.length; i++) {
                String address = args[i];
                DatagramSocket socket = new DatagramSocket(new InetSocketAddress(address, port));
                sockets.put(address, socket);
                // One receiving thread per socket. It reuses a single packet buffer and reads only
                // each datagram's length.
                new Thread(() -> {
                    DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
                    try {
                        while (true) {
                            socket.receive(packet);
                            String text = new String(packet.getData(), 0, packet.getLength(), UTF_8);
                            System.out.println(address + " " + text);
                            if (text.contains("\"method\":\"at_once\"")) {
                                String id = text.substring(text.indexOf("\"id\":\"") + 6);
                                byte[] reply = ("{\"id\":\"" + id.substring(0, id.indexOf('"')) + "\",\"type\":2,\"data\":\"" + address + "\"}").getBytes(UTF_8);
                                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }).start();
            }
            // Printed only after every socket is bound, and the test waits for this line, so no
            // test sends before all addresses can receive.
            System.out.println("ready");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                byte[] data = line.substring(line.indexOf(' ') + 1).getBytes(UTF_8);
                sockets.get(line.substring(0, line.indexOf(' ')))
                        .send(new DatagramPacket(data, data.length, new InetSocketAddress(args[1], port)));
            }
            // Reached when stdin closes. The exit is needed because the receiving threads are not
            // daemons and block in receive, so they would otherwise keep the JVM running.
            System.exit(0);
        }
    }

    private static void sh(String command) throws Exception {
        // Every "NS" becomes the namespace name, so NS0 and NS1 become udpcalltest0 and
        // udpcalltest1. Stderr is merged into the output, which is read in full before waitFor so
        // a full pipe cannot stall the process. The output goes into the failure message.
        Process process = new ProcessBuilder("sh", "-c", command.replace("NS", NS)).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        assertEquals("network namespace setup (needs root): " + command + "\n" + out, 0, process.waitFor());
    }

    @BeforeClass
    public static void network() throws Exception {
        // Removes anything left over from an earlier run; the trailing true keeps the exit status
        // at 0 even when there is nothing to delete.
        sh("ip netns del NS 2>/dev/null; ip link del NS0 2>/dev/null; true");
        // Creates a veth pair: NS0 stays on the host with A, and NS1 moves into the namespace
        // carrying both B and C, all within one /24.
        sh("ip netns add NS && ip link add NS0 type veth peer name NS1 && ip link set NS1 netns NS && ip addr add "
                + A + "/24 dev NS0 && ip link set NS0 up && ip -n NS addr add " + B + "/24 dev NS1 && ip -n NS addr add "
                + C + "/24 dev NS1 && ip -n NS link set NS1 up");
        // Binding port 0 yields a free port number. The socket is closed straight away so that the
        // SDK and the relay can bind that port.
        try (DatagramSocket socket = new DatagramSocket()) {
            port = socket.getLocalPort();
        }
        // Starts the relay inside the namespace with this JVM's java binary and the test classes,
        // passing port, A, B, C; its stderr goes to the test's own.
        relay = new ProcessBuilder("ip", "netns", "exec", NS, System.getProperty("java.home") + "/bin/java", "-cp",
                "target/test-classes", Relay.class.getName(), "" + port, A, B, C)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(relay.getInputStream(), UTF_8));
        // Blocks until the relay has bound its sockets.
        assertEquals("ready", in.readLine());
        // A daemon thread, so it cannot keep the JVM alive; every line after ready is a datagram
        // and is added to the list.
        Thread reader = new Thread(() -> in.lines().forEach(datagrams::add));
        reader.setDaemon(true);
        reader.start();
        // Auto-flush makes each println reach the relay immediately.
        toRelay = new PrintStream(relay.getOutputStream(), true, UTF_8);
    }

    @AfterClass
    public static void removeNetwork() throws Exception {
        if (relay != null) {
            // The relay is stopped and awaited before its namespace is deleted; deleting the
            // namespace removes NS1, and with it the veth pair.
            relay.destroy();
            relay.waitFor();
        }
        sh("ip netns del NS");
    }

    @Before
    public void register() {
        // factory is set only during the first test, so this whole setup runs once for the class.
        if (factory != null) {
            return;
        }
        Context context = RuntimeEnvironment.getApplication();
        // PeerConnectionFactory has to be initialised before any factory is built.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions());
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        MediaSDK.init(context);
        MediaSDK.udp().addListener(states::add);
        registerA();
    }

    private static void registerA() {
        // Map.of returns null for every other client id.
        Map<String, String> ips = Map.of("b", B, "c", C);
        // The UDP config uses the shared port and the client id a, maps b and c to their
        // addresses, and returns null for any account lookup by address.
        MediaSDK.register(RegisterConfig.builder("ws://127.0.0.1:" + freePort()).authType(AuthType.PASSWORD)
                .clientId("a").password("x"), UDPConfig.builder(port).clientId("a").AccountMappings(new AccountMappings() {
            public String getIP(String clientId) {
                return ips.get(clientId);
            }

            public String getAccount(String ip) {
                return null;
            }
        }));
    }

    @Test
    public void a_callBetweenDevices() throws Exception {
        UDPCall udp = MediaSDK.udp();
        // b calls the SDK
        send(B, "offer", "call-1", "description", sdp("bv", null));
        // b's offer, made by a factory peer with a single video track bv, must be acked with
        // success and surface as an Offer state from b.
        assertEquals(RETURN_CPDE_SUCCESS, call(B, "offer_ack", "call-1").getInt("code"));
        state(states, UDPState.Offer.class, s -> "b".equals(s.clientId));
        // consume() must produce local media and remote media from b's offer, and send b a consume
        // message whose description is a's answer.
        udp.consume();
        state(states, UDPState.LocalMedia.class);
        assertEquals("bv", state(states, UDPState.RemoteMedia.class).mediaStream.videoTracks.get(0).id());
        String answer = call(B, "consume", "call-1").getString("description");
        assertTrue(answer, answer.contains("m=video"));
        // answer() sends an answer to b, and b's answer_ack yields an AnswerAck state.
        udp.answer();
        call(B, "answer", "call-1");
        send(B, "answer_ack", "call-1", "code", RETURN_CPDE_SUCCESS);
        assertEquals(RETURN_CPDE_SUCCESS, state(states, UDPState.AnswerAck.class).code);
        connectedWithoutTimeout();
        send(B, "hang_up", "call-1");
        state(states, UDPState.HangUp.class);
        // Release clears the ended call so the next call can start.
        udp.release();

        // the SDK calls b and c; only b answers
        states.clear();
        // Calling two devices sends an offer with the same callId to each, and a's offer carries
        // its candidates inline.
        udp.call("b", "c");
        String callId = udp.handleUDPCall.callId;
        String offer = call(B, "offer", callId).getString("description");
        assertTrue(offer, offer.contains("a=candidate"));
        call(C, "offer", callId);
        send(B, "offer_ack", callId, "code", RETURN_CPDE_SUCCESS);
        assertEquals(RETURN_CPDE_SUCCESS, state(states, UDPState.OfferAck.class).code);
        // b takes the call by sending consume with its own answer, which sdp builds from a's
        // offer.
        send(B, "consume", callId, "description", sdp("b-video", offer));
        UDPState.RemoteMedia remote = state(states, UDPState.RemoteMedia.class);
        assertEquals("b", remote.peer.id);
        assertEquals("b-video", remote.mediaStream.videoTracks.get(0).id());
        send(B, "answer", callId);
        assertEquals(RETURN_CPDE_SUCCESS, call(B, "answer_ack", callId).getInt("code"));
        // Once b takes the call, a sends c a hang_up, and the call's clients shrink to b alone.
        call(C, "hang_up", callId);
        state(states, UDPState.Answer.class);
        assertEquals(List.of("b"), udp.handleUDPCall.clients);
        connectedWithoutTimeout();
        udp.hangUp();
        call(B, "hang_up", callId);
        udp.release();

        // requests with an ack, both ways
        List<Message> acks = new CopyOnWriteArrayList<>();
        UDPHelper.instance().emit("ping", "b", "hi", acks::add);
        // The response reuses the request id taken from the ping datagram that reached B, so the
        // SDK matches it to the ack.
        toRelay.println(B + " " + MessageUtils.createResponse(take(B, m -> m.optString("method").equals("ping")).getString("id"), "pong"));
        await("the ack", () -> !acks.isEmpty());
        assertEquals("pong", acks.get(0).data);
        // The listener's accept answers the request, so b's request r1 gets back a response whose
        // data is re:hi.
        UDPHelper.instance().on("echo", (Emitter.Listener) (message, accept) -> accept.call("re:" + message.data));
        toRelay.println(B + " " + MessageUtils.createRequest("r1", "echo", "a", "hi"));
        JSONObject reply = take(B, m -> m.optString("id").equals("r1"));
        assertEquals(MESSAGE_TYPE_RESPONSE, reply.getInt("type"));
        assertEquals("re:hi", reply.getString("data"));
        // a reply given after another datagram came still goes to the one who asked
        List<Emitter.Accept> later = new CopyOnWriteArrayList<>();
        UDPHelper.instance().on("later", (Emitter.Listener) (message, accept) -> later.add(accept));
        toRelay.println(B + " " + MessageUtils.createRequest("r2", "later", "a", "x"));
        await("the request", () -> !later.isEmpty());
        // A request from c arrives, and is answered, between b's request and its late reply.
        toRelay.println(C + " " + MessageUtils.createRequest("r3", "echo", "a", "hi"));
        take(C, m -> m.optString("id").equals("r3"));
        // The late reply must still reach B, not C, which sent the last datagram.
        later.get(0).call("late");
        assertEquals("late", take(B, m -> m.optString("id").equals("r2")).getString("data"));
    }

    @Test
    public void b_busyAndMistakes() throws Exception {
        UDPCall udp = MediaSDK.udp();
        List<Message> acks = new CopyOnWriteArrayList<>();
        List<Thread> ackThreads = new CopyOnWriteArrayList<>();
        // The relay answers only at_once, so this ping to c never gets a response. Its ack, and
        // the thread the ack ran on, are recorded.
        UDPHelper.instance().emit("ping", "c", "unanswered", m -> {
            ackThreads.add(Thread.currentThread());
            acks.add(m);
        });
        // A second call while one is live throws, and an offer from c during the call gets a busy
        // ack.
        udp.call("b");
        assertThrows(Exception.class, () -> udp.call("c"));
        send(C, "offer", "call-2", "description", "v=0");
        assertEquals(RETURN_CODE_BUSY, call(C, "offer_ack", "call-2").getInt("code"));
        udp.release();

        // After close, emit acks immediately with RETURN_CPDE_NOT_CONNECTED, which is read right
        // away without waiting.
        UDPHelper.instance().close();
        UDPHelper.instance().emit("ping", "b", "x", acks::add);
        assertEquals(RETURN_CPDE_NOT_CONNECTED, json(acks.get(0).data).optInt("code"));
        // Initialising again without AccountMappings means the emit to b only writes the expected
        // log text. The check against datagrams at the end shows it was never sent.
        UDPHelper.instance().init(UDPConfig.builder(port).clientId("a"));
        UDPHelper.instance().emit("unmapped", "b", "x", acks::add);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("没有配置账号端口映射回调")));
        // Waits up to 30 s for a second ack, which must be a timeout; afterwards, the thread that
        // ran the unanswered ping's ack must end.
        await("the timeout", () -> acks.size() == 2, 30000);
        assertEquals(RETURN_CPDE_TIME_OUT, json(acks.get(1).data).optInt("code"));
        await("the timer's thread ends", () -> !ackThreads.get(0).isAlive());
        assertTrue(datagrams.stream().noneMatch(d -> d.contains("unmapped")));
    }

    @Test
    public void c_registerAgainOnARunningDeviceAndAnswersAtOnceAllReachTheirAcks() {
        // Registers a again while the helper is running. The relay answers all 50 at_once requests
        // with B's address, so every ack's data must equal B, and none may be lost.
        registerA();
        List<Message> acks = new CopyOnWriteArrayList<>();
        for (int i = 0; i < 50; i++) {
            UDPHelper.instance().emit("at_once", "b", "" + i, acks::add);
        }
        await("the answers", () -> acks.size() == 50, 30000);
        assertTrue(acks.toString(), acks.stream().allMatch(m -> B.equals(m.data)));
    }

    /** The call is connected and its 60 s connect timeout no longer fires. */
    private static void connectedWithoutTimeout() {
        // The call must be in CALL_STATE_CONNECT; then 61 s of looper time, past the 60 s connect
        // timeout, must produce no HangUp.
        assertEquals(UDPCallConstant.CALL_STATE_CONNECT, MediaSDK.udp().handleUDPCall.state);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(states.toString(), states.stream().noneMatch(s -> s instanceof UDPState.HangUp));
    }

    /** Sends a call message from the played device at that address to the SDK. */
    private static void send(String from, String type, String callId, Object... more) throws JSONException {
        // clientId is b for B and c for any other address, and more holds key, value pairs.
        // send(B, "offer", "call-1", "description", d) sends
        // {"type":"offer","callId":"call-1","clientId":"b","description":d} as a string in a
        // request with no id, method MEAAGE_TYPE, addressed to a.
        JSONObject data = new JSONObject().put("type", type).put("callId", callId).put("clientId", from.equals(B) ? "b" : "c");
        for (int i = 0; i < more.length; i += 2) {
            data.put((String) more[i], more[i + 1]);
        }
        toRelay.println(from + " " + MessageUtils.createRequest(null, UDPCallConstant.MEAAGE_TYPE, "a", data.toString()));
    }

    /** Takes the data of the call message of that type and call that reached the address. */
    private static JSONObject call(String address, String type, String callId) {
        return json(take(address, m -> {
            // The call message's data is itself a JSON string, so it is parsed a second time;
            // unparsable data becomes an empty object that matches no type.
            JSONObject data = json(m.optString("data"));
            return UDPCallConstant.MEAAGE_TYPE.equals(m.optString("method"))
                    && type.equals(data.optString("type")) && callId.equals(data.optString("callId"));
        }).optString("data"));
    }

    private static JSONObject take(String address, Predicate<JSONObject> match) {
        AtomicReference<JSONObject> found = new AtomicReference<>();
        await("a datagram at " + address, () -> datagrams.stream().anyMatch(line -> {
            JSONObject json = json(line.substring(line.indexOf(' ') + 1));
            return line.startsWith(address + " ") && match.test(json) && datagrams.remove(line) && found.compareAndSet(null, json);
        }), 30000);
        return found.get();
    }

    /**
     * Returns an empty object for text that is not JSON, so optString gives "" and optInt gives 0,
     * and such lines match nothing.
     */
    private static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** The offer, or with a remote offer its answer, of a played device's peer sending one video track. */
    private static String sdp(String trackId, String remoteOffer) {
        // A peer with no ICE servers whose observer ignores every event.
        PeerConnection peer = factory.createPeerConnection(new PeerConnection.RTCConfiguration(new ArrayList<>()),
                proxy(PeerConnection.Observer.class, null));
        // The track's id is trackId, and its stream is trackId-stream.
        peer.addTrack(factory.createVideoTrack(trackId, factory.createVideoSource(false)), List.of(trackId + "-stream"));
        AtomicReference<SessionDescription> sdp = new AtomicReference<>();
        SdpObserver observer = proxy(SdpObserver.class, sdp);
        // With no remote offer, the peer creates an offer; otherwise it sets the remote offer and
        // creates an answer. Both steps share the observer, which keeps only the created
        // description.
        if (remoteOffer == null) {
            peer.createOffer(observer, new MediaConstraints());
        } else {
            peer.setRemoteDescription(observer, new SessionDescription(SessionDescription.Type.OFFER, remoteOffer));
            peer.createAnswer(observer, new MediaConstraints());
        }
        await("the played device's SDP", () -> sdp.get() != null);
        return sdp.get().description;
    }

    /** An observer that ignores all but a created description, kept in sdp. */
    private static <T> T proxy(Class<T> type, AtomicReference<SessionDescription> sdp) {
        // Every method returns null, and only onCreateSuccess stores its description, so sdp
        // matters only for an interface with that method.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, method, args) -> {
            if (method.getName().equals("onCreateSuccess")) {
                sdp.set((SessionDescription) args[0]);
            }
            return null;
        }));
    }
}
