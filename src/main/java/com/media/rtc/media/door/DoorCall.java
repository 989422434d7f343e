/*
 * Runs a single door call at a time over the socket's door message type, keeping the active call
 * in handleDoorCall. Incoming messages are parsed into DoorModel and dispatched by type: requests
 * (offer, answer, producer, heartbeat) are acknowledged with a code, acks and hang-ups are passed
 * to the active call, and listeners are notified through the call's mainThread. Messages whose
 * callId does not match the active call are rejected or ignored. init must run first, since it
 * stores the context new calls need and attaches the socket and reconnect handlers.
 */
package com.media.rtc.media.door;

import android.content.Context;

import com.media.rtc.HandleRegister;
import com.media.rtc.listener.RegisterListener;
import com.media.rtc.media.door.constant.DoorCallConstant;
import com.media.rtc.media.door.listener.DoorListener;
import com.media.rtc.media.door.listener.state.DoorState;
import com.media.rtc.media.door.model.DoorModel;
import com.media.rtc.media.door.utils.MessageUtils;
import com.media.rtc.webrtc.PeerFactoryHelper;
import com.media.rtc.webrtc.peer.Peer;
import com.web.socket.HandleSocketClient;
import com.web.socket.emitter.Emitter;
import com.web.socket.message.MessageConstant;
import com.web.socket.message.models.Message;
import com.web.socket.utils.LoggerUtils;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.webrtc.MediaStream;

public class DoorCall implements HandleDoorCallback {
    /**
     * Null when no call is active. It is set by call() or by an accepted incoming offer, and
     * within this class it is cleared only by release().
     */
    public HandleDoorCall handleDoorCall;

    /**
     * Copy-on-write, so listeners may change while a message is being dispatched.
     */
    private final List<DoorListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Stored by init and handed to every HandleDoorCall; it is null until init has run.
     */
    private Context context;

    public static class Instance {
        private static final DoorCall instance = new DoorCall();

        private Instance() {
        }
    }

    public static DoorCall instance() {
        return Instance.instance;
    }

    private void sendAck(String callId, String type, int code, String data) throws JSONException {
        String text = MessageUtils.createAck(callId, type, code, data);

        // Acks travel on the same door message type as the requests they answer.
        HandleSocketClient.instance().emit(DoorCallConstant.MEAAGE_TYPE, text);
    }

