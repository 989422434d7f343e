/*
 * Keeps one process-wide P2P call session and turns the socket's P2P messages into calls on that
 * session, acks back to the peer and state events for registered listeners. init must run first:
 * it stores the Context used to build sessions and subscribes to the socket and to registration
 * results. A session (handleP2PCall) is created either by call() for an outgoing call or by an
 * incoming offer, and every later message is matched against its callId. While the field is
 * non-null no other call can start, and only release() sets it back to null.
 */
package com.media.rtc.media.p2p;

import android.content.Context;

import com.media.rtc.HandleRegister;
import com.media.rtc.listener.RegisterListener;
import com.media.rtc.media.p2p.constant.P2PCallConstant;
import com.media.rtc.media.p2p.listener.P2PListener;
import com.media.rtc.media.p2p.listener.state.P2PState;
import com.media.rtc.media.p2p.model.IceCandidateModel;
import com.media.rtc.media.p2p.model.P2PModel;
import com.media.rtc.media.p2p.utils.P2PMessageUtils;
import com.media.rtc.webrtc.PeerFactoryHelper;
import com.media.rtc.webrtc.peer.Peer;
import com.web.socket.HandleSocketClient;
import com.web.socket.emitter.Emitter;
import com.web.socket.message.MessageConstant;
import com.web.socket.message.models.Message;
import com.web.socket.utils.LoggerUtils;
import com.web.socket.utils.StringUtils;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.webrtc.MediaStream;

public class P2PCall implements HandleP2PCallback {
    private final String TAG = P2PCall.class.getSimpleName();

    private Context context;
    /**
     * Copy-on-write, so a listener can add or remove itself while a notification loop runs; each
     * loop works on a snapshot of the list.
     */
    private final List<P2PListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Null means idle. While set, call() throws, and an offer carrying a different callId is
     * answered with a busy ack.
     */
    public HandleP2PCall handleP2PCall;

    /**
     * Holder-class idiom: the single instance is built when Instance is first loaded, which the
     * JVM does once and thread-safely.
     */
    public static P2PCall instance() {
        return P2PCall.Instance.instance;
    }

    public static class Instance {
        private static final P2PCall instance = new P2PCall();

        private Instance() {}
    }

    /**
     * 发送ack确认包
     *
     * @param callId call id
     * @param type   ack type
     * @param code   return code, see {@link MessageConstant}
     * @param data   return data
     * @throws JSONException when create ack message error
     */
    private void sendAck(String callId, String type, int code, String data) throws JSONException {
        // A null or empty data argument leaves the "data" key out of the ack entirely.
        String message = P2PMessageUtils.createAck(callId, type, code, data);
        HandleSocketClient.instance().emit(P2PCallConstant.MEAAGE_TYPE, message);
    }

