/*
 * Keeps one process-wide call endpoint. init subscribes to UDP messages of the call type, and
 * handleMessage routes each decoded UDPModel to the single current HandleUDPCall, sends the ack
 * the protocol expects and tells every registered UDPListener on the main thread. The public
 * methods start, consume, answer, hang up or release that call, and at most one exists at a time,
 * so release() must run before call() can start another. It also serves as the HandleUDPCallback
 * that turns media and hang-up events into UDPState notices.
 */
package com.media.rtc.media.udp;

import android.content.Context;

import com.media.rtc.media.udp.constant.UDPCallConstant;
import com.media.rtc.media.udp.listener.UDPListener;
import com.media.rtc.media.udp.listener.state.UDPState;
import com.media.rtc.media.udp.model.UDPModel;
import com.media.rtc.media.udp.utils.UDPMessageUtils;
import com.media.rtc.udp.UDPHelper;
import com.media.rtc.webrtc.PeerFactoryHelper;
import com.media.rtc.webrtc.peer.Peer;
import com.web.socket.emitter.Emitter;
import com.web.socket.message.MessageConstant;
import com.web.socket.message.models.Message;
import com.web.socket.utils.LoggerUtils;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.webrtc.MediaStream;

public class UDPCall implements HandleUDPCallback {
    private final String TAG = UDPCall.class.getSimpleName();

    /**
     * Holder class: the JVM creates the instance once, the first time instance() touches this
     * class, under class-initialization locking.
     */
    public static class Instance {
        private static final UDPCall instance = new UDPCall();

        private Instance() {
        }
    }

    public static UDPCall instance() {
        return Instance.instance;
    }

    //上下文
    private Context context;
    //当前呼叫对象
    public HandleUDPCall handleUDPCall;
    //管理回调
    private final List<UDPListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * 发送返回值信息
     */
    private void sendAck(String callId, String clientId, String type, int code, String data) throws JSONException {
        // Acks go back to the sender's clientId with the original call id, so the sender can match
        // them to its call.
        String message = UDPMessageUtils.createAck(callId, type, code, data);
        UDPHelper.instance().emit(UDPCallConstant.MEAAGE_TYPE, clientId, message);
    }