    private void handleCall(Message message) {
        try {
            DoorModel doorModel = MessageUtils.getReturn(message);
            if (DoorCallConstant.DOOR_MESSAGE_TYPE_OFFER.equals(doorModel.type)) {
                // A second call is refused with RETURN_CODE_BUSY. For example, with call "A"
                // active, an offer for "B" gets a busy ack, while a repeated offer for "A" gets a
                // success ack but creates nothing and notifies no one.
                if (this.handleDoorCall != null && !this.handleDoorCall.callId.equals(doorModel.callId)) {
                    this.sendAck(doorModel.callId, DoorCallConstant.DOOR_MESSAGE_TYPE_OFFER_ACK, MessageConstant.RETURN_CODE_BUSY, null);
                    return;
                }
                this.sendAck(doorModel.callId, DoorCallConstant.DOOR_MESSAGE_TYPE_OFFER_ACK, MessageConstant.RETURN_CPDE_SUCCESS, null);

                // Only a fresh offer creates the call and raises the Offer event, so a repeated
                // offer is acknowledged without duplicate notifications.
                if (this.handleDoorCall == null) {
                    this.handleDoorCall = new HandleDoorCall(this.context, doorModel.callId, doorModel.clientId, doorModel.clientIds, this);
                    for (DoorListener doorListener : this.listeners) {
                        this.handleDoorCall.mainThread(() -> doorListener.onDoorListener(new DoorState.Offer(doorModel.clientId, doorModel.data)));
                    }
                }
            } else if (DoorCallConstant.DOOR_MESSAGE_TYPE_OFFER_ACK.equals(doorModel.type)) {
                // Acks for an unknown or different call are dropped without any reply.
                if (this.handleDoorCall == null || !this.handleDoorCall.callId.equals(doorModel.callId)) {
                    return;
                }

                this.handleDoorCall.offerAck(doorModel);

                for (DoorListener doorListener : this.listeners) {
                    this.handleDoorCall.mainThread(() -> doorListener.onDoorListener(new DoorState.OfferAck(doorModel.code, doorModel.data)));
                }
            } else if (DoorCallConstant.DOOR_MESSAGE_TYPE_ANSWER.equals(doorModel.type)) {
                // Unlike acks, an answer for an unknown or different call is answered with a
                // RETURN_CPDE_NON_EXIST ack.
                if (this.handleDoorCall == null || !this.handleDoorCall.callId.equals(doorModel.callId)) {
                    this.sendAck(doorModel.callId, DoorCallConstant.DOOR_MESSAGE_TYPE_ANSWER_ACK, MessageConstant.RETURN_CPDE_NON_EXIST, null);
                    return;
                }
                // The success ack is sent before the call handles the answer and before listeners
                // hear of it.
                this.sendAck(doorModel.callId, DoorCallConstant.DOOR_MESSAGE_TYPE_ANSWER_ACK, MessageConstant.RETURN_CPDE_SUCCESS, null);

                this.handleDoorCall.onAnswer();

                for (DoorListener doorListener : this.listeners) {
                    this.handleDoorCall.mainThread(() -> doorListener.onDoorListener(new DoorState.Answer(doorModel.clientId)));
                }
            } else if (DoorCallConstant.DOOR_MESSAGE_TYPE_ANSWER_ACK.equals(doorModel.type)) {
                if (this.handleDoorCall == null || !this.handleDoorCall.callId.equals(doorModel.callId)) {
                    return;
                }
                this.handleDoorCall.answerAck(doorModel);

                for (DoorListener doorListener : this.listeners) {
                    this.handleDoorCall.mainThread(() -> doorListener.onDoorListener(new DoorState.AnswerAck(doorModel.code, doorModel.data)));
                }
            } else if (DoorCallConstant.DOOR_MESSAGE_TYPE_PRODUCER_ACK.equals(doorModel.type)) {
                if (this.handleDoorCall == null || !this.handleDoorCall.callId.equals(doorModel.callId)) {
                    return;
                }
                this.handleDoorCall.producerAck(doorModel);

                for (DoorListener doorListener : this.listeners) {
                    this.handleDoorCall.mainThread(() -> doorListener.onDoorListener(new DoorState.ProducerAck(doorModel.code, doorModel.data)));
                }
            } else if (DoorCallConstant.DOOR_MESSAGE_TYPE_PRODUCER.equals(doorModel.type)) {
                if (this.handleDoorCall == null || !this.handleDoorCall.callId.equals(doorModel.callId)) {
                    this.sendAck(doorModel.callId, DoorCallConstant.DOOR_MESSAGE_TYPE_PRODUCER_ACK, MessageConstant.RETURN_CPDE_NON_EXIST, null);
                    return;
                }

                // Here the call handles the producer before the ack goes out, and the success ack
                // carries the producer's clientId as its data.
                this.handleDoorCall.onProducer(doorModel.clientId);

                this.sendAck(doorModel.callId, DoorCallConstant.DOOR_MESSAGE_TYPE_PRODUCER_ACK, MessageConstant.RETURN_CPDE_SUCCESS, doorModel.clientId);
                for (DoorListener doorListener : this.listeners) {
                    this.handleDoorCall.mainThread(() -> doorListener.onDoorListener(new DoorState.Producer(doorModel.clientId)));
                }
            } else if (DoorCallConstant.DOOR_MESSAGE_TYPE_CONSUME_ACK.equals(doorModel.type)) {
                if (this.handleDoorCall == null || !this.handleDoorCall.callId.equals(doorModel.callId)) {
                    return;
                }
                this.handleDoorCall.consumeAck(doorModel);

                for (DoorListener doorListener : this.listeners) {
                    this.handleDoorCall.mainThread(() -> doorListener.onDoorListener(new DoorState.ConsumeAck(doorModel.code, doorModel.data)));
                }
            } else if (DoorCallConstant.DOOR_MESSAGE_TYPE_PROCESS_ACK.equals(doorModel.type)) {
                if (this.handleDoorCall == null || !this.handleDoorCall.callId.equals(doorModel.callId)) {
                    return;
                }
                this.handleDoorCall.processAck(doorModel);

                for (DoorListener doorListener : this.listeners) {
                    this.handleDoorCall.mainThread(() -> doorListener.onDoorListener(new DoorState.ProcessAck(doorModel.code, doorModel.data)));
                }
            } else if (DoorCallConstant.DOOR_MESSAGE_TYPE_HEARTBEAT.equals(doorModel.type)) {
                if (this.handleDoorCall == null || !this.handleDoorCall.callId.equals(doorModel.callId)) {
                    this.sendAck(doorModel.callId, DoorCallConstant.DOOR_MESSAGE_TYPE_HEARTBEAT_ACK, MessageConstant.RETURN_CPDE_NON_EXIST, null);
                    return;
                }
                // Heartbeats are acknowledged and passed to the call but raise no listener event.
                this.sendAck(doorModel.callId, DoorCallConstant.DOOR_MESSAGE_TYPE_HEARTBEAT_ACK, MessageConstant.RETURN_CPDE_SUCCESS, null);

                this.handleDoorCall.heartbeat();
            } else if (DoorCallConstant.DOOR_MESSAGE_TYPE_HANG_UP.equals(doorModel.type)) {
                if (this.handleDoorCall == null || !this.handleDoorCall.callId.equals(doorModel.callId)) {
                    return;
                }
                // The call object stays in handleDoorCall after a hang-up; only release() clears
                // it.
                this.handleDoorCall.onHangUp(doorModel);

                for (DoorListener doorListener : this.listeners) {
                    this.handleDoorCall.mainThread(() -> doorListener.onDoorListener(new DoorState.HangUp(doorModel.clientId, doorModel.code, doorModel.data)));
                }
            }
        } catch (JSONException e) {
            // A JSONException from parsing or building an ack stops the rest of that message's
            // handling. Steps already taken, such as an ack already sent, are not undone.
            LoggerUtils.e("error", e.getMessage(), e);
        }
    }