    private void handleMessage(Message message) {
        LoggerUtils.e(TAG, "message: " + message.toString());
        try {
            // Parsing errors here and in the branches below end up in the JSONException catch,
            // which only logs them, so a malformed message is dropped without any ack.
            P2PModel model = new P2PModel(message.data);
            if (P2PCallConstant.P2P_MESSAGE_TYPE_OFFER.equals(model.type)) {
                // With session "a" active, an offer for "b" gets a BUSY ack and is ignored. A
                // repeated offer for "a" reuses the session and is acked as success again.
                if (handleP2PCall != null && !model.callId.equals(handleP2PCall.callId)) {
                    sendAck(model.callId, P2PCallConstant.P2P_MESSAGE_TYPE_OFFER_ACK, MessageConstant.RETURN_CODE_BUSY, null);
                    return;
                }

                if (handleP2PCall == null)
                    handleP2PCall = new HandleP2PCall(this.context, model, this);

                sendAck(model.callId, P2PCallConstant.P2P_MESSAGE_TYPE_OFFER_ACK, MessageConstant.RETURN_CPDE_SUCCESS, null);
                // Listener callbacks are posted through the session's mainThread, and each lambda
                // captures the parsed model.
                for (P2PListener listener : listeners) {
                    handleP2PCall.mainThread(() -> {
                        listener.onP2PListener(new P2PState.Offer(model.clientId, model.data));
                    });
                }
            } else if (P2PCallConstant.P2P_MESSAGE_TYPE_OFFER_ACK.equals(model.type)) {
                // Acks for an unknown or stale callId are dropped silently. Answer, ICE and
                // heartbeat messages for such a callId are instead answered with NON_EXIST.
                if (handleP2PCall == null || !model.callId.equals(handleP2PCall.callId))
                    return;
                handleP2PCall.offerAck(model);

                for (P2PListener listener : listeners) {
                    handleP2PCall.mainThread(() -> {
                        listener.onP2PListener(new P2PState.OfferAck(model.code, model.data));
                    });
                }
            } else if (P2PCallConstant.P2P_MESSAGE_TYPE_ANSWER.equals(model.type)) {
                if (handleP2PCall == null || !model.callId.equals(handleP2PCall.callId)) {
                    sendAck(model.callId, P2PCallConstant.P2P_MESSAGE_TYPE_ANSWER_ACK, MessageConstant.RETURN_CPDE_NON_EXIST, null);
                    return;
                }

                // The success ack is emitted before connect runs, so the peer gets it even if
                // connect then throws.
                sendAck(model.callId, P2PCallConstant.P2P_MESSAGE_TYPE_ANSWER_ACK, MessageConstant.RETURN_CPDE_SUCCESS, null);
                handleP2PCall.connect(model);

                for (P2PListener listener : listeners) {
                    handleP2PCall.mainThread(() -> {
                        listener.onP2PListener(new P2PState.Answer());
                    });
                }
            } else if (P2PCallConstant.P2P_MESSAGE_TYPE_ANSWER_ACK.equals(model.type)) {
                if (handleP2PCall == null || !model.callId.equals(handleP2PCall.callId))
                    return;
                handleP2PCall.answerAck(model);

                for (P2PListener listener : listeners) {
                    handleP2PCall.mainThread(() -> {
                        listener.onP2PListener(new P2PState.AnswerAck(model.code, model.data));
                    });
                }
            } else if (P2PCallConstant.P2P_MESSAGE_TYPE_ICE_CANDIDATE.equals(model.type)) {
                if (handleP2PCall == null || !model.callId.equals(handleP2PCall.callId)) {
                    sendAck(model.callId, P2PCallConstant.P2P_MESSAGE_TYPE_ICE_CANDIDATE_ACK, MessageConstant.RETURN_CPDE_NON_EXIST, null);
                    return;
                }

                // The candidate's iceId is read from the message data and returned as the data of
                // the success ack sent below.
                IceCandidateModel iceCandidateModel = P2PMessageUtils.iceCandidateModel(model.data);
                handleP2PCall.onIceCandidate(iceCandidateModel);

                sendAck(model.callId, P2PCallConstant.P2P_MESSAGE_TYPE_ICE_CANDIDATE_ACK, MessageConstant.RETURN_CPDE_SUCCESS, iceCandidateModel.iceId);
            } else if (P2PCallConstant.P2P_MESSAGE_TYPE_ICE_CANDIDATE_ACK.equals(model.type)) {
                if (handleP2PCall == null || !model.callId.equals(handleP2PCall.callId))
                    return;

                handleP2PCall.iceCandidateAck(model);
            } else if (P2PCallConstant.P2P_MESSAGE_TYPE_HEARTBEAT.equals(model.type)) {
                if (handleP2PCall == null || !model.callId.equals(handleP2PCall.callId)) {
                    sendAck(model.callId, P2PCallConstant.P2P_MESSAGE_TYPE_HEARTBEAT_ACK, MessageConstant.RETURN_CPDE_NON_EXIST, null);
                    return;
                }

                sendAck(model.callId, P2PCallConstant.P2P_MESSAGE_TYPE_HEARTBEAT_ACK, MessageConstant.RETURN_CPDE_SUCCESS, null);
                // Heartbeats are acked first and then reported to the session, which has no
                // listener event.
                handleP2PCall.heartbeat();
            } else if (P2PCallConstant.P2P_MESSAGE_TYPE_HANG_UP.equals(model.type)) {
                // This only notifies listeners. handleP2PCall is not cleared here, so release() is
                // still needed before a new call can start.
                if (handleP2PCall == null || !model.callId.equals(handleP2PCall.callId)) {
                    return;
                }
                for (P2PListener listener : listeners) {
                    handleP2PCall.mainThread(() -> listener.onP2PListener(new P2PState.HangUp(model.code, model.data)));
                }
            }
        } catch (JSONException e) {
            LoggerUtils.e("error", e.getMessage(), e);
        }
    }

