/*
 * Holds the app's single room call and routes room messages between the socket and it. handleCall
 * parses each incoming message, checks it against the active room and passes it to HandleRoomCall,
 * then reports it to every RoomListener on the main thread. Join, producer and heartbeat requests
 * also get an ack. User actions go the other way through join, producer, consume and leave. init
 * must run first, since it stores the Context that join uses and installs the socket and register
 * listeners.
 */
package com.media.rtc.media.room;

import android.content.Context;

import com.media.rtc.HandleRegister;
import com.media.rtc.listener.RegisterListener;
import com.media.rtc.media.room.constant.RoomCallConstant;
import com.media.rtc.media.room.listener.RoomListener;
import com.media.rtc.media.room.listener.state.RoomState;
import com.media.rtc.media.room.model.RoomModel;
import com.media.rtc.media.room.utils.RoomMessageUtils;
import com.media.rtc.webrtc.PeerFactoryHelper;
import com.media.rtc.webrtc.peer.Peer;
import com.web.socket.HandleSocketClient;
import com.web.socket.emitter.Emitter;
import com.web.socket.message.MessageConstant;
import com.web.socket.message.models.Message;
import com.web.socket.utils.LoggerUtils;
import com.web.socket.utils.StringUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.webrtc.MediaStream;

public class RoomCall implements HandleRoomCallback {
    /**
     * Holder class: the instance is created when instance() first touches it, and class
     * initialisation makes that happen once.
     */
    public static class Instance {
        private final static RoomCall instance = new RoomCall();

        private Instance() {}
    }

    public static RoomCall instance() {
        return Instance.instance;
    }

