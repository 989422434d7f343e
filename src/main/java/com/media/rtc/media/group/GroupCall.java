/*
 * Runs the client side of a group call over the socket. A single shared GroupCall subscribes in
 * init to one socket message type, decodes each message with MessageUtils and dispatches on its
 * "type". The public call, answer, producer, consume and hangUp methods act on the current
 * HandleGroupCall. At most one call is tracked at a time, in handleGroupCall; incoming requests
 * for a different callId get a busy or non-exist ack, and replies for it are ignored. Events reach
 * registered GroupListeners as GroupState objects. init must run before call so that the context
 * exists, and release empties the call slot.
 */
package com.media.rtc.media.group;

import android.content.Context;

import com.media.rtc.HandleRegister;
import com.media.rtc.listener.RegisterListener;
import com.media.rtc.media.group.constant.GroupCallConstant;
import com.media.rtc.media.group.listener.GroupListener;
import com.media.rtc.media.group.listener.state.GroupState;
import com.media.rtc.media.group.model.GroupModel;
import com.media.rtc.media.group.utils.MessageUtils;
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

public class GroupCall implements HandleGroupCallback {


    /**
     * Returns the one instance held by the nested holder class, which is created when Instance is
     * first initialized; class loading makes that creation thread-safe.
     */
    public static GroupCall instance() {
        return Instance.instance;
    }

    public static class Instance {
        private static final GroupCall instance = new GroupCall();

        private Instance() {}
    }

    /**
     * Stored by init and handed to each new HandleGroupCall; it is null until init runs.
     */
    private Context context;
    /**
     * The single active call, or null. It is set by an accepted offer or by call(), and set back
     * to null by release.
     */
    public HandleGroupCall handleGroupCall;

    /**
     * Each ack is serialized by MessageUtils and emitted on the same socket message type this
     * class listens on.
     */
    private void sendAck(final String callId, final String type, final int code, final String data) throws JSONException {
        String message = MessageUtils.createAck(callId, type, code, data);
        HandleSocketClient.instance().emit(GroupCallConstant.MEAAGE_TYPE, message);
    }


