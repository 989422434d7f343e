/*
 * Runs one door-call session over the socket signalling channel and a WebRTC media helper. The
 * constructor records the remote participants and arms a connect timeout and a heartbeat timeout
 * on a main-looper handler. Outgoing offer, answer, producer, consume and process messages are
 * emitted and also stored in a resend table keyed by type and client; the matching ack methods
 * mark entries done, and resend() re-emits those still pending. Local media goes from producer()
 * through onOffer to a producer message, whose ack carries the server's SDP answer, while
 * consume() pulls each remote participant's media. destroy() cancels timers and releases media.
 */
package com.media.rtc.media.door;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.media.rtc.media.HandleMedia;
import com.media.rtc.media.MediaCallback;
import com.media.rtc.media.door.constant.DoorCallConstant;
import com.media.rtc.media.door.model.ClientDescription;
import com.media.rtc.media.door.model.DoorModel;
import com.media.rtc.media.udp.model.ResendModel;
import com.media.rtc.media.door.utils.MessageUtils;
import com.media.rtc.webrtc.PeerFactoryHelper;
import com.media.rtc.webrtc.peer.Peer;
import com.web.socket.HandleSocketClient;
import com.web.socket.message.MessageConstant;
import com.web.socket.utils.LoggerUtils;
import com.web.socket.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.webrtc.MediaStream;
import org.webrtc.SessionDescription;

public class HandleDoorCall extends MediaCallback {
    /**
     * Read from the socket client's registration config when the object is built; identifies this
     * device and is kept out of clients.
     */
    public String clientId = HandleSocketClient.instance().registerConfig.clientId;
    private String state = DoorCallConstant.CALL_STATE_CALLING;
    private HandleMedia handleMedia;
    private final HandleDoorCallback handleDoorCallback;

    /**
     * Remote participants keyed by client id; the own id is never stored. On each entry mediaState
     * becomes 1 once that peer reports a producer, and 2 once consume has been requested.
     */
    private final Hashtable<String, ClientDescription> clients = new Hashtable<>();
    /**
     * Outer key is the message type, inner key the client id; state 0 means waiting for an ack and
     * eligible for resend, 1 means acknowledged or already re-sent.
     */
    private final Hashtable<String, HashMap<String, ResendModel>> resends = new Hashtable<>();//重发
    public String callId;
    public String initiator;

    /**
     * Milliseconds, so 60 seconds; used as the first delay of both timeouts.
     */
    private final int CALL_TIME_OUT = 60 * 1000;
    private final int HANDLER_KEY_CONNECT_TIME_OUT = 1;//超时-未接通
    private final int HANDLER_KEY_HEARTBEAT_TIME_OUT = 2;//超时-心跳
    /**
     * Bound to the main looper so timeouts and posted runnables reach handleDoorCallback on the UI
     * thread. Returning false lets the Handler's own handleMessage run as well.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if (msg.what == HANDLER_KEY_CONNECT_TIME_OUT) {
                // Connect timeout tells the server this side hangs up and then reports a time-out;
                // the heartbeat timeout below only reports and sends nothing.
                hangUp();
                handleDoorCallback.onHangUp(clientId, MessageConstant.RETURN_CPDE_TIME_OUT, "连接超时！");
            } else if (msg.what == HANDLER_KEY_HEARTBEAT_TIME_OUT) {
                handleDoorCallback.onHangUp(clientId, MessageConstant.RETURN_CPDE_TIME_OUT, "心跳超时！");
            }
            return false;
        }
    });

    /**
     * Example: own id "B", initiator "A", clientIds {"A","B","C"} gives clients {A, C}; a repeated
     * id collapses to one entry because put replaces it.
     */
    public HandleDoorCall(Context context, String callId, String initiator, String[] clientIds, HandleDoorCallback handleCallback) {
        handleMedia = new HandleMedia(context, this, DoorCallConstant.MEAAGE_TYPE);
        this.callId = callId;
        this.handleDoorCallback = handleCallback;

        this.initiator = initiator;
        if (!clientId.equals(this.initiator)) {
            ClientDescription clientDescription = new ClientDescription();
            clients.put(this.initiator, clientDescription);
        }
        for (String item : clientIds) {
            if (!item.equals(clientId)) {
                ClientDescription clientDescription = new ClientDescription();
                clients.put(item, clientDescription);
            }
        }

        // Both timers start at 60 seconds; connect() cancels this one and heartbeat() replaces the
        // next one.
        handler.sendEmptyMessageDelayed(HANDLER_KEY_CONNECT_TIME_OUT, CALL_TIME_OUT);
        handler.sendEmptyMessageDelayed(HANDLER_KEY_HEARTBEAT_TIME_OUT, CALL_TIME_OUT);
    }