    /**
     * Copy-on-write list, so listeners may be added or removed while an event is being delivered;
     * addListener skips one that is already present.
     */
    private final List<RoomListener> listeners = new CopyOnWriteArrayList<>();
    public void addListener(RoomListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    public void removeListener(RoomListener listener) {
        listeners.remove(listener);
    }

    /**
     * Set only while in a room; join refuses to start another, and release clears it.
     */
    public HandleRoomCall handleRoomCall;
    private Context context;

    /**
     * Replies use the same message type as all other room traffic.
     */
    private void sendAck(String roomId, String type, int code, String data) throws JSONException{
        String msg = RoomMessageUtils.createAck(roomId, type, code, data);
        HandleSocketClient.instance().emit(RoomCallConstant.MEAAGE_TYPE, msg);
    }

    private void handleCall(Message message) {
        try {
            // Each branch first checks that a call exists and that its roomId matches the message;
            // requests get a negative ack when it does not, while replies are dropped.
            RoomModel roomModel = RoomMessageUtils.getReturn(message);
            // 加入
            if (RoomCallConstant.ROOM_MESSAGE_TYPE_JOIN.equals(roomModel.type)) {
                if (handleRoomCall == null || !handleRoomCall.roomId.equals(roomModel.roomId)) {
                    // A join for another room, or with no room open, is answered as busy.
                    sendAck(roomModel.roomId, RoomCallConstant.ROOM_MESSAGE_TYPE_JOIN_ACK, MessageConstant.RETURN_CODE_BUSY, null);
                    return;
                }
                // The member is recorded before the success ack and listener events go out.
                handleRoomCall.onJoin(roomModel);
                sendAck(roomModel.roomId, RoomCallConstant.ROOM_MESSAGE_TYPE_JOIN_ACK, MessageConstant.RETURN_CPDE_SUCCESS, null);
                for (RoomListener listener : listeners) {
                    // Each listener gets its own post to the main thread, in list order.
                    handleRoomCall.mainThread(() -> listener.onRoomListener(new RoomState.Join(roomModel.clientId, roomModel.data)));
                }
            }
            // 加入ack
            else if (RoomCallConstant.ROOM_MESSAGE_TYPE_JOIN_ACK.equals(roomModel.type)) {
                if (handleRoomCall == null || !handleRoomCall.roomId.equals(roomModel.roomId)) {
                    return;
                }
                // joinAck may throw JSONException on a bad member list; the catch below logs it,
                // and no JoinAck event is sent.
                handleRoomCall.joinAck(roomModel);
                for (RoomListener listener : listeners) {
                    handleRoomCall.mainThread(() -> listener.onRoomListener(new RoomState.JoinAck(roomModel.code, roomModel.data)));
                }
            }
            // 生产者ack
            else if (RoomCallConstant.ROOM_MESSAGE_TYPE_PRODUCER_ACK.equals(roomModel.type)) {
                if (handleRoomCall == null || !handleRoomCall.roomId.equals(roomModel.roomId)) {
                    return;
                }
                handleRoomCall.producerAck(roomModel);
                for (RoomListener listener : listeners) {
                    handleRoomCall.mainThread(() -> listener.onRoomListener(new RoomState.ProducerAck(roomModel.code, roomModel.data)));
                }
            }
            // 生产者
            else if (RoomCallConstant.ROOM_MESSAGE_TYPE_PRODUCER.equals(roomModel.type)) {
                if (handleRoomCall == null || !handleRoomCall.roomId.equals(roomModel.roomId)) {
                    // A producer for an unknown room gets the non-exist code; a matching one is
                    // acked with the producer's clientId as data.
                    sendAck(roomModel.roomId, RoomCallConstant.ROOM_MESSAGE_TYPE_PRODUCER_ACK, MessageConstant.RETURN_CPDE_NON_EXIST, null);
                    return;
                }
                handleRoomCall.onProducer(roomModel.clientId);
                sendAck(roomModel.roomId, RoomCallConstant.ROOM_MESSAGE_TYPE_PRODUCER_ACK, MessageConstant.RETURN_CPDE_SUCCESS, roomModel.clientId);
                for (RoomListener listener : listeners) {
                    handleRoomCall.mainThread(() -> listener.onRoomListener(new RoomState.Producer(roomModel.clientId)));
                }
            }
            // 消费者ack
            else if (RoomCallConstant.ROOM_MESSAGE_TYPE_CONSUME_ACK.equals(roomModel.type)) {
                if (handleRoomCall == null || !handleRoomCall.roomId.equals(roomModel.roomId)) {
                    return;
                }
                handleRoomCall.consumeAck(roomModel);
                for (RoomListener listener : listeners) {
                    handleRoomCall.mainThread(() -> listener.onRoomListener(new RoomState.ConsumeAck(roomModel.code, roomModel.data)));
                }
            }
            // 协商ack
            else if (RoomCallConstant.ROOM_MESSAGE_TYPE_PROCESS_ACK.equals(roomModel.type)) {
                if (handleRoomCall == null || !handleRoomCall.roomId.equals(roomModel.roomId)) {
                    return;
                }
                handleRoomCall.processAck(roomModel);
                for (RoomListener listener : listeners) {
                    handleRoomCall.mainThread(() -> listener.onRoomListener(new RoomState.ProcessAck(roomModel.code, roomModel.data)));
                }
            }
            // 心跳
            else if (RoomCallConstant.ROOM_MESSAGE_TYPE_HEARTBEAT.equals(roomModel.type)) {
                if (handleRoomCall == null || !handleRoomCall.roomId.equals(roomModel.roomId)) {
                    sendAck(roomModel.roomId, RoomCallConstant.ROOM_MESSAGE_TYPE_HEARTBEAT_ACK, MessageConstant.RETURN_CPDE_NON_EXIST, null);
                    return;
                }
                sendAck(roomModel.roomId, RoomCallConstant.ROOM_MESSAGE_TYPE_HEARTBEAT_ACK, MessageConstant.RETURN_CPDE_SUCCESS, null);
                // A matched heartbeat is acked and moves the heartbeat timeout to 30 s; listeners
                // are not told.
                handleRoomCall.heartbeat();
            }
            // 退出
            else if (RoomCallConstant.ROOM_MESSAGE_TYPE_LEAVE.equals(roomModel.type)) {
                if (handleRoomCall == null || !handleRoomCall.roomId.equals(roomModel.roomId)) {
                    return;
                }
                // Only another member is released; the local call stays open even if the leave
                // names the local client.
                handleRoomCall.onLeave(roomModel);
                for (RoomListener listener : listeners) {
                    handleRoomCall.mainThread(() -> listener.onRoomListener(new RoomState.Leave(roomModel.clientId, roomModel.code, roomModel.data)));
                }
            }
        } catch (JSONException e) {
            // Only JSON errors are caught; any other exception from a branch goes back to the
            // socket listener.
            LoggerUtils.e("error", e.getMessage(), e);
        }
    }

    public void init(Context context) {
        this.context = context;
        HandleRegister.instance().addListener(new RegisterListener() {
            @Override
            public void onRegister(int code, String data) {
                // On each successful registration, messages still waiting for an ack are emitted
                // again through resend().
                if (code == MessageConstant.RETURN_CPDE_SUCCESS) {
                    if (handleRoomCall != null) {
                        handleRoomCall.resend();
                    }
                }
            }
        });
        HandleSocketClient.instance().on(RoomCallConstant.MEAAGE_TYPE, new Emitter.Listener() {
            @Override
            public void call(Message message, Emitter.Accept accept) {
                // Every room message is logged at error level before it is handled.
                LoggerUtils.e(RoomCallConstant.MEAAGE_TYPE, message.toString());
                handleCall(message);
            }
        });
    }

    /**
     * HandleRoomCall calls this already on the main thread, so listeners are invoked directly.
     */
    @Override
    public void onLocalCallback(Peer peer, PeerFactoryHelper peerFactoryHelper) {
        for (RoomListener listener : listeners) {
            listener.onRoomListener(new RoomState.LocalMedia(peer, peerFactoryHelper));
        }
    }

    @Override
    public void onRemoteCallback(Peer peer, MediaStream remoteStream) {
        for (RoomListener listener : listeners) {
            listener.onRoomListener(new RoomState.RemoteMedia(peer, remoteStream));
        }
    }

    @Override
    public void onLeave(String clientId, int code, String data) {
        // Reached on timeouts and failed joins. Listeners hear about the end first, then the call
        // is released so join can be used again.
        for (RoomListener listener : listeners) {
            listener.onRoomListener(new RoomState.Leave(clientId, code, data));
        }
        this.release();
    }

    public void join(String roomId) throws Exception {
        // One room at a time: a second join throws until release clears the current call, and an
        // empty roomId throws too.
        if (this.handleRoomCall == null) {
            if (!StringUtils.isEmpty(roomId)) {
                // Construction starts the 60 s timeouts before the join message is sent.
                this.handleRoomCall = new HandleRoomCall(context, roomId, this);
                this.handleRoomCall.join();
            }
            else {
                throw new Exception("房间ID必须存在！");
            }
        }
        else {
            throw new Exception("当前正在房间中！");
        }
    }

    public void producer(boolean videoCall) throws Exception {
        // Does nothing when not in a room; consume and leave behave the same way.
        if (this.handleRoomCall != null) {
            this.handleRoomCall.producer(videoCall);
        }
    }

    public void consume(String clientId) throws Exception {
        if (this.handleRoomCall != null) {
            this.handleRoomCall.consume(clientId);
        }
    }

    public void leave() {
        if (this.handleRoomCall != null) {
            // Only sends the leave message; handleRoomCall stays set until release runs.
            this.handleRoomCall.leave();
        }
    }

    public void release() {
        // Tears down timers, media and tables, then clears the field; a repeat call only sets it
        // to null again.
        if (this.handleRoomCall != null) {
            this.handleRoomCall.destroy();
        }
        this.handleRoomCall = null;
    }
}
