/*
 * Keeps one WebSocket connection and routes traffic over it: callers register handlers by name
 * with on, open the link with connection, and send with emit. A send that carries an Ack gets a
 * random UUID and a HandleTimeOut timer, and both are stored in responseMap. A matching response
 * or the timer firing removes that entry, and whichever removes it first calls the ack. Incoming
 * requests go to the Listener registered under their method name, along with an Accept that sends
 * the reply back. The socket is built lazily from registerConfig, so connection must run before
 * any emit with an ack can succeed; socket events go to handlers registered as "connection",
 * "close" and "error".
 */
package com.web.socket;

import com.web.socket.emitter.Emitter;
import com.web.socket.message.MessageConstant;
import com.web.socket.message.MessageUtils;
import com.web.socket.message.models.Message;
import com.web.socket.message.models.ReceiveMessage;
import com.web.socket.message.models.Response;
import com.web.socket.utils.ListenerUtils;
import com.web.socket.utils.LoggerUtils;
import com.web.socket.utils.StringUtils;
import com.web.socket.utils.reconnect.ReconnectUtils;

import java.net.URI;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.net.ssl.SSLSocketFactory;

import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.Protocol;
import org.json.JSONException;
import org.json.JSONObject;

public class HandleSocketClient {
    private final String TAG = HandleSocketClient.class.getSimpleName();
    /**
     * Handlers keyed by method name, plus the reserved names connection, close and error used for
     * socket events; on replaces any earlier handler under the same name.
     */
    private final Hashtable<String, Emitter> methodMap;
    /**
     * Pending acks keyed by message id; an entry lives from send until its response or its timeout
     * removes it.
     */
    private final Hashtable<String, Response> responseMap;
    private final ReconnectUtils reconnectUtils;
    /**
     * Reused for every socket: RFC 6455 framing with no extensions, offering the "protoo"
     * subprotocol in the handshake.
     */
    private final Draft draft;
    /**
     * Created once by initSocketClient and kept afterwards, so the server URI is fixed at that
     * first creation; a later config only changes the headers.
     */
    private SocketClient socketClient;
    public RegisterConfig registerConfig;

    /**
     * Returns the shared client held by Instance; the public constructor still allows separate
     * instances.
     */
    public static HandleSocketClient instance() {
        return Instance.instance;
    }

    public HandleSocketClient() {
        this.draft = new Draft_6455(Collections.emptyList()
                , Collections.singletonList(new Protocol("protoo")));
        this.responseMap = new Hashtable<>();
        this.methodMap = new Hashtable<>();
        this.reconnectUtils = new ReconnectUtils();
    }

    /**
     * 初始化
     * @throws Exception Exception
     */
    private synchronized void initSocketClient() throws Exception {
        // The method is synchronized so that two concurrent connect callbacks cannot both see
        // socketClient as null and build two sockets.
        if (registerConfig == null) throw new Exception("注册参数错误！");
        if (socketClient == null) {
            socketClient = new SocketClient(new URI(registerConfig.server), draft) {
                @Override
                public void onOpen(ServerHandshake serverHandshake) {
                    Emitter.Connection listener = ListenerUtils.getListener(Emitter.Connection.class, "connection", methodMap);
                    if (listener == null) {
                        LoggerUtils.e(TAG, "消息处理错误，没有订阅【connection】");
                    } else {
                        listener.connection(serverHandshake);
                    }
                }

                @Override
                public void onMessage(String s) {
                    message(s);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    // Close codes 4000 to 5000 inclusive end the session. Any other code, for
                    // example 1000 or 1006, starts a reconnect with the stored config before the
                    // close handler runs.
                    if (code < 4000 || code > 5000) {
                        connection(registerConfig, true);
                    }
                    Emitter.Close listener = ListenerUtils.getListener(Emitter.Close.class, "close", methodMap);
                    if (listener == null) {
                        LoggerUtils.e(TAG, "消息处理错误，没有订阅【close】");
                    } else {
                        listener.close(code, reason, remote);
                    }
                }

                @Override
                public void onError(Exception e) {
                    Emitter.Error listener = ListenerUtils.getListener(Emitter.Error.class, "error", methodMap);
                    if (listener == null) {
                        LoggerUtils.e(TAG, "消息处理错误，没有订阅【error】", e);
                    } else {
                        listener.error(e);
                    }
                }
            };
            // Any server string containing "wss" gets the platform's default TLS socket factory;
            // other addresses keep the plain socket.
            if (registerConfig.server.contains("wss")) {
                socketClient.setSocketFactory(SSLSocketFactory.getDefault());
            }
        }

        httpHeaders();
    }

