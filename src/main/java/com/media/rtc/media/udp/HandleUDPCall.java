/*
 * Runs one UDP-signalled call for either the calling or the called side. It keeps the peer list,
 * drives HandleMedia to produce offers or consume a received description, and emits the resulting
 * signalling through UDPHelper. Offer, consume and answer messages are recorded in a resend table
 * keyed by message type and peer until the matching ack marks them done. A 60-second main-thread
 * timer reports a time-out hang-up unless connect() cancels it, and every HandleUDPCallback notice
 * is posted through mainThread().
 */
package com.media.rtc.media.udp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.media.rtc.media.HandleMedia;
import com.media.rtc.media.MediaCallback;
import com.media.rtc.media.udp.constant.UDPCallConstant;
import com.media.rtc.media.udp.model.ResendModel;
import com.media.rtc.media.udp.model.UDPModel;
import com.media.rtc.media.udp.utils.UDPMessageUtils;
import com.media.rtc.udp.UDPHelper;
import com.media.rtc.webrtc.PeerFactoryHelper;
import com.media.rtc.webrtc.peer.Peer;
import com.web.socket.message.MessageConstant;
import com.web.socket.utils.LoggerUtils;
import com.web.socket.utils.StringUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.webrtc.MediaStream;
import org.webrtc.SessionDescription;

public class HandleUDPCall extends MediaCallback {
    public String callId;
    private HandleMedia handleMedia;
    /**
     * Read from UDPHelper's configuration when the object is built; it is the id passed with every
     * onHangUp notice this class raises.
     */
    public String clientId = UDPHelper.instance().udpConfig.clientId;
    //所有人员
    public final Vector<String> clients = new Vector<>();
    //描述
    private final String description;
    //状态
    public String state = UDPCallConstant.CALL_STATE_CALLING;
    //重发队列
    private final Hashtable<String, HashMap<String, ResendModel>> resends = new Hashtable<>();

    /**
     * For an outgoing call clientIds lists every callee; for an incoming offer only the sender's
     * clientId is stored, so on the called side clients.get(0) is the caller. handler is already
     * set when the time-out is queued, because Java runs all field initializers, even those
     * written below, before the constructor body.
     */
    public HandleUDPCall(Context context, UDPModel message, HandleUDPCallback callback) {
        this.callId = message.callId;
        if (message.clientIds != null) {
            clients.addAll(Arrays.asList(message.clientIds));
        } else {
            clients.add(message.clientId);
        }
        this.description = message.description;
        this.handleUDPCallback = callback;
        this.handleMedia = new HandleMedia(context, this, UDPCallConstant.MEAAGE_TYPE);
        handler.sendEmptyMessageDelayed(HANDLER_KEY_CONNECT_TIME_OUT, CALL_TIME_OUT);
    }