    /**
     * Creates the inner map and entry on first use; a repeat for the same type and client
     * increments count, overwrites data and sets state back to 0, so the entry is pending again.
     */
    private void addResend(String type, String clientId, String data) {
        HashMap<String, ResendModel> map = resends.get(type);
        if (map == null) {
            map = new HashMap<>();
        }
        ResendModel resendModel = map.get(clientId);
        if (resendModel == null) {
            resendModel = new ResendModel();
        } else {
            resendModel.count++;
        }
        resendModel.state = 0;
        resendModel.data = data;
        map.put(clientId, resendModel);
        resends.put(type, map);
    }

    /**
     * Marks the entry acknowledged instead of removing it; an unknown type or client is ignored.
     */
    private void removeResend(String type, String clientId) {
        HashMap<String, ResendModel> map = resends.get(type);
        if (map != null) {
            ResendModel resendModel = map.get(clientId);
            if (resendModel != null) {
                resendModel.state = 1;
            }
        }
    }

    private void sendOffer(String data) {
        HandleSocketClient.instance().emit(DoorCallConstant.MEAAGE_TYPE, data);
        // Offer, producer and answer are recorded under the own clientId, so each of these types
        // holds at most one pending entry.
        addResend(DoorCallConstant.DOOR_MESSAGE_TYPE_OFFER, this.clientId, data);
    }

    /**
     * Called from onOffer with the local SDP; if building the message throws, it is logged and
     * nothing is sent.
     */
    private void producerCallback(String sdp) {
        try {
            String data = MessageUtils.createProducer(callId, sdp);
            sendProducer(data);
        } catch (Exception e) {
            LoggerUtils.e("producer:error", e.getMessage(), e);
        }
    }

    private void sendProducer(String data) {
        HandleSocketClient.instance().emit(DoorCallConstant.MEAAGE_TYPE, data);
        addResend(DoorCallConstant.DOOR_MESSAGE_TYPE_PRODUCER, this.clientId, data);
    }

    private void sendConsume(String clientId, String data) {
        HandleSocketClient.instance().emit(DoorCallConstant.MEAAGE_TYPE, data);
        addResend(DoorCallConstant.DOOR_MESSAGE_TYPE_CONSUME, clientId, data);
    }

    /**
     * peer.id is both the target and the resend key, so processAck can clear it by model.clientId.
     */
    private void process(Peer peer, String sdp) {
        try {
            String data = MessageUtils.createProcess(callId, peer.id, sdp);
            sendProcess(peer.id, data);
        } catch (Exception e) {
            LoggerUtils.e("consume:error", e.getMessage(), e);
        }
    }

    private void sendProcess(String clientId, String data) {
        HandleSocketClient.instance().emit(DoorCallConstant.MEAAGE_TYPE, data);
        addResend(DoorCallConstant.DOOR_MESSAGE_TYPE_PROCESS, clientId, data);
    }

    @Override
    public void onLocalCallback(Peer peer, PeerFactoryHelper factoryHelper) {
        mainThread(new Runnable() {
            @Override
            public void run() {
                handleDoorCallback.onLocalCallback(peer, factoryHelper);
            }
        });
    }

    @Override
    public void onRemoteCallback(Peer peer, MediaStream stream) {
        mainThread(new Runnable() {
            @Override
            public void run() {
                handleDoorCallback.onRemoteCallback(peer, stream);
            }
        });
    }

    @Override
    public void onOffer(Peer peer, String sdp) {
        producerCallback(sdp);
    }

    @Override
    public void onAnswer(Peer peer, String sdp) {
        process(peer, sdp);
    }