    /**
     * 设置请求头
     * @throws Exception Exception
     */
    private void httpHeaders() throws Exception {
        if (registerConfig == null) throw new Exception("注册参数错误！");
        if (socketClient == null) throw new Exception("初始化错误！");
        // Headers are cleared first so that a field emptied since the last attempt is not sent
        // again. authType must be set, because its name is read with no null check.
        socketClient.clearHeaders();
        socketClient.addHeader("auth-type", registerConfig.authType.name);
        socketClient.addHeader("force", String.valueOf(registerConfig.force));
        if (!StringUtils.isEmpty(registerConfig.deviceId)) {
            socketClient.addHeader("device-id", registerConfig.deviceId);
        }
        if (!StringUtils.isEmpty(registerConfig.clientId)) {
            socketClient.addHeader("client-id", registerConfig.clientId);
        }
        if (!StringUtils.isEmpty(registerConfig.password)) {
            socketClient.addHeader("password", registerConfig.password);
        }
        if (!StringUtils.isEmpty(registerConfig.jwtToken)) {
            socketClient.addHeader("jwt-token", registerConfig.jwtToken);
        }
    }

    /**
     * 创建连接
     * @param registerConfig 注册参数
     * @param reconnect 是否重连
     */
    private void connection(RegisterConfig registerConfig, boolean reconnect) {
        // Stored before the callback so that initSocketClient and later reconnects from onClose
        // read this config.
        this.registerConfig = registerConfig;
        reconnectUtils.connect(reconnect, new ReconnectUtils.Callback() {
            @Override
            public void callback() throws Exception {
                initSocketClient();
                // An open socket is only closed here, and the code it closes with decides in
                // onClose whether a reconnect follows. A closed socket needs reconnect, and one
                // never opened uses connect.
                if (socketClient.isOpen()) {
                    socketClient.close();
                } else if (socketClient.isClosed()) {
                    // 重连
                    socketClient.reconnect();
                } else {
                    socketClient.connect();
                }
            }
        });
    }


    /**
     * 发送消息
     * @param method   方法
     * @param clientId 客户端id
     * @param data     数据
     * @param ack      ack
     */
    private void send(String method, String clientId, String data, Emitter.Ack ack) {
        // 生成消息ID
        String messageId = null;
        // Only sends with an ack get an id; others go out with a null id and expect no reply.
        if (ack != null) {
            messageId = UUID.randomUUID().toString();
        }
        // ack != null 才处理返回
        if (ack != null && (socketClient == null || !socketClient.isOpen())) {
            // With an ack but no open socket, the ack is answered at once with the not-connected
            // return code and nothing is sent or queued.
            ack.call(new Message(messageId, MessageUtils.createReturn(MessageConstant.RETURN_CPDE_NOT_CONNECTED, "未连接服务器!")));
            return;
        }
        // 创建消息并发送
        String message = MessageUtils.createRequest(messageId, method, clientId, data);
        // 是否处理返回: registered before sending, so an answer at once finds it
        if (ack != null) new HandleTimeOut(messageId, ack);
        // Without an ack, a send while disconnected is simply not transmitted, and the caller gets
        // no signal.
        if (socketClient != null && socketClient.isOpen()) {
            socketClient.send(message);
        }
    }

