/*
 * Runs one client's side of a room call over the shared socket. It emits join, producer, consume
 * and process messages and records each one in a retry table until its ack arrives. It also turns
 * the server's replies into calls on HandleMedia. HandleMedia reports SDP through onOffer and
 * onAnswer, which become producer and process messages. It reports media through onLocalCallback
 * and onRemoteCallback, which are posted to the main thread before they reach HandleRoomCallback.
 * A main-looper Handler carries two timeouts that end the call through HandleRoomCallback.onLeave,
 * and the clients table tracks each peer's mediaState to decide whom to consume.
 */
package com.media.rtc.media.room;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.media.rtc.media.HandleMedia;
import com.media.rtc.media.MediaCallback;
import com.media.rtc.media.room.constant.RoomCallConstant;
import com.media.rtc.media.room.model.ClientDescription;
import com.media.rtc.media.udp.model.ResendModel;
import com.media.rtc.media.room.model.RoomModel;
import com.media.rtc.media.room.utils.RoomMessageUtils;
import com.media.rtc.webrtc.PeerFactoryHelper;
import com.media.rtc.webrtc.peer.Peer;
import com.web.socket.HandleSocketClient;
import com.web.socket.message.MessageConstant;
import com.web.socket.utils.LoggerUtils;
import com.web.socket.utils.StringUtils;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;
import org.webrtc.SessionDescription;

public class HandleRoomCall extends MediaCallback {
    private HandleMedia handleMedia;
    private final HandleRoomCallback handleRoomCallback;
    public String roomId;
    /**
     * Read once from the socket client's register config when the object is built. Join and
     * producer messages are tracked in the retry table under this id, and onLeave(RoomModel) uses
     * it to skip the local client.
     */
    public String clientId = HandleSocketClient.instance().registerConfig.clientId;
    // 基本信息
    private final Hashtable<String, ClientDescription> clients = new Hashtable<>();
    /**
     * Retry table keyed by message type, then by client id, so each client holds at most one entry
     * per type and a later send replaces the stored data. State 0 means waiting for an ack; 1
     * means acked or taken for resend.
     */
    private final Hashtable<String, HashMap<String, ResendModel>> resends = new Hashtable<>();

    /**
     * 60,000 ms; the constructor arms both timeouts with this delay.
     */
    private final int CALL_TIME_OUT = 60 * 1000;

    private final int HANDLER_KEY_CONNECT_TIME_OUT = 1;

    private final int HANDLER_KEY_HEARTBEAT_TIME_OUT = 2;