    /**
     * Needs handler to be non-null; destroy() sets it to null.
     */
    public void mainThread(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Each pending entry is flipped to 1 and then re-sent; the send helpers call addResend, which
     * sets it back to 0 and increments count, so an entry keeps being re-sent on every call until
     * its ack arrives. Answer entries are rebuilt by answer() rather than replaying stored data.
     * An entry of any other type is marked 1 and not sent.
     */
    public void resend() {
        Iterator<Map.Entry<String, HashMap<String, ResendModel>>> itType = resends.entrySet().iterator();
        while (itType.hasNext()) {
            Map.Entry<String, HashMap<String, ResendModel>> entryType = itType.next();
            HashMap<String, ResendModel> map = entryType.getValue();
            Iterator<Map.Entry<String, ResendModel>> itClient = map.entrySet().iterator();
            while (itClient.hasNext()) {
                Map.Entry<String, ResendModel> entryClient = itClient.next();
                if (entryClient.getValue().state == 0) {
                    entryClient.getValue().state = 1;
                    if (DoorCallConstant.DOOR_MESSAGE_TYPE_OFFER.equals(entryType.getKey())) {
                        sendOffer(entryClient.getValue().data);
                    } else if (DoorCallConstant.DOOR_MESSAGE_TYPE_ANSWER.equals(entryType.getKey())) {
                        answer();
                    } else if (DoorCallConstant.DOOR_MESSAGE_TYPE_PRODUCER.equals(entryType.getKey())) {
                        sendProducer(entryClient.getValue().data);
                    } else if (DoorCallConstant.DOOR_MESSAGE_TYPE_CONSUME.equals(entryType.getKey())) {
                        sendConsume(entryClient.getKey(), entryClient.getValue().data);
                    } else if (DoorCallConstant.DOOR_MESSAGE_TYPE_PROCESS.equals(entryType.getKey())) {
                        sendProcess(entryClient.getKey(), entryClient.getValue().data);
                    }
                }
            }
        }
    }

    /**
     * Replaces the pending heartbeat timeout with one 30 seconds from now, so after the first
     * heartbeat the window shrinks from 60 to 30 seconds.
     */
    public void heartbeat() {
        handler.removeMessages(HANDLER_KEY_HEARTBEAT_TIME_OUT);
        handler.sendEmptyMessageDelayed(HANDLER_KEY_HEARTBEAT_TIME_OUT, 30 * 1000);
    }

    /**
     * Callees are all keys in clients, in Hashtable iteration order; data is passed unchanged into
     * the call message.
     */
    public void offer(String data) {
        try {
            List<String> keyList = new ArrayList<>(clients.keySet());
            String[] ids = new String[keyList.size()];
            keyList.toArray(ids);
            String message = MessageUtils.createCall(callId, data, ids);
            sendOffer(message);
        } catch (Exception e) {
            LoggerUtils.e("error", e.getMessage(), e);
        }
    }

    /**
     * A non-success code ends the call on the UI thread, using the server's code and data as the
     * message; on success the connect timer keeps running until connect().
     */
    public void offerAck(DoorModel model) {
        removeResend(DoorCallConstant.DOOR_MESSAGE_TYPE_OFFER, clientId);
        if (model.code != MessageConstant.RETURN_CPDE_SUCCESS) {
            LoggerUtils.e("call", model.code + ":" + model.data);
            mainThread(() -> handleDoorCallback.onHangUp(clientId, model.code, model.data));
        }
    }

    public void answer() {
        try {
            String data = MessageUtils.createAnswer(callId);
            HandleSocketClient.instance().emit(DoorCallConstant.MEAAGE_TYPE, data);
            addResend(DoorCallConstant.DOOR_MESSAGE_TYPE_ANSWER, clientId, data);
        } catch (Exception e) {
            LoggerUtils.e("answer:error", e.getMessage(), e);
        }
    }

    /**
     * Only the initiator connects on a peer's answer; a callee connects in answerAck instead.
     */
    public void onAnswer() {
        if (initiator.equals(clientId)) {
            connect();
        }
    }

    public void answerAck(DoorModel model) {
        removeResend(DoorCallConstant.DOOR_MESSAGE_TYPE_ANSWER, clientId);
        if (model.code == MessageConstant.RETURN_CPDE_SUCCESS) {
            connect();
        }
    }

    /**
     * Produces under the own clientId with hasVideo passed through; HandleMedia then calls onOffer
     * with the local SDP.
     */
    public void producer(boolean hasVideo) throws Exception {
        handleMedia.producer(clientId, hasVideo);
    }

    /**
     * The parameter shadows the field; an empty or unknown id is ignored, otherwise the remote is
     * marked ready to be consumed.
     */
    public void onProducer(String clientId) {
        if (!StringUtils.isEmpty(clientId)) {
            ClientDescription item = clients.get(clientId);
            if (item != null) {
                item.mediaState = 1;
            }
        }
    }

    /**
     * On success data is the server's SDP answer, applied to the own producer connection through
     * the field clientId.
     */
    public void producerAck(DoorModel model) {
        removeResend(DoorCallConstant.DOOR_MESSAGE_TYPE_PRODUCER, this.clientId);
        try {
            if (model.code == MessageConstant.RETURN_CPDE_SUCCESS) {
                SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.fromCanonicalForm("answer"), model.data);
                handleMedia.setRemoteDescription(clientId, sessionDescription);
            } else {
                LoggerUtils.e("producer", model.code + ":" + model.data);
            }
        } catch (Exception e) {
            LoggerUtils.e("producer:error", e.getMessage(), e);
        }
    }