    /**
     * 接受消息并处理
     */
    private void handleMessage(Message message) {
        LoggerUtils.e(TAG, "messgae: " + message.toString());
        try {
            // Messages whose call id does not match the current call are ignored by most branches;
            // only offer and answer reply, with busy or non-existent codes.
            UDPModel udpMessage = new UDPModel(message.data);
            if (UDPCallConstant.UDP_MESSAGE_TYPE_OFFER.equals(udpMessage.type)) {//呼叫
                // A repeated offer for the current call is acked again without creating a second
                // HandleUDPCall, since the caller resends until it gets an ack.
                if (handleUDPCall == null || udpMessage.callId.equals(handleUDPCall.callId)) {
                    sendAck(udpMessage.callId, udpMessage.clientId, UDPCallConstant.UDP_MESSAGE_TYPE_OFFER_ACK, MessageConstant.RETURN_CPDE_SUCCESS, null);
                    if (handleUDPCall == null) {
                        //创建为当前视频通话
                        handleUDPCall = new HandleUDPCall(context, udpMessage, this);
                        for (final UDPListener listener : listeners) {
                            // Each notice is posted through the call's main-thread handler, so
                            // listeners run on the main looper; the Offer notice carries the
                            // caller's id and the message data.
                            handleUDPCall.mainThread(() -> listener.onUDPListener(new UDPState.Offer(udpMessage.clientId, udpMessage.data)));
                        }
                    }
                } else {
                    sendAck(udpMessage.callId, udpMessage.clientId, UDPCallConstant.UDP_MESSAGE_TYPE_OFFER_ACK, MessageConstant.RETURN_CODE_BUSY, null);
                }
            } else if (UDPCallConstant.UDP_MESSAGE_TYPE_OFFER_ACK.equals(udpMessage.type)) {//来电返回
                if (handleUDPCall != null && udpMessage.callId.equals(handleUDPCall.callId)) {
                    // Listeners hear only about acks that offerAck accepts as new.
                    if (handleUDPCall.offerAck(udpMessage)) {
                        for (final UDPListener listener : listeners) {
                            handleUDPCall.mainThread(() -> listener.onUDPListener(new UDPState.OfferAck(udpMessage.code, udpMessage.data)));
                        }
                    }
                }
            } else if (UDPCallConstant.UDP_MESSAGE_TYPE_CONSUME.equals(udpMessage.type)) {//信令转发
                if (handleUDPCall != null && udpMessage.callId.equals(handleUDPCall.callId)) {
                    // The answer description is applied before the ack is sent, and every copy is
                    // acked so the sender can mark its consume as done.
                    handleUDPCall.onConsume(udpMessage);
                    sendAck(udpMessage.callId, udpMessage.clientId, UDPCallConstant.UDP_MESSAGE_TYPE_CONSUME_ACK, MessageConstant.RETURN_CPDE_SUCCESS, null);
                }
            } else if (UDPCallConstant.UDP_MESSAGE_TYPE_CONSUME_ACK.equals(udpMessage.type)) {//信令转发确认
                if (handleUDPCall != null && udpMessage.callId.equals(handleUDPCall.callId)) {
                    handleUDPCall.consumeAck(udpMessage);
                }
            } else if (UDPCallConstant.UDP_MESSAGE_TYPE_ANSWER.equals(udpMessage.type)) {//回复电话
                if (handleUDPCall != null && udpMessage.callId.equals(handleUDPCall.callId)) {
                    // Accepted while still calling, or once connected only from clients.get(0),
                    // which after onAnswer is the peer that answered first; anyone else gets busy.
                    // Resent answers from that peer are acked again, but onAnswer returns false
                    // for them, so listeners are told once.
                    if (UDPCallConstant.CALL_STATE_CALLING.equals(handleUDPCall.state) || udpMessage.clientId.equals(handleUDPCall.clients.get(0))) {
                        sendAck(udpMessage.callId, udpMessage.clientId, UDPCallConstant.UDP_MESSAGE_TYPE_ANSWER_ACK, MessageConstant.RETURN_CPDE_SUCCESS, null);
                        if (handleUDPCall.onAnswer(udpMessage)) {
                            for (final UDPListener listener : listeners) {
                                handleUDPCall.mainThread(() -> listener.onUDPListener(new UDPState.Answer()));
                            }
                        }
                    } else {
                        sendAck(udpMessage.callId, udpMessage.clientId, UDPCallConstant.UDP_MESSAGE_TYPE_ANSWER_ACK, MessageConstant.RETURN_CODE_BUSY, null);
                    }
                } else {
                    sendAck(udpMessage.callId, udpMessage.clientId, UDPCallConstant.UDP_MESSAGE_TYPE_ANSWER_ACK, MessageConstant.RETURN_CPDE_NON_EXIST, null);
                }
            } else if (UDPCallConstant.UDP_MESSAGE_TYPE_ANSWER_ACK.equals(udpMessage.type)) {//回复电话返回
                if (handleUDPCall != null && udpMessage.callId.equals(handleUDPCall.callId)) {
                    // On the called side only acks that arrive while the state is still calling
                    // are handled; once it has left calling, later acks are dropped without
                    // notice.
                    if (!UDPCallConstant.CALL_STATE_CALLING.equals(handleUDPCall.state)) {
                        return;
                    }
                    if (handleUDPCall.answerAck(udpMessage)) {
                        for (final UDPListener listener : listeners) {
                            handleUDPCall.mainThread(() -> listener.onUDPListener(new UDPState.AnswerAck(udpMessage.code, udpMessage.data)));
                        }
                    }
                }
            } else if (UDPCallConstant.UDP_MESSAGE_TYPE_HANG_UP.equals(udpMessage.type)) {//挂断
                if (handleUDPCall != null && udpMessage.callId.equals(handleUDPCall.callId)) {
                    // The call object stays assigned after a hang-up; it is cleared only by
                    // release().
                    handleUDPCall.onHangUp(udpMessage);
                    for (final UDPListener listener : listeners) {
                        handleUDPCall.mainThread(() -> listener.onUDPListener(new UDPState.HangUp(udpMessage.clientId, udpMessage.code, udpMessage.data)));
                    }
                }
            }
        } catch (JSONException e) {
            LoggerUtils.e("error", e.getMessage(), e);
        }
    }