    // region #API

    public void init(Context context) {
        // Must be set before call() or an incoming offer, because every HandleP2PCall is built
        // with this Context.
        this.context = context;

        HandleRegister.instance().addListener(new RegisterListener() {
            @Override
            public void onRegister(int code, String message) {
                // After a successful re-registration the active session is asked to resend, and
                // nothing happens while idle.
                if (code == MessageConstant.RETURN_CPDE_SUCCESS && handleP2PCall != null) {
                    handleP2PCall.resend();
                }
            }
        });

        // Every message of the P2P type goes to handleMessage; the accept argument is never used.
        HandleSocketClient.instance().on(P2PCallConstant.MEAAGE_TYPE, new Emitter.Listener() {
            @Override
            public void call(Message message, Emitter.Accept accept) {
                handleMessage(message);
            }
        });
    }

    public void addListener(P2PListener listener) {
        // contains() prevents the same listener from being notified twice per event.
        if (!listeners.contains(listener))
            this.listeners.add(listener);
    }

    public void removeListener(P2PListener listener) {
        this.listeners.remove(listener);
    }

    @Override
    public void onLocalCallback(Peer peer, PeerFactoryHelper peerFactoryHelper) {
        // Callbacks from the session notify listeners directly on the calling thread, unlike
        // handleMessage, which posts through mainThread.
        for (P2PListener listener : listeners) {
            listener.onP2PListener(new P2PState.LocalMedia(peer, peerFactoryHelper));
        }
    }

    @Override
    public void onRemoteCallback(Peer peer, MediaStream mediaStream) {
        for (P2PListener listener : listeners) {
            listener.onP2PListener(new P2PState.RemoteMedia(peer, mediaStream));
        }
    }

    @Override
    public void onHangUp(String clientId, int code, String data) {
        for (P2PListener listener : listeners) {
            listener.onP2PListener(new P2PState.HangUp(code, data));
        }
    }

    /**
     * 发起呼叫，参数不能为空
     *
     * @param clientId callee client id
     */
    public void call(String clientId) throws Exception {
        // Example: call("b") while idle creates a session with a fresh UUID callId and sends an
        // offer. A second call("c") before release() throws "already calling".
        if (handleP2PCall == null) {
            // A null or empty clientId throws instead of creating a session.
            if (!StringUtils.isEmpty(clientId)) {
                P2PModel model = new P2PModel();
                model.callId = UUID.randomUUID().toString();
                model.clientId = clientId;
                handleP2PCall = new HandleP2PCall(this.context, model, this);
                handleP2PCall.offer();
            } else {
                throw new Exception("呼叫对象必须存在！");
            }
        } else {
            throw new Exception("当前正在呼叫中!");
        }
    }

    /**
     * 应答
     */
    public void answer() {
        // Requires an existing session, normally created by an incoming offer, since handleP2PCall
        // is used without a null check.
        handleP2PCall.answer();
    }

    /**
     * 挂断
     */
    public void hangUp() {
        if (handleP2PCall != null)
            handleP2PCall.hangUp();
    }

    /**
     * 释放
     */
    public void release() {
        // The session is destroyed before the reference is dropped, and the field is nulled even
        // when it was already null, so the object returns to idle.
        if (handleP2PCall != null)
            handleP2PCall.destroy();
        this.handleP2PCall = null;
    }

    // endregion
}