    /**
     * An empty id means every remote client whose mediaState is 1. Existing media for that client
     * is released before requesting, and state 2 keeps a later call from requesting it twice.
     */
    public void consume(String clientId) throws JSONException {
        if (StringUtils.isEmpty(clientId)) {
            Iterator<String> it = clients.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                ClientDescription item = clients.get(key);
                if (item != null) {
                    if (item.mediaState == 1) {
                        handleMedia.release(key);
                        item.mediaState = 2;

                        String data = MessageUtils.createConsume(callId, key);
                        sendConsume(key, data);
                    }
                }
            }
        } else {
            ClientDescription item = clients.get(clientId);
            if (item != null) {
                if (item.mediaState == 1) {
                    handleMedia.release(clientId);
                    item.mediaState = 2;

                    String data = MessageUtils.createConsume(callId, clientId);
                    sendConsume(clientId, data);
                }
            }
        }
    }

    /**
     * Keyed by model.clientId, the remote whose media was requested; on success the server's data
     * goes to handleMedia.consume for that client.
     */
    public void consumeAck(DoorModel model) {
        removeResend(DoorCallConstant.DOOR_MESSAGE_TYPE_CONSUME, model.clientId);
        try {
            if (model.code == MessageConstant.RETURN_CPDE_SUCCESS) {
                handleMedia.consume(model.clientId, model.data);
            } else {
                LoggerUtils.e("consume:error", model.code + ":" + model.data);
            }
        } catch (Exception e) {
            LoggerUtils.e("consume:error", e.getMessage(), e);
        }
    }

    public void processAck(DoorModel model) {
        removeResend(DoorCallConstant.DOOR_MESSAGE_TYPE_PROCESS, model.clientId);
        if (model.code != MessageConstant.RETURN_CPDE_SUCCESS) {
            LoggerUtils.e("process", model.code + ":" + model.data);
        }
    }

    /**
     * Cancels only the connect timeout; the heartbeat timer is untouched.
     */
    public void connect() {
        handler.removeMessages(HANDLER_KEY_CONNECT_TIME_OUT);
        state = DoorCallConstant.CALL_STATE_CONNECT;
    }

    /**
     * Only emits the hang-up message; it neither releases media nor cancels timers, which
     * destroy() does.
     */
    public void hangUp() {
        try {
            String data = MessageUtils.createHangUp(callId);
            HandleSocketClient.instance().emit(DoorCallConstant.MEAAGE_TYPE, data);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Another client's departure releases its media and drops it from clients so later consume
     * calls skip it; the own id is ignored, and exceptions such as a null clientId are printed.
     */
    public void onHangUp(DoorModel model) {
        try {
            if (!model.clientId.equals(clientId)) {
                handleMedia.release(model.clientId);
                clients.remove(model.clientId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pending messages and runnables go first, so no timeout or callback runs after media is
     * released.
     */
    @Override
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        handler = null;
        if (handleMedia != null) {
            handleMedia.release();
        }
        handleMedia = null;
        clients.clear();
        resends.clear();
        super.destroy();
    }
}
