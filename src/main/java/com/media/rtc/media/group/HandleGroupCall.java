/*
 * Drives one group call over the socket: the local client publishes its own media to the server
 * ("producer") and pulls each remote participant's media ("consume"/"process"), with signalling
 * messages built by MessageUtils and sent via HandleSocketClient. Every outgoing signal is
 * recorded in a resend table keyed by message type and client id, and its matching *Ack method
 * marks it delivered so that resend() only repeats unacknowledged ones. Callbacks from HandleMedia
 * arrive through the MediaCallback overrides and are forwarded to the caller's HandleGroupCallback
 * on the main thread. A main-looper Handler enforces a connect timeout and a heartbeat timeout,
 * and consume() does nothing until connect() has moved the call into the connected state.
 */
package com.media.rtc.media.group;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.media.rtc.media.HandleMedia;
import com.media.rtc.media.MediaCallback;
import com.media.rtc.media.group.constant.GroupCallConstant;
import com.media.rtc.media.group.model.ClientDescription;
import com.media.rtc.media.group.model.GroupModel;
import com.media.rtc.media.udp.model.ResendModel;
import com.media.rtc.media.group.utils.MessageUtils;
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
import java.util.Set;

import org.json.JSONException;
import org.webrtc.MediaStream;
import org.webrtc.SessionDescription;

/**
 * Passed to HandleMedia as its callback, so local offers and answers produced by the media layer
 * come back here to be turned into producer and process messages.
 */
public class HandleGroupCall extends MediaCallback {
    /**
     * Local client id, read from the socket client's register config when the object is built; it
     * is the key for all of this client's own resend entries.
     */
    public String clientId = HandleSocketClient.instance().registerConfig.clientId;
    public String initiator;
    public String callId;
    /**
     * Remote participants only, keyed by client id; the local client is never added.
     */
    private final Hashtable<String, ClientDescription> clients = new Hashtable<>();
    /**
     * Message type to (client id to pending message); a ResendModel with state 0 is waiting for
     * its ack, state 1 has been acked or is being resent.
     */
    private final Hashtable<String, HashMap<String, ResendModel>> resends = new Hashtable<>();
    /**
     * Moves to CALL_STATE_CONNECT only in connect(); consume() checks it.
     */
    private String state = GroupCallConstant.CALL_STATE_CALLING;
    private final HandleGroupCallback handleGroupCallback;
    private HandleMedia handleMedia;

    private Handler handler;
    /**
     * 1000 * 60 = 60000 ms, used for both initial timeouts; heartbeat() re-arms with half of it.
     */
    private final int CALL_TIME_OUT = 1000 * 60;
    private final int HANDLER_KEY_CONNECT_TIME_OUT = 1;
    private final int HANDLER_KEY_HEARTBEAT_TIME_OUT = 2;