    /**
     * Each branch checks one message type and returns, so at most one branch runs, and a message
     * whose type matches none is dropped silently. Requests from the peer (offer, answer,
     * producer, heartbeat) are acked. Acks to this client's own requests are forwarded to
     * handleGroupCall, or ignored when no call matches.
     */
    private void handleCall(Message message) {
        try {
            final GroupModel groupModel = MessageUtils.getReturn(message);
            if (GroupCallConstant.GROUP_MESSAGE_TYPE_OFFER.equals(groupModel.type)) {
                // Another call is already active: report busy
                if (handleGroupCall != null && !handleGroupCall.callId.equals(groupModel.callId)) {
                    sendAck(groupModel.callId, GroupCallConstant.GROUP_MESSAGE_TYPE_OFFER_ACK, MessageConstant.RETURN_CODE_BUSY, null);
                    return;
                }
                // A repeated offer with the active callId gets another success ack, but the null
                // check below keeps it from rebuilding the call or notifying listeners again.
                sendAck(groupModel.callId, GroupCallConstant.GROUP_MESSAGE_TYPE_OFFER_ACK, MessageConstant.RETURN_CPDE_SUCCESS, null);
                if (handleGroupCall == null) {
                    // The callee keeps the offering client's id and the full clientIds list from
                    // the message; listeners receive the caller id and any offer payload.
                    handleGroupCall = new HandleGroupCall(context, groupModel.callId, groupModel.clientId, groupModel.clientIds, this);
                    for (final GroupListener groupListener : groupListeners) {
                        // Listener callbacks here are posted through handleGroupCall.mainThread,
                        // unlike the onLocalCallback-style callbacks below, which run on the
                        // calling thread.
                        handleGroupCall.mainThread(() -> {
                            groupListener.onGroupListener(new GroupState.Offer(groupModel.clientId, groupModel.data));
                        });
                    }
                }
                return;
            }
            if (GroupCallConstant.GROUP_MESSAGE_TYPE_OFFER_ACK.equals(groupModel.type)) {
                if (handleGroupCall == null) {
                    return;
                }
                if (!handleGroupCall.callId.equals(groupModel.callId)) {
                    return;
                }
                handleGroupCall.offerAck(groupModel);
                for (final GroupListener groupListener : groupListeners) {
                    handleGroupCall.mainThread(() -> {
                        groupListener.onGroupListener(new GroupState.OfferAck(groupModel.code, groupModel.data));
                    });
                }
                return;
            }
            if (GroupCallConstant.GROUP_MESSAGE_TYPE_ANSWER.equals(groupModel.type)) {
                // Answer, producer and heartbeat for an unknown or different call are acked with
                // RETURN_CPDE_NON_EXIST and change nothing locally.
                if (handleGroupCall == null || !handleGroupCall.callId.equals(groupModel.callId)) {
                    sendAck(groupModel.callId, GroupCallConstant.GROUP_MESSAGE_TYPE_ANSWER_ACK, MessageConstant.RETURN_CPDE_NON_EXIST, null);
                    return;
                }
                sendAck(groupModel.callId, GroupCallConstant.GROUP_MESSAGE_TYPE_ANSWER_ACK, MessageConstant.RETURN_CPDE_SUCCESS, null);
                handleGroupCall.onAnswer();
                for (final GroupListener groupListener : groupListeners) {
                    handleGroupCall.mainThread(() -> {
                        groupListener.onGroupListener(new GroupState.Answer(groupModel.clientId));
                    });
                }
                return;
            }
            if (GroupCallConstant.GROUP_MESSAGE_TYPE_ANSWER_ACK.equals(groupModel.type)) {
                if (handleGroupCall == null) {
                    return;
                }
                if (!handleGroupCall.callId.equals(groupModel.callId)) {
                    return;
                }
                handleGroupCall.answerAck(groupModel);
                for (final GroupListener groupListener : groupListeners) {
                    handleGroupCall.mainThread(() -> {
                        groupListener.onGroupListener(new GroupState.AnswerAck(groupModel.code, groupModel.data));
                    });
                }
                return;
            }

            if (GroupCallConstant.GROUP_MESSAGE_TYPE_PRODUCER_ACK.equals(groupModel.type)) {
                if (handleGroupCall == null) {
                    return;
                }
                if (!handleGroupCall.callId.equals(groupModel.callId)) {
                    return;
                }
                handleGroupCall.producerAck(groupModel);
                for (final GroupListener groupListener : groupListeners) {
                    handleGroupCall.mainThread(() -> {
                        groupListener.onGroupListener(new GroupState.ProducerAck(groupModel.code, groupModel.data));
                    });
                }
                return;
            }
            if (GroupCallConstant.GROUP_MESSAGE_TYPE_PRODUCER.equals(groupModel.type)) {
                if (handleGroupCall == null || !handleGroupCall.callId.equals(groupModel.callId)) {
                    sendAck(groupModel.callId, GroupCallConstant.GROUP_MESSAGE_TYPE_PRODUCER_ACK, MessageConstant.RETURN_CPDE_NON_EXIST, null);
                    return;
                }
                // The producer is registered with the call before the ack is sent, and the ack
                // echoes the producing clientId as its data.
                handleGroupCall.onProducer(groupModel.clientId);
                sendAck(groupModel.callId, GroupCallConstant.GROUP_MESSAGE_TYPE_PRODUCER_ACK, MessageConstant.RETURN_CPDE_SUCCESS, groupModel.clientId);
                for (final GroupListener groupListener : groupListeners) {
                    handleGroupCall.mainThread(() -> {
                        groupListener.onGroupListener(new GroupState.Producer(groupModel.clientId));
                    });
                }
                return;
            }

            if (GroupCallConstant.GROUP_MESSAGE_TYPE_CONSUME_ACK.equals(groupModel.type)) {
                if (handleGroupCall == null) {
                    return;
                }
                if (!handleGroupCall.callId.equals(groupModel.callId)) {
                    return;
                }
                handleGroupCall.consumeAck(groupModel);
                for (final GroupListener groupListener : groupListeners) {
                    handleGroupCall.mainThread(() -> {
                        groupListener.onGroupListener(new GroupState.ConsumeAck(groupModel.code, groupModel.data));
                    });
                }
                return;
            }

            if (GroupCallConstant.GROUP_MESSAGE_TYPE_PROCESS_ACK.equals(groupModel.type)) {
                if (handleGroupCall == null) {
                    return;
                }
                if (!handleGroupCall.callId.equals(groupModel.callId)) {
                    return;
                }
                handleGroupCall.processAck(groupModel);
                for (final GroupListener groupListener : groupListeners) {
                    handleGroupCall.mainThread(() -> {
                        groupListener.onGroupListener(new GroupState.ProcessAck(groupModel.code, groupModel.data));
                    });
                }
                return;
            }

            if (GroupCallConstant.GROUP_MESSAGE_TYPE_HEARTBEAT.equals(groupModel.type)) {
                if (handleGroupCall == null || !handleGroupCall.callId.equals(groupModel.callId)) {
                    sendAck(groupModel.callId, GroupCallConstant.GROUP_MESSAGE_TYPE_HEARTBEAT_ACK, MessageConstant.RETURN_CPDE_NON_EXIST, null);
                    return;
                }
                // Heartbeats are acked and passed to handleGroupCall, with no listener event.
                sendAck(groupModel.callId, GroupCallConstant.GROUP_MESSAGE_TYPE_HEARTBEAT_ACK, MessageConstant.RETURN_CPDE_SUCCESS, null);
                handleGroupCall.heartbeat();
                return;
            }

            if (GroupCallConstant.GROUP_MESSAGE_TYPE_HANG_UP.equals(groupModel.type)) {
                if (handleGroupCall == null) {
                    return;
                }
                if (!handleGroupCall.callId.equals(groupModel.callId)) {
                    return;
                }
                // Hang-up is forwarded to handleGroupCall and reported to listeners with the
                // sender's clientId, code and data. This method does not clear handleGroupCall
                // itself.
                handleGroupCall.onHangUp(groupModel);
                for (final GroupListener groupListener : groupListeners) {
                    handleGroupCall.mainThread(() -> {
                        groupListener.onGroupListener(new GroupState.HangUp(groupModel.clientId, groupModel.code, groupModel.data));
                    });
                }
                return;
            }

        } catch (JSONException exception) {
            // Only JSON errors are caught and logged; other exceptions from handleGroupCall or
            // listeners propagate to the socket listener.
            LoggerUtils.e("error", exception.getMessage(), exception);
        }
    }