    /**
     * 消息接收处理
     * @param message message
     */
    private void message(String message) {
        LoggerUtils.d("message", message);
        try {
            // A missing or non-integer type, or a request without a method, throws JSONException,
            // and the whole message is only logged.
            JSONObject jsonObject = new JSONObject(message);
            ReceiveMessage receiveMessage = new ReceiveMessage();
            if (jsonObject.has("id")) {
                receiveMessage.id = jsonObject.getString("id");
            }
            receiveMessage.type = jsonObject.getInt("type");
            if (jsonObject.has("data")) {
                receiveMessage.data = jsonObject.getString("data");
            }
            // 根据消息类型处理
            if (MessageConstant.MESSAGE_TYPE_REQUEST == receiveMessage.type) {
                // 请求
                String method = jsonObject.getString("method");
                Emitter.Listener listener = ListenerUtils.getListener(Emitter.Listener.class, method, methodMap);
                if (listener == null) {
                    LoggerUtils.e(TAG, "消息处理错误，没有订阅【" + method + "】");
                    return;
                }
                // 接收方法
                Emitter.Accept accept = new Emitter.Accept() {
                    @Override
                    public void call(String s) {
                        // The reply goes out only if the request carried an id; without an id, the
                        // Listener's answer is dropped.
                        if (socketClient == null || socketClient.isClosed()) {
                            LoggerUtils.e(TAG, "未连接服务器!");
                            return;
                        }
                        if (!StringUtils.isEmpty(receiveMessage.id)) {
                            socketClient.send(MessageUtils.createResponse(receiveMessage.id, s));
                        }
                    }
                };
                listener.call(new Message(receiveMessage.id, receiveMessage.data), accept);
            } else if (MessageConstant.MESSAGE_TYPE_RESPONSE == receiveMessage.type) {
                // 返回
                // Taken out in one step, so a timeout at the same moment can't take it too.
                Response response = responseMap.remove(receiveMessage.id);
                if (response == null) {
                    LoggerUtils.e(TAG, "消息丢弃，没有接收返回【" + receiveMessage.id + "】");
                } else {
                    // 取消定时器
                    response.timer.cancel();
                    // 调用ack
                    response.ack.call(new Message(receiveMessage.id, receiveMessage.data));
                }
            }
        } catch (JSONException e) {
            LoggerUtils.e(TAG, "消息处理错误！" + message, e);
        }
    }

    /**
     * 连接
     * @param registerConfig registerConfig
     */
    public void connection(RegisterConfig registerConfig) {
        connection(registerConfig, false);
    }

    /**
     * 发送消息
     * @param method 方法
     * @param data   数据
     */
    public void emit(String method, String data) {
        send(method, null, data, null);
    }

    /**
     * 发送消息
     * @param method 方法
     * @param data   数据
     * @param ack    ack
     */
    public void emit(String method, String data, Emitter.Ack ack) {
        send(method, null, data, ack);
    }

    /**
     * 发送消息
     * @param method   方法
     * @param clientId 客户端ID
     * @param data     数据
     * @param ack      ack
     */
    public void emit(String method, String clientId, String data, Emitter.Ack ack) {
        send(method, clientId, data, ack);
    }

    public void on(String method, Emitter emitter) {
        methodMap.put(method, emitter);
    }

    /**
     * 处理超时返回
     */
    public class HandleTimeOut extends Timer {
        public HandleTimeOut(final String id, Emitter.Ack ack) {
            // 默认10秒超时，按待返回数量递增
            int delay = (int) ((responseMap.size() * 0.1 + 10.0) * 1000);
            schedule(new TimerTask() {
                @Override
                public void run() {
                    Response response = responseMap.remove(id);
                    if (response != null) {
                        // ends this request's timer thread
                        response.timer.cancel();
                        response.ack.call(new Message(id, MessageUtils.createReturn(MessageConstant.RETURN_CPDE_TIME_OUT, "超时无回应！")));
                    }
                }
            }, delay);
            // Once stored under the id, either the response path or the timer task can remove the
            // entry, and only the one that removes it calls the ack.
            responseMap.put(id, new Response(this, ack));
        }
    }

    /**
     * Holder class: its static field is created when Instance is first used, normally on the first
     * call to instance().
     */
    public static class Instance {
        private static final HandleSocketClient instance = new HandleSocketClient();

        private Instance() {
        }
    }
}