    public HandleGroupCall(
            Context context,
            String callId,
            String initiator,
            String[] clientIds,
            HandleGroupCallback handleGroupCallback) {
        // Runs on the main looper, so both timeout messages and anything posted through
        // mainThread() execute on the UI thread.
        handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                if (msg.what == HANDLER_KEY_CONNECT_TIME_OUT) {
                    // A connect timeout first sends a hang-up to the server, then reports the
                    // timeout to the caller as a hang-up of the local client.
                    HandleGroupCall.this.hangUp();
                    handleGroupCallback.onHangUp(clientId,
                            MessageConstant.RETURN_CPDE_TIME_OUT,
                            "连接超时！");
                } else if (msg.what == HANDLER_KEY_HEARTBEAT_TIME_OUT) {
                    // A heartbeat timeout only reports to the caller; it sends nothing to the
                    // server.
                    handleGroupCallback.onHangUp(clientId,
                            MessageConstant.RETURN_CPDE_TIME_OUT,
                            "心跳超时！");
                }
                return false;
            }
        });

        handleMedia = new HandleMedia(context, this, GroupCallConstant.MEAAGE_TYPE);

        this.callId = callId;
        this.handleGroupCallback = handleGroupCallback;
        this.initiator = initiator;

        // A non-initiator records the initiator as a remote participant, because the initiator may
        // not appear in clientIds.
        if (!clientId.equals(initiator)) {
            ClientDescription clientDescription = new ClientDescription();
            this.clients.put(this.initiator, clientDescription);
        }
        // Every listed id except the local one becomes a remote entry; duplicates overwrite.
        // Example: local "B", initiator "A", clientIds ["B","C"] gives clients {A, C}.
        for (String cId : clientIds) {
            if (!cId.equals(clientId)) {
                ClientDescription clientDescription = new ClientDescription();
                this.clients.put(cId, clientDescription);
            }
        }

        // Both timers start at construction; connect() cancels the first and heartbeat() pushes
        // the second back.
        handler.sendEmptyMessageDelayed(HANDLER_KEY_CONNECT_TIME_OUT, CALL_TIME_OUT);
        handler.sendEmptyMessageDelayed(HANDLER_KEY_HEARTBEAT_TIME_OUT, CALL_TIME_OUT);
    }

    /**
     * Creates the per-type map on first use, then creates or updates the entry for this client;
     * each re-add increments count and resets state to 0 so the message is pending again.
     */
    private void addResend(String type, String clientId, String data) {
        HashMap<String, ResendModel> hashMap = resends.get(type);
        if (hashMap == null) {
            hashMap = new HashMap<>();
        }
        ResendModel resendModel = hashMap.get(clientId);
        if (resendModel == null) {
            resendModel = new ResendModel();
        } else {
            resendModel.count++;
        }
        resendModel.state = 0;
        resendModel.data = data;
        hashMap.put(clientId, resendModel);
        resends.put(type, hashMap);
    }

    /**
     * Marks the entry acknowledged instead of deleting it, so resend() skips it while its count is
     * kept.
     */
    private void removeResend(String type, String clientId) {
        HashMap<String, ResendModel> hashMap = resends.get(type);
        if (hashMap != null) {
            ResendModel resendModel = hashMap.get(clientId);
            if (resendModel != null) {
                resendModel.state = 1;
            }
        }
    }

    private void sendOffer(String data) {
        try {
            HandleSocketClient.
                    instance().
                    emit(GroupCallConstant.MEAAGE_TYPE, data);

            // Offer entries are keyed by the local client id, since one offer goes to all remote
            // participants.
            addResend(GroupCallConstant.GROUP_MESSAGE_TYPE_OFFER, clientId, data);
        } catch (Exception e) {
            LoggerUtils.e("error", e.getMessage(), e);
        }
    }

    /**
     * Invoked via onOffer once the media layer has produced the local offer SDP for publishing.
     */
    private void producerCallBack(String sdp) {
        try {
            String data = MessageUtils.createProducer(callId, sdp);
            sendProducer(data);
        } catch (Exception e) {
            LoggerUtils.e("producer:error", e.getMessage(), e);
        }
    }

    private void sendProducer(String data) {
        HandleSocketClient.
                instance().
                emit(GroupCallConstant.MEAAGE_TYPE, data);

        addResend(GroupCallConstant.GROUP_MESSAGE_TYPE_PRODUCER, clientId, data);
    }

    private void sendConsume(String clientId, String data) {
        HandleSocketClient.
                instance().
                emit(GroupCallConstant.MEAAGE_TYPE, data);

        addResend(GroupCallConstant.GROUP_MESSAGE_TYPE_CONSUME, clientId, data);
    }

    private void process(Peer peer, String sdp) {
        try {
            // The process message carries the id of the peer being consumed, and its resend entry
            // is keyed by that id so each remote stream is tracked separately.
            String data = MessageUtils.createProcess(callId, peer.id, sdp);
            sendProcess(peer.id, data);
        } catch (Exception e) {
            LoggerUtils.e("consume:error", e.getMessage(), e);
        }
    }

    private void sendProcess(String clientId, String data) {
        HandleSocketClient.
                instance().
                emit(GroupCallConstant.MEAAGE_TYPE, data);

        addResend(GroupCallConstant.GROUP_MESSAGE_TYPE_PROCESS, clientId, data);
    }

    @Override
    public void onLocalCallback(Peer peer, PeerFactoryHelper peerFactoryHelper) {
        // Posts to the main-looper handler so the caller's UI code never runs on the media thread.
        mainThread(new Runnable() {
            @Override
            public void run() {
                handleGroupCallback.onLocalCallback(peer, peerFactoryHelper);
            }
        });
    }

    @Override
    public void onRemoteCallback(Peer peer, MediaStream mediaStream) {
        mainThread(new Runnable() {
            @Override
            public void run() {
                handleGroupCallback.onRemoteCallback(peer, mediaStream);
            }
        });
    }

    @Override
    public void onOffer(Peer peer, String sdp) {
        producerCallBack(sdp);
    }

    @Override
    public void onAnswer(Peer peer, String sdp) {
        // An answer from the media layer is for a consumed remote peer, so it goes back to the
        // server as a process message.
        process(peer, sdp);
    }

    public void mainThread(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * 重发
     */
    public void resend() {
        // Walks every type and client entry; an entry still in state 0 is sent again through the
        // same send method, which re-registers it via addResend.
        Iterator<HashMap.Entry<String, HashMap<String, ResendModel>>>
                iterator = resends.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, HashMap<String, ResendModel>> entry = iterator.next();
            Set<HashMap.Entry<String, ResendModel>> entrySet = entry.getValue().entrySet();
            for (HashMap.Entry<String, ResendModel> resendModel : entrySet) {
                if (resendModel.getValue().state == 0) {
                    // Set to 1 before sending; the send method sets it back to 0 and increments
                    // count, so the entry stays pending until its ack arrives.
                    resendModel.getValue().state = 1;
                    if (GroupCallConstant.GROUP_MESSAGE_TYPE_OFFER.equals(entry.getKey())) {
                        sendOffer(resendModel.getValue().data);
                    } else if (GroupCallConstant.GROUP_MESSAGE_TYPE_ANSWER.equals(entry.getKey())) {
                        // The answer is rebuilt from callId instead of reusing the stored data.
                        answer();
                    } else if (GroupCallConstant.GROUP_MESSAGE_TYPE_PRODUCER.equals(entry.getKey())) {
                        sendProducer(resendModel.getValue().data);
                    } else if (GroupCallConstant.GROUP_MESSAGE_TYPE_CONSUME.equals(entry.getKey())) {
                        sendConsume(resendModel.getKey(), resendModel.getValue().data);
                    } else if (GroupCallConstant.GROUP_MESSAGE_TYPE_PROCESS.equals(entry.getKey())) {
                        sendProcess(resendModel.getKey(), resendModel.getValue().data);
                    }
                }
            }
        }
    }

    /**
     * 心跳
     */
    public void heartbeat() {
        // Each heartbeat cancels the pending heartbeat timeout and re-arms it for 60000 / 2 =
        // 30000 ms.
        handler.removeMessages(HANDLER_KEY_HEARTBEAT_TIME_OUT);
        handler.sendEmptyMessageDelayed(HANDLER_KEY_HEARTBEAT_TIME_OUT, CALL_TIME_OUT / 2);
    }

    /**
     * 呼叫
     */
    public void offer(String sdp) {
        try {
            // The offer lists every remote participant id so the server can invite all of them in
            // one message.
            List<String> remoteIdList = new ArrayList<>(clients.keySet());
            String[] remoteIds = new String[remoteIdList.size()];
            remoteIdList.toArray(remoteIds);
            String data = MessageUtils.createCall(callId, sdp, remoteIds);

            sendOffer(data);
        } catch (Exception e) {
            LoggerUtils.e("error", e.getMessage(), e);
        }
    }

    /**
     * 呼叫返回
     */
    public void offerAck(GroupModel model) {
        // Clears the pending offer whether or not the server accepted it; a non-success code ends
        // the call for the caller.
        removeResend(GroupCallConstant.GROUP_MESSAGE_TYPE_OFFER, clientId);
        if (model.code != MessageConstant.RETURN_CPDE_SUCCESS) {
            LoggerUtils.e("call", model.code + ":" + model.data);
            mainThread(() -> handleGroupCallback.onHangUp(clientId, model.code, model.data));
        }
    }

    /**
     * 应答
     */
    public void answer() {
        try {
            String data = MessageUtils.createAnswer(callId);

            HandleSocketClient.
                    instance().
                    emit(GroupCallConstant.MEAAGE_TYPE, data);

            addResend(GroupCallConstant.GROUP_MESSAGE_TYPE_ANSWER, clientId, data);
        } catch (Exception e) {
            LoggerUtils.e("answer:error", e.getMessage(), e);
        }
    }

    /**
     * @apiNote 其他人应答
     */
    public void onAnswer() {
        // Another participant's answer only connects the initiator; other participants connect
        // through answerAck.
        if (initiator.equals(clientId)) {
            connect();
        }
    }

    public void answerAck(GroupModel model) {
        removeResend(GroupCallConstant.GROUP_MESSAGE_TYPE_ANSWER, clientId);
        // A successful answer ack connects the answering client; a failed one leaves the connect
        // timeout running.
        if (model.code == MessageConstant.RETURN_CPDE_SUCCESS) {
            connect();
        }
    }

    /**
     * 输出媒体
     */
    public void producer(boolean hasVideo) throws Exception {
        // Starts publishing local media; the resulting offer comes back through onOffer and is
        // sent as a producer message.
        handleMedia.producer(clientId, hasVideo);
    }

    /**
     * Notes that a remote participant has started publishing (mediaState 1) so consume() may pull
     * it; unknown or empty ids are ignored.
     */
    public void onProducer(String clientId) {
        if (!StringUtils.isEmpty(clientId)) {
            ClientDescription clientDescription = clients.get(clientId);
            if (clientDescription != null) {
                clientDescription.mediaState = 1;
            }
        }
    }

    /**
     * 输出媒体 回调
     */
    public void producerAck(GroupModel model) {
        removeResend(GroupCallConstant.GROUP_MESSAGE_TYPE_PRODUCER, clientId);
        try {
            if (model.code == MessageConstant.RETURN_CPDE_SUCCESS) {
                // The server's reply to the producer offer is applied as the remote answer on the
                // local client's own peer.
                SessionDescription sessionDescription = new SessionDescription(
                        SessionDescription.Type.fromCanonicalForm("answer"),
                        model.data
                );
                handleMedia.setRemoteDescription(clientId, sessionDescription);
            } else {
                LoggerUtils.e("producer", model.code + ":" + model.data);
            }
        } catch (Exception e) {
            LoggerUtils.e("producer:error", e.getMessage(), e);
        }
    }

    /**
     * 拉流
     */
    public void consume(String clientId) throws JSONException {
        // Pulling is refused until connect() has run.
        if (!state.equals(GroupCallConstant.CALL_STATE_CONNECT)) {
            return;
        }
        if (!StringUtils.isEmpty(clientId)) {
            ClientDescription clientDescription = clients.get(clientId);
            if (clientDescription != null) {
                // Only a participant in state 1 is pulled; setting 2 stops a repeated call from
                // requesting the same stream twice.
                if (clientDescription.mediaState == 1) {
                    // Any earlier peer for this participant is released before a new consume is
                    // requested.
                    handleMedia.release(clientId);
                    clientDescription.mediaState = 2;
                    sendConsume(clientId, MessageUtils.createConsume(callId, clientId));
                }
            }
        } else {
            // An empty id means pull every participant that is currently publishing.
            for (String key : clients.keySet()) {
                ClientDescription clientDescription = clients.get(key);
                if (clientDescription != null) {
                    if (clientDescription.mediaState == 1) {
                        handleMedia.release(key);
                        clientDescription.mediaState = 2;
                        sendConsume(key, MessageUtils.createConsume(callId, key));
                    }
                }
            }
        }
    }

    /**
     * 拉流回调
     */
    public void consumeAck(GroupModel model) {
        // Consume entries are keyed by the remote id, so the ack's clientId selects which one to
        // clear.
        removeResend(GroupCallConstant.GROUP_MESSAGE_TYPE_CONSUME, model.clientId);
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

    /**
     * 拉流应答回调
     */
    public void processAck(GroupModel model) {
        // Failure is only logged; the entry is already marked acked and will not be resent.
        removeResend(GroupCallConstant.GROUP_MESSAGE_TYPE_PROCESS, model.clientId);
        if (!(model.code == MessageConstant.RETURN_CPDE_SUCCESS)) {
            LoggerUtils.e("process", model.code + ":" + model.data);
        }
    }

    /**
     * @apiNote 已经收发媒体，可以拉流
     */
    public void connect() {
        // 移除计时器
        handler.removeMessages(HANDLER_KEY_CONNECT_TIME_OUT);
        // From here consume() is allowed.
        state = GroupCallConstant.CALL_STATE_CONNECT;
    }

    public void hangUp() {
        try {
            // Tells the server the local client is leaving; no local media or state is released
            // here.
            String data = MessageUtils.createHangUp(callId);
            HandleSocketClient.instance().emit(GroupCallConstant.MEAAGE_TYPE, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onHangUp(GroupModel model) {
        try {
            // The hang-up of another participant releases that participant's media and drops them
            // from the call; the local client's own hang-up is ignored.
            if (!model.clientId.equals(clientId)) {
                handleMedia.release(model.clientId);
                clients.remove(model.clientId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void destroy() {
        // Pending timeouts and posted runnables are removed before the handler reference is
        // dropped, so none of them fire after teardown.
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