    /**
     * Duplicates are ignored, so a listener registered twice is still notified once per event.
     */
    public void addListener(final GroupListener groupListener) {
        if (!groupListeners.contains(groupListener)) {
            groupListeners.add(groupListener);
        }
    }

    public void removeListener(final GroupListener groupListener) {
        groupListeners.remove(groupListener);
    }

    public void init(final Context context) {
        this.context = context;
        // The listener acts only when registration succeeds and a call is active. handleGroupCall
        // is read when the event fires, not when init runs.
        HandleRegister.instance().addListener(new RegisterListener() {
            @Override
            public void onRegister(int code, String data) {
                // Re-registered: resend pending messages of the active call
                if (code == MessageConstant.RETURN_CPDE_SUCCESS) {
                    if (handleGroupCall != null) {
                        handleGroupCall.resend();
                    }
                }
            }
        });

        // Each message of this type is logged and then decoded by handleCall; the accept callback
        // is not used.
        HandleSocketClient.instance().on(GroupCallConstant.MEAAGE_TYPE, new Emitter.Listener() {
            @Override
            public void call(Message message, Emitter.Accept accept) {
                LoggerUtils.e(GroupCallConstant.MEAAGE_TYPE, message.toString());
                handleCall(message);
            }
        });
    }

    /**
     * Copy-on-write lets listeners add or remove themselves while an event loop is iterating,
     * since each loop walks a snapshot.
     */
    private final List<GroupListener> groupListeners = new CopyOnWriteArrayList<>();

    /**
     * These three callbacks come from HandleGroupCall and notify listeners directly, on whatever
     * thread calls them.
     */
    @Override
    public void onLocalCallback(Peer peer, PeerFactoryHelper peerFactoryHelper) {
        for (GroupListener groupListener : groupListeners) {
            groupListener.onGroupListener(new GroupState.LocalMedia(peer, peerFactoryHelper));
        }
    }

    @Override
    public void onRemoteCallback(Peer peer, MediaStream mediaStream) {
        for (GroupListener groupListener : groupListeners) {
            groupListener.onGroupListener(new GroupState.RemoteMedia(peer, mediaStream));
        }
    }

    @Override
    public void onHangUp(String clientId, int code, String reason) {
        for (GroupListener groupListener : groupListeners) {
            groupListener.onGroupListener(new GroupState.HangUp(clientId, code, reason));
        }
    }

    public boolean call(String... clientIds) {
        return call(null, clientIds);
    }

    /**
     * Returns false while a call is held or when no client ids are given. Otherwise it creates the
     * call with a random UUID as callId and this client's registered id, then sends the offer; for
     * example, call(sdp, "a", "b") offers to a and b.
     */
    public boolean call(String sdp, String... clientIds) {
        if (handleGroupCall != null) {
            LoggerUtils.e("当前正在呼叫中...");
            return false;
        }
        if (clientIds == null || clientIds.length == 0) {
            LoggerUtils.e("呼叫对象必须存在！");
            return false;
        }
        handleGroupCall = new HandleGroupCall(context, UUID.randomUUID().toString(), HandleSocketClient.instance().registerConfig.clientId, clientIds, this);
        handleGroupCall.offer(sdp);
        return true;
    }

    /**
     * Answer, producer, consume and hangUp do nothing when no call is held; producer and consume
     * pass on any exception from the call.
     */
    public void answer() {
        if (handleGroupCall != null) {
            handleGroupCall.answer();
        }
    }

    public void producer(boolean hasVideo) throws Exception {
        if (handleGroupCall != null) {
            handleGroupCall.producer(hasVideo);
        }
    }

    public void consume(String producerId) throws Exception {
        if (handleGroupCall != null) {
            handleGroupCall.consume(producerId);
        }
    }

    public void hangUp() {
        if (handleGroupCall != null) {
            handleGroupCall.hangUp();
        }
    }

    /**
     * Destroys the held call, if any, and empties the slot so that call() and new offers are
     * accepted again.
     */
    public void release() {
        if (handleGroupCall != null) {
            handleGroupCall.destroy();
        }
        handleGroupCall = null;
    }
}