    //===========================外部调用，开始===============================    

    /**
     * 初始化
     */
    public void init(Context context) {
        // Must run before call(), since each new HandleUDPCall is built with this context.
        this.context = context;
        UDPHelper.instance().on(UDPCallConstant.MEAAGE_TYPE, new Emitter.Listener() {
            @Override
            public void call(Message message, Emitter.Accept accept) {
                UDPCall.this.handleMessage(message);
            }
        });
    }

    /**
     * 添加监听器
     */
    public void addListener(UDPListener callback) {
        // Duplicates are ignored; the copy-on-write list lets the notify loops iterate a snapshot
        // while listeners are added or removed.
        if (!listeners.contains(callback)) {
            listeners.add(callback);
        }
    }

    /**
     * 移除监听器
     */
    public void removeListener(UDPListener callback) {
        listeners.remove(callback);
    }

    @Override
    public void onLocalCallback(final Peer peer, final PeerFactoryHelper factoryHelper) {
        // HandleUDPCall posts these callbacks to the main thread before they reach here, so
        // listeners are called directly.
        for (final UDPListener listener : listeners) {
            listener.onUDPListener(new UDPState.LocalMedia(peer, factoryHelper));
        }
    }

    @Override
    public void onRemoteCallback(Peer peer, MediaStream mediaStream) {
        for (final UDPListener listener : listeners) {
            listener.onUDPListener(new UDPState.RemoteMedia(peer, mediaStream));
        }
    }

    @Override
    public void onHangUp(String clientId, int code, String err) {
        for (final UDPListener listener : listeners) {
            listener.onUDPListener(new UDPState.HangUp(clientId, code, err));
        }
    }

    /**
     * 创建对象并通知
     */
    public void call(String... peerIds) throws Exception {
        // Only one call at a time: a second call() throws until release() clears handleUDPCall. A
        // random UUID becomes the call id that every reply must echo.
        if (handleUDPCall == null) {
            if (peerIds != null) {
                UDPModel message = new UDPModel();
                message.callId = UUID.randomUUID().toString();
                message.clientIds = peerIds;
                handleUDPCall = new HandleUDPCall(context, message, this);
                handleUDPCall.offer();
            } else {
                throw new Exception("呼叫对象必须存在！");
            }
        } else {
            throw new Exception("当前正在呼叫中!");
        }
    }

    /**
     * 回复
     */
    public void consume() {
        if (handleUDPCall != null) {
            handleUDPCall.consume();
        }
    }

    /**
     * 回复
     */
    public void answer() {
        if (handleUDPCall != null) {
            handleUDPCall.answer();
        }
    }

    /**
     * 挂断
     */
    public void hangUp() {
        if (handleUDPCall != null) {
            handleUDPCall.hangUp();
        }
    }

    /**
     * 释放当前正在视频通话的对象
     */
    public void release() {
        if (handleUDPCall != null) {
            // destroy() stops the timer and frees media; the field is then cleared so
            // handleMessage treats the next offer as a new call.
            handleUDPCall.destroy();
        }
        handleUDPCall = null;
    }
    //===========================外部调用，结束===============================
}