    public void addListener(DoorListener doorListener) {
        // Duplicates by equals are skipped, so a listener hears each event once.
        if (!this.listeners.contains(doorListener)) {
            this.listeners.add(doorListener);
        }
    }

    public void removeListener(DoorListener doorListener) {
        this.listeners.remove(doorListener);
    }

    public void init(Context context) {
        this.context = context;

        HandleRegister.instance().addListener(new RegisterListener() {
            @Override
            public void onRegister(int status, String message) {
                // On each successful connection event, an active call is asked to resend.
                if (status == MessageConstant.RETURN_CPDE_SUCCESS) {
                    if (DoorCall.this.handleDoorCall != null) {
                        DoorCall.this.handleDoorCall.resend();
                    }
                }
            }
        });

        HandleSocketClient.instance().on(DoorCallConstant.MEAAGE_TYPE, new Emitter.Listener() {
            @Override
            public void call(Message message, Emitter.Accept accept) {
                // Every door message is logged at error level before dispatch.
                LoggerUtils.e(DoorCallConstant.MEAAGE_TYPE, message.toString());

                DoorCall.this.handleCall(message);
            }
        });
    }

    @Override
    public void onLocalCallback(Peer peer, PeerFactoryHelper peerFactoryHelper) {
        // These three callbacks are invoked by the HandleDoorCall this instance was passed to.
        // They reach listeners directly on the calling thread, unlike the handleCall events, which
        // go through mainThread.
        for (DoorListener doorListener : this.listeners) {
            doorListener.onDoorListener(new DoorState.LocalMedia(peer, peerFactoryHelper));
        }
    }

    @Override
    public void onRemoteCallback(Peer peer, MediaStream mediaStream) {
        for (DoorListener doorListener : this.listeners) {
            doorListener.onDoorListener(new DoorState.RemoteMedia(peer, mediaStream));
        }
    }

    @Override
    public void onHangUp(String clientId, int code, String data) {
        for (DoorListener doorListener : this.listeners) {
            doorListener.onDoorListener(new DoorState.HangUp(clientId, code, data));
        }
    }

    /**
     * Starts an outgoing call that carries no data.
     */
    public boolean call(String... clientIds) {
        return this.call(null, clientIds);
    }

    public boolean call(String data, String... clientIds) {
        // Only one call is allowed at a time: this logs and returns false while any call, incoming
        // or outgoing, is active.
        if (this.handleDoorCall != null) {
            LoggerUtils.e("当前正在呼叫中...");
            return false;
        }

        if (clientIds == null || clientIds.length == 0) {
            LoggerUtils.e("呼叫对象必须存在！");
            return false;
        }

        // A random UUID becomes the callId, and the local clientId comes from the socket's
        // register config, so register must have set that config up first.
        this.handleDoorCall = new HandleDoorCall(this.context, UUID.randomUUID().toString(), HandleSocketClient.instance().registerConfig.clientId, clientIds, this);
        this.handleDoorCall.offer(data);
        return true;
    }

    public void answer() {
        // Precondition: a call must be active, because handleDoorCall is used here without a null
        // check.
        this.handleDoorCall.answer();
    }

    public void producer(boolean isTracks) throws Exception {
        // Without an active call, producer and consume do nothing.
        if (this.handleDoorCall != null) {
            this.handleDoorCall.producer(isTracks);
        }
    }

    public void consume(String clientId) throws Exception {
        if (this.handleDoorCall != null) {
            this.handleDoorCall.consume(clientId);
        }
    }

    public void hangUp() {
        // Same precondition as answer: a call must be active.
        this.handleDoorCall.hangUp();
    }

    public void release() {
        if (this.handleDoorCall != null) {
            // destroy tears down the call before the field is cleared, after which call() or an
            // incoming offer can start a new one.
            this.handleDoorCall.destroy();
        }
        this.handleDoorCall = null;
    }
}