    private final int CALL_TIME_OUT = 60 * 1000;
    private final int HANDLER_KEY_CONNECT_TIME_OUT = 1;
    private HandleUDPCallback handleUDPCallback;
    //主线程handler
    private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if (msg.what == HANDLER_KEY_CONNECT_TIME_OUT) {
                // Only reports the time-out with this side's clientId; nothing is released here.
                handleUDPCallback.onHangUp(clientId, MessageConstant.RETURN_CPDE_TIME_OUT, "连接超时！");
            }
            return false;
        }
    });

    /**
     * 添加重发任务
     */
    private void addResend(String messageType, String clientId, String message) {
        // The per-type map is created on first use. A repeat for the same type and peer raises
        // count and replaces the stored text, and state 0 marks the entry pending again even if an
        // ack had already set it to 1.
        HashMap<String, ResendModel> resendList = resends.get(messageType);
        if (resendList == null) {
            resendList = new HashMap<>();
        }
        ResendModel resendModel = resendList.get(clientId);
        if (resendModel == null) {
            resendModel = new ResendModel();
        } else {
            resendModel.count++;
        }
        resendModel.state = 0;
        resendModel.data = message;
        resendList.put(clientId, resendModel);
        resends.put(messageType, resendList);
    }

    /**
     * 移除重发任务
     */
    private void removeResend(String messageType, String clientId) {
        HashMap<String, ResendModel> resendList = resends.get(messageType);
        if (resendList != null) {
            ResendModel resendModel = resendList.get(clientId);
            if (resendModel != null) {
                // Entries are marked with state 1 rather than removed, so offerAck and answerAck
                // can recognise a later duplicate ack as already handled.
                resendModel.state = 1;
            }
        }
    }

    /**
     * Each send helper emits at once and then records the message as pending under its own type,
     * so resend() can repeat it until the matching ack arrives.
     */
    private void sendOffer(String clientId, String message) {
        UDPHelper.instance().emit(UDPCallConstant.MEAAGE_TYPE, clientId, message);
        addResend(UDPCallConstant.UDP_MESSAGE_TYPE_OFFER, clientId, message);
    }

    private void sendConsume(String clientId, String message) {
        UDPHelper.instance().emit(UDPCallConstant.MEAAGE_TYPE, clientId, message);
        addResend(UDPCallConstant.UDP_MESSAGE_TYPE_CONSUME, clientId, message);
    }

    private void sendAnswer(String clientId, String message) {
        UDPHelper.instance().emit(UDPCallConstant.MEAAGE_TYPE, clientId, message);
        addResend(UDPCallConstant.UDP_MESSAGE_TYPE_ANSWER, clientId, message);
    }

    /**
     * 打通连接
     */
    private void connect(UDPModel message) {
        // Only the first call changes state and cancels the queued time-out; repeated calls do
        // nothing.
        if (!UDPCallConstant.CALL_STATE_CONNECT.equals(state)) {
            state = UDPCallConstant.CALL_STATE_CONNECT;
            handler.removeMessages(HANDLER_KEY_CONNECT_TIME_OUT);
        }
    }

    @Override
    public void onLocalCallback(Peer peer, PeerFactoryHelper factoryHelper) {
        mainThread(() -> handleUDPCallback.onLocalCallback(peer, factoryHelper));
    }

    @Override
    public void onRemoteCallback(Peer peer, MediaStream mediaStream) {
        mainThread(() -> handleUDPCallback.onRemoteCallback(peer, mediaStream));
    }

    @Override
    public void onOffer(Peer p, String desc) {
        try {
            // Wraps the local offer description in a call message for this call id and sends it,
            // with resend tracking, to the id the Peer carries.
            String message = UDPMessageUtils.createCall(callId, desc);
            sendOffer(p.id, message);
        } catch (Exception e) {
            LoggerUtils.e("error", e.getMessage(), e);
        }
    }

    @Override
    public void onAnswer(Peer p, String desc) {
        try {
            // On the called side the local answer description travels as a consume message to
            // clients.get(0), the caller; unlike onOffer, a failure here also reports a
            // system-error hang-up.
            String message = UDPMessageUtils.createConsume(callId, desc);
            sendConsume(clients.get(0), message);
        } catch (Exception e) {
            LoggerUtils.e("answer:error", e.getMessage(), e);
            mainThread(() -> handleUDPCallback.onHangUp(clientId, MessageConstant.RETURN_CPDE_SYSTEM, e.getMessage()));
        }
    }

    /**
     * 将代码放到主线程中
     */
    public void mainThread(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * 重发机制
     */
    public void resend() {
        // For each entry with state 0, state is first set to 1 and then the matching send helper
        // re-emits the stored text. That helper calls addResend, which sets state back to 0 and
        // raises count, so the entry stays pending until removeResend runs. Entries already at
        // state 1 are skipped.
        Iterator<Map.Entry<String, HashMap<String, ResendModel>>> entries = resends.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, HashMap<String, ResendModel>> entry = entries.next();
            for (Map.Entry<String, ResendModel> item : entry.getValue().entrySet()) {
                if (item.getValue().state == 0) {
                    item.getValue().state = 1;
                    if (UDPCallConstant.UDP_MESSAGE_TYPE_OFFER.equals(entry.getKey())) {
                        sendOffer(item.getKey(), item.getValue().data);
                    } else if (UDPCallConstant.UDP_MESSAGE_TYPE_CONSUME.equals(entry.getKey())) {
                        sendConsume(item.getKey(), item.getValue().data);
                    } else if (UDPCallConstant.UDP_MESSAGE_TYPE_ANSWER.equals(entry.getKey())) {
                        sendAnswer(item.getKey(), item.getValue().data);
                    }
                }
            }
        }
    }

    //======================================呼叫========================================>>>       

    /**
     * 呼叫 offer
     * 作为主叫
     */
    public void offer() throws Exception {
        for (String client : clients) {
            handleMedia.producer(client, true);
        }
    }

    /**
     * 呼叫 offerAck
     * 作为主叫
     */
    public boolean offerAck(UDPModel message) {
        // An entry already at state 1 means an ack from this peer was handled before, so the
        // repeat returns false and listeners are not told twice. Any other ack marks the entry
        // done; a failure code drops that callee, and losing the last one reports a hang-up
        // carrying the callee's code and data.
        HashMap<String, ResendModel> resendOffer = resends.get(UDPCallConstant.UDP_MESSAGE_TYPE_OFFER);
        if (resendOffer != null) {
            ResendModel resendModel = resendOffer.get(message.clientId);
            if (resendModel != null && resendModel.state == 1) {
                return false;
            }
        }
        removeResend(UDPCallConstant.UDP_MESSAGE_TYPE_OFFER, message.clientId);
        if (message.code != MessageConstant.RETURN_CPDE_SUCCESS) {
            LoggerUtils.e("offerAck", message.clientId + ":" + message.code + ":" + message.data);
            clients.remove(message.clientId);
            if (clients.size() == 0) {
                mainThread(() -> handleUDPCallback.onHangUp(clientId, message.code, message.data));
            }
        }
        return true;
    }
    //============================================================<<<    


    //======================================呼叫========================================>>>       

    /**
     * 呼叫 consume
     * 作为被叫
     */
    public void consume() {
        handleMedia.consume(clientId, description);
    }

    /**
     * 呼叫 onConsume
     * 作为主叫
     */
    public void onConsume(UDPModel message) {
        // An empty description is ignored; otherwise the text is applied as the remote "answer" on
        // the peer keyed by the sender's clientId.
        if (!StringUtils.isEmpty(message.description)) {
            SessionDescription description = new SessionDescription(
                    SessionDescription.Type.fromCanonicalForm("answer"), message.description);
            handleMedia.setRemoteDescription(message.clientId, description);
        }
    }

    /**
     * 呼叫 consumeAck
     * 作为被叫
     */
    public void consumeAck(UDPModel message) {
        removeResend(UDPCallConstant.UDP_MESSAGE_TYPE_CONSUME, message.clientId);
    }
    //============================================================<<<    

    /**
     * 接受电话
     * 作为被叫
     */
    public void answer() {
        try {
            // The answer message carries only the call id and goes to clients.get(0), the caller,
            // with resend tracking.
            String message = UDPMessageUtils.createAnswer(callId);
            sendAnswer(clients.get(0), message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 接受 onAnswer
     * 作为主叫
     */
    public boolean onAnswer(UDPModel message) {
        // Only the first answer received while not connected is accepted: connect() stops the
        // time-out, then every other callee's media is released, the callee is removed through the
        // iterator and sent a hang-up. Example: with callees A, B, C and B answering first, A and
        // C get hang-ups and clients becomes [B]. A later answer returns false.
        if (!UDPCallConstant.CALL_STATE_CONNECT.equals(state)) {
            connect(message);
            try {
                String hangUpMessage = UDPMessageUtils.createHangUp(callId);
                Iterator<String> iterator = clients.iterator();
                while (iterator.hasNext()) {
                    String client = iterator.next();
                    if (client.equals(message.clientId)) {
                        continue;
                    }
                    //挂断电话
                    handleMedia.release(client);
                    iterator.remove();
                    //发送挂断消息
                    UDPHelper.instance().emit(UDPCallConstant.MEAAGE_TYPE, client,
                            hangUpMessage);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    /**
     * 接受 answerAck
     * 作为被叫
     */
    public boolean answerAck(UDPModel message) {
        // Same duplicate check as offerAck; only a success code moves the called side to the
        // connected state, while other codes just clear the pending answer.
        HashMap<String, ResendModel> resendAnswer = resends.get(UDPCallConstant.UDP_MESSAGE_TYPE_ANSWER);
        if (resendAnswer != null) {
            ResendModel resendModel = resendAnswer.get(message.clientId);
            if (resendModel != null && resendModel.state == 1) {
                return false;
            }
        }
        removeResend(UDPCallConstant.UDP_MESSAGE_TYPE_ANSWER, message.clientId);
        if (message.code == MessageConstant.RETURN_CPDE_SUCCESS) {
            connect(message);
        }
        return true;
    }

    /**
     * 挂断
     * 作为主叫、被叫
     */
    public void hangUp() {
        try {
            String message = UDPMessageUtils.createHangUp(callId);
            // Sends the hang-up once to each remaining peer, with no resend tracking and without
            // releasing local media; that is done by destroy().
            for (String client : clients) {
                //发送挂断消息
                UDPHelper.instance().emit(UDPCallConstant.MEAAGE_TYPE,
                        client, message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 挂断
     * 作为主叫、被叫
     */
    public void onHangUp(UDPModel message) {
        // Removes the sender from clients and releases its media; when no peer remains, the end is
        // reported with a success code and a null message.
        Iterator<String> iterator = clients.iterator();
        while (iterator.hasNext()) {
            String client = iterator.next();
            if (client.equals(message.clientId)) {
                iterator.remove();
                handleMedia.release(client);
            }
        }
        if (clients.size() == 0) {
            mainThread(() -> handleUDPCallback.onHangUp(clientId, MessageConstant.RETURN_CPDE_SUCCESS, null));
        }
    }

    /**
     * 销毁
     */
    @Override
    public void destroy() {
        // The handler is cleared first, so the queued time-out and any posted callbacks are
        // dropped before media and the resend table are released.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (handleMedia != null) {
            handleMedia.release();
        }
        handleMedia = null;
        handleUDPCallback = null;
        resends.clear();
        super.destroy();
    }

}