    // 处理超时
    private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            // Both timeouts end the call the same way, with the local clientId and the time-out
            // code, on the main looper; in RoomCall this notifies listeners and releases this
            // object.
            if (msg.what == HANDLER_KEY_CONNECT_TIME_OUT) {
                handleRoomCallback.onLeave(clientId, MessageConstant.RETURN_CPDE_TIME_OUT, "连接超时！");
            }
            else if (msg.what == HANDLER_KEY_HEARTBEAT_TIME_OUT) {
                handleRoomCallback.onLeave(clientId, MessageConstant.RETURN_CPDE_TIME_OUT, "心跳超时！");
            }
            return false;
        }
    });

    /**
     * Building the object starts both 60 s timers at once. A successful joinAck must arrive within
     * a minute to cancel the connect timer, and heartbeat() must be called within that same minute
     * to push the heartbeat timer back.
     */
    public HandleRoomCall(Context context, String roomId, HandleRoomCallback handleRoomCallback) {
        this.handleMedia = new HandleMedia(context, this, RoomCallConstant.MEAAGE_TYPE);
        this.roomId = roomId;
        this.handleRoomCallback = handleRoomCallback;
        handler.sendEmptyMessageDelayed(HANDLER_KEY_CONNECT_TIME_OUT, CALL_TIME_OUT);
        handler.sendEmptyMessageDelayed(HANDLER_KEY_HEARTBEAT_TIME_OUT, CALL_TIME_OUT);
    }

    /**
     * 添加重发
     * @param type
     * @param clientId
     * @param data
     */
    private void addResend(String type, String clientId, String data) {
        // A fresh entry keeps whatever count ResendModel starts with, and a reused one gets count
        // + 1. Example: a join sent once and then resent twice ends at the starting count + 2.
        HashMap<String, ResendModel> map = resends.get(type);
        if (map == null) {
            map = new HashMap<>();
        }
        ResendModel resendModel = map.get(clientId);
        if (resendModel == null) {
            resendModel = new ResendModel();
        }
        else {
            resendModel.count = resendModel.count + 1;
        }
        // Setting state back to 0 makes the entry pending again even if an earlier ack had marked
        // it 1.
        resendModel.state = 0;
        resendModel.data = data;
        map.put(clientId, resendModel);
        // Put back because the type's inner map may have just been created.
        resends.put(type, map);
    }

    /**
     * 删除重发
     * @param type
     * @param clientId
     */
    private void removeResend(String type, String clientId) {
        // The entry is only marked 1, not removed, so a later send for the same type and client
        // reuses it and continues its count. An ack for an unknown type or client changes nothing.
        HashMap<String, ResendModel> map = resends.get(type);
        if (map != null) {
            ResendModel resendModel = map.get(clientId);
            if (resendModel != null) {
                resendModel.state = 1;
            }
        }
    }

    // ===================================================================================================
    // socket发送
    // ===================================================================================================
    /**
     * 处理加入
     */
    private void sendJoin(String data) {
        // Recorded right after the emit so the message stays pending until joinAck marks it, and
        // resend() can emit it again after a new registration.
        HandleSocketClient.instance().emit(RoomCallConstant.MEAAGE_TYPE, data);
        addResend(RoomCallConstant.ROOM_MESSAGE_TYPE_JOIN, this.clientId, data);
    }

    /**
     * sdp成功
     *
     * @param sdp
     */
    private void producerCallback(String sdp) {
        // Builds the producer message around the local offer SDP; if building fails it is only
        // logged, and nothing is sent or tracked.
        try {
            // 发起生产者
            String msg = RoomMessageUtils.createProducer(this.roomId, sdp);
            sendProducer(msg);
        } catch (Exception e) {
            LoggerUtils.e("producer:error", e.getMessage(), e);
        }
    }

    /**
     * 发送生产者
     * @param data
     */
    private void sendProducer(String data) {
        HandleSocketClient.instance().emit(RoomCallConstant.MEAAGE_TYPE, data);
        addResend(RoomCallConstant.ROOM_MESSAGE_TYPE_PRODUCER, this.clientId, data);
    }

    /**
     * 消费者
     *
     * @param data
     */
    private void sendConsume(String clientId, String data) {
        // Tracked under the remote client's id, so consumeAck clears it with the clientId carried
        // in the reply.
        HandleSocketClient.instance().emit(RoomCallConstant.MEAAGE_TYPE, data);
        addResend(RoomCallConstant.ROOM_MESSAGE_TYPE_CONSUME, clientId, data);
    }

    /**
     * 协商
     *
     * @param peer
     * @param sdp
     */
    private void process(Peer peer, String sdp) {
        try {
            // The peer id is both the message target and the retry key, matching the clientId that
            // processAck reads from the reply.
            String msg = RoomMessageUtils.createProcess(this.roomId, peer.id, sdp);
            sendProcess(peer.id, msg);
        } catch (Exception e) {
            LoggerUtils.e("consume:error", e.getMessage(), e);
        }
    }

    /**
     * 发送处理
     * @param data
     */
    private void sendProcess(String clientId, String data) {
        HandleSocketClient.instance().emit(RoomCallConstant.MEAAGE_TYPE, data);
        addResend(RoomCallConstant.ROOM_MESSAGE_TYPE_PROCESS, clientId, data);
    }

    // ===================================================================================================
    // 回调
    // ===================================================================================================
    /**
     * 初始化本地数据
     *
     * @param peer
     */
    @Override
    public void onLocalCallback(final Peer peer, final PeerFactoryHelper peerFactoryHelper) {
        // Posted to the main looper so the listeners behind HandleRoomCallback receive local media
        // on the main thread.
        mainThread(new Runnable() {
            @Override
            public void run() {
                handleRoomCallback.onLocalCallback(peer, peerFactoryHelper);
            }
        });
    }

    /**
     * 初始化远程数据
     *
     * @param peer
     */
    @Override
    public void onRemoteCallback(final Peer peer, MediaStream remoteStream) {
        // Same main-thread hop as onLocalCallback, once per remote stream.
        mainThread(new Runnable() {
            @Override
            public void run() {
                handleRoomCallback.onRemoteCallback(peer, remoteStream);
            }
        });
    }

    @Override
    public void onOffer(Peer peer, String sdp) {
        // The offer becomes a producer message; the peer argument is unused because sendProducer
        // keys the entry by the local clientId.
        producerCallback(sdp);
    }

    @Override
    public void onAnswer(Peer peer, String sdp) {
        // An answer is sent as a process message addressed to that peer.
        process(peer, sdp);
    }

    // ===================================================================================================
    // 接口
    // ===================================================================================================
    /**
     * 切换到主线程
     * @param runnable
     */
    public void mainThread(Runnable runnable) {
        // Posts to the same main-looper handler that holds the timeouts; RoomCall uses it to
        // deliver listener events on the main thread.
        handler.post(runnable);
    }

    /**
     * 重发
     */
    public void resend() {
        // Re-emits every entry in state 0. The state is set to 1 first, but each send method calls
        // addResend, which sets it back to 0 and raises count. A resent message therefore stays
        // pending until its ack arrives. Consume and process entries use the inner key as the
        // target client id, and entries of any other type are marked 1 without being sent.
        for (Map.Entry<String, HashMap<String, ResendModel>> entry : resends.entrySet()) {
            for (Map.Entry<String, ResendModel> resEntry : entry.getValue().entrySet()) {
                if (resEntry.getValue().state == 0) {
                    resEntry.getValue().state = 1;
                    if (RoomCallConstant.ROOM_MESSAGE_TYPE_JOIN.equals(entry.getKey())) {
                        sendJoin(resEntry.getValue().data);
                    }
                    else if (RoomCallConstant.ROOM_MESSAGE_TYPE_PRODUCER.equals(entry.getKey())) {
                        sendProducer(resEntry.getValue().data);
                    }
                    else if (RoomCallConstant.ROOM_MESSAGE_TYPE_CONSUME.equals(entry.getKey())) {
                        sendConsume(resEntry.getKey(), resEntry.getValue().data);
                    }
                    else if (RoomCallConstant.ROOM_MESSAGE_TYPE_PROCESS.equals(entry.getKey())) {
                        sendProcess(resEntry.getKey(), resEntry.getValue().data);
                    }
                }
            }
        }
    }

    public void heartbeat() {
        // Replaces the pending heartbeat timeout with a 30 s one, so after the first heartbeat the
        // call ends if 30 s pass without another.
        handler.removeMessages(HANDLER_KEY_HEARTBEAT_TIME_OUT);
        handler.sendEmptyMessageDelayed(HANDLER_KEY_HEARTBEAT_TIME_OUT, 30 * 1000);
    }

    /**
     * 发起加入
     */
    public void join() {
        // If building the join message fails it is only logged: nothing is sent, and the connect
        // timeout ends the call after 60 s.
        try {
            // 加入
            String msg = RoomMessageUtils.createJoin(this.roomId);
            sendJoin(msg);
        } catch (Exception e) {
            LoggerUtils.e("error", e.getMessage(), e);
        }
    }

    /**
     * 处理加入
     *
     * @param roomModel
     */
    public void onJoin(RoomModel roomModel) {
        // A newly joined client gets a fresh ClientDescription, replacing any earlier entry for
        // that id. Its mediaState keeps its default until onProducer marks it 1.
        ClientDescription clientDescription = new ClientDescription();
        clients.put(roomModel.clientId, clientDescription);
    }

    /**
     * 加入回复
     *
     * @param roomModel
     */
    public void joinAck(final RoomModel roomModel) throws JSONException {
        // 提出重发队列
        removeResend(RoomCallConstant.ROOM_MESSAGE_TYPE_JOIN, this.clientId);
        // 判断结果
        if (roomModel.code != MessageConstant.RETURN_CPDE_SUCCESS) {
            LoggerUtils.e("room", roomModel.code + ":" + roomModel.data);
            // A failed join ends the call through onLeave on the main thread; in RoomCall that
            // releases this object, and its destroy also clears the connect timeout.
            mainThread(() -> handleRoomCallback.onLeave(clientId, roomModel.code, roomModel.data));
        }
        else {
            // Cancelled before parsing, so a malformed member list still counts as joined; a
            // JSONException from the parse stops the loop and reaches the caller.
            handler.removeMessages(HANDLER_KEY_CONNECT_TIME_OUT);
            if (roomModel.data != null) {
                // data is a JSON array of existing members, each with clientId and mediaState.
                // Example: [{"clientId":"a","mediaState":1}] stores a as already producing, so
                // consume will pick it up.
                JSONArray array = new JSONArray(roomModel.data);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jobj = array.getJSONObject(i);
                    // This local clientId shadows the field, so the own id used elsewhere is
                    // untouched.
                    String clientId = jobj.getString("clientId");
                    ClientDescription clientDescription = new ClientDescription();
                    clientDescription.mediaState = jobj.getInt("mediaState");
                    clients.put(clientId, clientDescription);
                }
            }
        }
    }

    /**
     * 发起生产
     */
    public void producer(boolean video) throws Exception {
        // Only starts local media for the own clientId; the producer message is sent later, once
        // onOffer delivers an SDP.
        handleMedia.producer(clientId, video);
    }

    /**
     * 处理生产
     * @param clientId
     */
    public void onProducer(final String clientId) {
        // Only clients already known from onJoin or joinAck are marked as producing. An empty or
        // unknown id is ignored, so consume will not reach it.
        if (!StringUtils.isEmpty(clientId)) {
            ClientDescription clientDescription = clients.get(clientId);
            if (clientDescription != null) {
                clientDescription.mediaState = 1;
            }
        }
    }

    /**
     * 生产者回复
     *
     * @param roomModel
     */
    public void producerAck(RoomModel roomModel) {
        // 提出重发队列
        removeResend(RoomCallConstant.ROOM_MESSAGE_TYPE_PRODUCER, this.clientId);
        try {
            if (roomModel.code == MessageConstant.RETURN_CPDE_SUCCESS) {
                // The reply data is applied as the SDP answer for the local producer peer.
                // Failures are only logged, and the producer entry stays marked acked either way.
                SessionDescription sdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm("answer"), roomModel.data);
                handleMedia.setRemoteDescription(this.clientId, sdp);
            }
            else {
                LoggerUtils.e("producer", roomModel.code + ":" + roomModel.data);
            }
        } catch (Exception e) {
            LoggerUtils.e("producer:error", e.getMessage(), e);
        }
    }

    /**
     * 发起消费
     */
    public void consume(String clientId) throws Exception {
        // A client is consumed only when its mediaState is 1. Its current peer is released, the
        // state becomes 2 so it is not consumed twice, and a consume message is sent.
        if (!StringUtils.isEmpty(clientId)) {
            ClientDescription clientDescription = clients.get(clientId);
            if (clientDescription != null) {
                // 1已经生产 2是消费，等于是可以消费
                if (clientDescription.mediaState == 1) {
                    // 关闭
                    handleMedia.release(clientId);
                    clientDescription.mediaState = 2;
                    String msg = RoomMessageUtils.createConsume(this.roomId, clientId);
                    sendConsume(clientId, msg);
                }
            }
        }
        // 其他的也需要发起
        for (String key : clients.keySet()) {
            // Every other producing client is consumed too, so the argument only decides who goes
            // first; the requested client is already 2 here and is skipped. Example: with a=1,
            // b=1, c=2, consume("b") sends for b, then a, and leaves c alone.
            ClientDescription clientDescription = clients.get(key);
            if (clientDescription != null) {
                // 1已经生产 2是消费，等于是可以消费
                if (clientDescription.mediaState == 1) {
                    // 关闭
                    handleMedia.release(key);
                    clientDescription.mediaState = 2;
                    String msg = RoomMessageUtils.createConsume(this.roomId, key);
                    sendConsume(key, msg);
                }
            }
        }
    }

    /**
     * 处理消费
     *
     * @param roomModel
     */
    public void consumeAck(RoomModel roomModel) {
        // 提出重发队列
        removeResend(RoomCallConstant.ROOM_MESSAGE_TYPE_CONSUME, roomModel.clientId);
        try {
            if (roomModel.code == MessageConstant.RETURN_CPDE_SUCCESS) {
                // On success the reply data for that client goes to handleMedia.consume. The entry
                // was already marked acked above, so even an error code is not resent.
                handleMedia.consume(roomModel.clientId, roomModel.data);
            }
            else {
                LoggerUtils.e("consume:error", roomModel.code + ":" + roomModel.data);
            }
        } catch (Exception e) {
            LoggerUtils.e("consume:error", e.getMessage(), e);
        }
    }

    /**
     * 处理协商
     * @param roomModel
     */
    public void processAck(RoomModel roomModel) {
        // 提出重发队列
        removeResend(RoomCallConstant.ROOM_MESSAGE_TYPE_PROCESS, roomModel.clientId);
        // Only the retry entry changes; an error code is just logged.
        if (roomModel.code != MessageConstant.RETURN_CPDE_SUCCESS) {
            LoggerUtils.e("process", roomModel.code + ":" + roomModel.data);
        }
    }

    public void leave() {
        try {
            // Sends the leave message without tracking it for resend and without tearing anything
            // down; local state remains until destroy runs.
            String msg = RoomMessageUtils.createLeave(this.roomId);
            HandleSocketClient.instance().emit(RoomCallConstant.MEAAGE_TYPE, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onLeave(RoomModel roomModel) {
        try {
            // A leave for the own clientId is ignored here. For another client, its peer is
            // released and it is dropped from the clients table. A null clientId throws and is
            // only printed.
            if (!roomModel.clientId.equals(this.clientId)) {
                // 结束他的连接
                handleMedia.release(roomModel.clientId);
                clients.remove(roomModel.clientId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void destroy() {
        // Clears both timeouts and any pending posts first, so neither timeout fires onLeave
        // during or after teardown.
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
