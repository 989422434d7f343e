/*
 * Runs one side of a one-to-one call by turning local WebRTC events from HandleMedia into
 * signalling messages, which it emits through HandleSocketClient. It also applies the
 * acknowledgements and remote ICE candidates fed back to it. The caller starts with offer() and
 * the callee with answer(), and acks mark the matching pending resend entries as done. A
 * successful answer ack switches to the connect state, which sets the remote description and
 * releases buffered remote candidates. A main-looper Handler carries both timeouts and every
 * callback to HandleP2PCallback.
 */
package com.media.rtc.media.p2p;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.media.rtc.media.HandleMedia;
import com.media.rtc.media.MediaCallback;
import com.media.rtc.media.p2p.constant.P2PCallConstant;
import com.media.rtc.media.p2p.model.IceCandidateModel;
import com.media.rtc.media.p2p.model.P2PModel;
import com.media.rtc.media.udp.model.ResendModel;
import com.media.rtc.media.p2p.utils.P2PMessageUtils;
import com.media.rtc.webrtc.PeerFactoryHelper;
import com.media.rtc.webrtc.peer.Peer;
import com.web.socket.HandleSocketClient;
import com.web.socket.message.MessageConstant;
import com.web.socket.utils.LoggerUtils;
import com.web.socket.utils.StringUtils;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.SessionDescription;

public class HandleP2PCall extends MediaCallback {
    /**
     * Read from the socket client's registration once, when the object is built; it keys offer and
     * answer resend entries and identifies this peer to HandleMedia and the hang-up callback.
     */
    public String clientId = HandleSocketClient.instance().registerConfig.clientId;
    public String otherClientId;
    public String callId;
    private HandleMedia handleMedia;
    private HandleP2PCallback handleP2PCallback;

    /**
     * Both timeouts start at this many milliseconds (60 s); heartbeat() rearms only the heartbeat
     * one, at half of it (30 s).
     */
    private final int CALL_TIME_OUT = 60000;
    private final int HANDLER_KEY_CONNECT_TIME_OUT = 1;
    private final int HANDLER_KEY_HEARTBEAT_TIME_OUT = 2;
    private Handler handler;

    private String description;
    /**
     * Only connect() changes this; remote candidates are held back until it equals the connect
     * state.
     */
    private String state = P2PCallConstant.CALL_STATE_CALLING;
    /**
     * Pending outgoing messages, keyed first by message type and then by the own clientId for
     * offers and answers, or by candidate id for ICE.
     */
    private final Hashtable<String, HashMap<String, ResendModel>> resends = new Hashtable<>();
    private final Hashtable<String, IceCandidateModel> localIceCandidates = new Hashtable<>();
    private final Hashtable<String, IceCandidateModel> remoteIceCandidates = new Hashtable<>();

    public HandleP2PCall(Context context, P2PModel p2PModel, HandleP2PCallback handleP2PCallback) {
        // Returning false lets Handler also run its own handleMessage after this callback.
        handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                if (msg.what == HANDLER_KEY_CONNECT_TIME_OUT) {
                    HandleP2PCall.this.handleP2PCallback.onHangUp(clientId, MessageConstant.RETURN_CPDE_TIME_OUT, "连接超时！");
                } else if (msg.what == HANDLER_KEY_HEARTBEAT_TIME_OUT) {
                    HandleP2PCall.this.handleP2PCallback.onHangUp(clientId, MessageConstant.RETURN_CPDE_TIME_OUT, "心跳超时！");
                }
                return false;
            }
        });

        callId = p2PModel.callId;
        otherClientId = p2PModel.clientId;
        description = p2PModel.description;
        this.handleP2PCallback = handleP2PCallback;

        handleMedia = new HandleMedia(context, this, P2PCallConstant.MEAAGE_TYPE);
        // Both timers start at construction. connect() cancels the connect timer and heartbeat()
        // pushes back the heartbeat timer, so if either one fires it reports a time-out hang-up.
        handler.sendEmptyMessageDelayed(HANDLER_KEY_CONNECT_TIME_OUT, CALL_TIME_OUT);
        handler.sendEmptyMessageDelayed(HANDLER_KEY_HEARTBEAT_TIME_OUT, CALL_TIME_OUT);
    }

    /**
     * Stores the latest copy of a sent message as pending (state 0); sending again under the same
     * type and key bumps count instead of adding an entry.
     */
    private void addResend(String type, String key, String sendData) {
        HashMap<String, ResendModel> resendModels = resends.get(type);
        if (resendModels == null) {
            resendModels = new HashMap<>();
        }

        ResendModel resendModel = resendModels.get(key);
        if (resendModel == null) {
            resendModel = new ResendModel();
        } else {
            resendModel.count++;
        }
        resendModel.state = 0;
        resendModel.data = sendData;
        resendModels.put(key, resendModel);

        resends.put(type, resendModels);
    }

    /**
     * Sets state 1 so resend() skips the entry; unknown types or keys are ignored.
     */
    private void removeResend(String type, String key) {
        HashMap<String, ResendModel> resendModels = resends.get(type);
        if (resendModels == null) {
            return;
        }

        ResendModel resendModel = resendModels.get(key);
        if (resendModel == null) {
            return;
        }
        resendModel.state = 1;
    }

    private void sendOffer(String message) {
        HandleSocketClient.instance().emit(P2PCallConstant.MEAAGE_TYPE, message);
    }

    private void sendAnswer(String message) {
        HandleSocketClient.instance().emit(P2PCallConstant.MEAAGE_TYPE, message);
    }

    private void sendIceCandidate(String message) {
        HandleSocketClient.instance().emit(P2PCallConstant.MEAAGE_TYPE, message);
    }

    /**
     * Applies only candidates not yet applied (state 0), and none before the call is connected, so
     * candidates that arrive early wait here until connect() flushes them.
     */
    private void addIceCandidate() {
        if (!P2PCallConstant.CALL_STATE_CONNECT.equals(state)) {
            return;
        }
        for (Map.Entry<String, IceCandidateModel> entry : remoteIceCandidates.entrySet()) {
            IceCandidateModel iceCandidateModel = entry.getValue();
            if (iceCandidateModel.state == 0) {
                iceCandidateModel.state = 1;
                handleMedia.addIceCandidate(clientId, iceCandidateModel.iceCandidate);
            }
        }
    }

    @Override
    public void onLocalCallback(Peer peer, PeerFactoryHelper peerFactoryHelper) {
        mainThread(() -> handleP2PCallback.onLocalCallback(peer, peerFactoryHelper));
    }

    @Override
    public void onRemoteCallback(Peer peer, MediaStream mediaStream) {
        mainThread(() -> handleP2PCallback.onRemoteCallback(peer, mediaStream));
    }

    @Override
    public void onOffer(Peer peer, String sdp) {
        try {
            String message = P2PMessageUtils.createCall(callId, otherClientId, sdp);
            sendOffer(message);
            // Registered under this client's own id, the same key offerAck uses to mark it done.
            addResend(P2PCallConstant.P2P_MESSAGE_TYPE_OFFER, clientId, message);
        } catch (Exception e) {
            LoggerUtils.e("error", e.getMessage(), e);
            mainThread(() -> handleP2PCallback.onHangUp(clientId, MessageConstant.RETURN_CPDE_SYSTEM, e.getMessage()));
        }
    }

    @Override
    public void onAnswer(Peer peer, String sdp) {
        try {
            String message = P2PMessageUtils.createAnswer(callId, sdp);
            sendAnswer(message);
            addResend(P2PCallConstant.P2P_MESSAGE_TYPE_ANSWER, clientId, message);
        } catch (Exception e) {
            LoggerUtils.e("answer:error", e.getMessage(), e);
            mainThread(() -> handleP2PCallback.onHangUp(clientId, MessageConstant.RETURN_CPDE_SYSTEM, e.getMessage()));
        }
    }

    @Override
    public void onIceCandidate(Peer peer, IceCandidate iceCandidate) {
        super.onIceCandidate(peer, iceCandidate);
        try {
            IceCandidateModel iceCandidateModel = new IceCandidateModel();
            // A random UUID names each local candidate; it keys the candidate's resend entry,
            // which iceCandidateAck looks up by the ack's data value.
            iceCandidateModel.iceId = UUID.randomUUID().toString();
            iceCandidateModel.iceCandidate = iceCandidate;
            localIceCandidates.put(iceCandidateModel.iceId, iceCandidateModel);

            iceCandidate();
        } catch (Exception e) {
            LoggerUtils.e("answer:error", e.getMessage(), e);
        }
    }

    public void mainThread(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Emits each message still pending (state 0) again, choosing the emit method by its type key.
     * The entry is marked sent first, so a message goes out again only after a later addResend
     * resets it to pending.
     */
    public void resend() {
        for (Map.Entry<String, HashMap<String, ResendModel>> entry : resends.entrySet()) {
            for (Map.Entry<String, ResendModel> resendModelEntry : entry.getValue().entrySet()) {
                if (resendModelEntry.getValue().state == 0) {
                    resendModelEntry.getValue().state = 1;
                    if (P2PCallConstant.P2P_MESSAGE_TYPE_OFFER.equals(entry.getKey())) {
                        sendOffer(resendModelEntry.getValue().data);
                    } else if (P2PCallConstant.P2P_MESSAGE_TYPE_ANSWER.equals(entry.getKey())) {
                        sendAnswer(resendModelEntry.getValue().data);
                    } else if (P2PCallConstant.P2P_MESSAGE_TYPE_ICE_CANDIDATE.equals(entry.getKey())) {
                        sendIceCandidate(resendModelEntry.getValue().data);
                    }
                }
            }
        }
    }

    /**
     * Cancels the pending heartbeat timeout and arms a new 30-second one, so heartbeats must keep
     * arriving more often than that to keep the call alive.
     */
    public void heartbeat() {
        handler.removeMessages(HANDLER_KEY_HEARTBEAT_TIME_OUT);
        handler.sendEmptyMessageDelayed(HANDLER_KEY_HEARTBEAT_TIME_OUT, CALL_TIME_OUT / 2);
    }

    public void offer() throws Exception {
        handleMedia.producer(clientId, true);
    }

    /**
     * A non-success code ends the call through onHangUp with the ack's code and data; success only
     * marks the offer as done.
     */
    public void offerAck(P2PModel p2PModel) {
        removeResend(P2PCallConstant.P2P_MESSAGE_TYPE_OFFER, clientId);
        if (p2PModel.code != MessageConstant.RETURN_CPDE_SUCCESS) {
            LoggerUtils.e("call", p2PModel.code + ":" + p2PModel.data);
            mainThread(() -> handleP2PCallback.onHangUp(clientId, p2PModel.code, p2PModel.data));
        }
    }

    public void answer() {
        handleMedia.consume(clientId, description);
    }

    /**
     * A successful answer ack is what connects the call, using the ack's description if it has
     * one.
     */
    public void answerAck(P2PModel p2PModel) {
        removeResend(P2PCallConstant.P2P_MESSAGE_TYPE_ANSWER, clientId);
        if (p2PModel.code == MessageConstant.RETURN_CPDE_SUCCESS) {
            connect(p2PModel);
        }
    }

    /**
     * Stores a candidate from the other peer by its id, so a duplicate id replaces the earlier
     * one, then applies it if already connected.
     */
    public void onIceCandidate(IceCandidateModel iceCandidateModel) {
        remoteIceCandidates.put(iceCandidateModel.iceId, iceCandidateModel);
        addIceCandidate();
    }

    public void iceCandidate() {
        try {
            for (Map.Entry<String, IceCandidateModel> entry : localIceCandidates.entrySet()) {
                IceCandidateModel iceCandidateModel = entry.getValue();
                if (iceCandidateModel.state == 0) {
                    iceCandidateModel.state = 1;
                    String message = P2PMessageUtils.createIceCandidate(callId, iceCandidateModel.iceCandidate);
                    sendIceCandidate(message);
                    addResend(P2PCallConstant.P2P_MESSAGE_TYPE_ICE_CANDIDATE, iceCandidateModel.iceId, message);
                }
            }
        } catch (Exception e) {
            LoggerUtils.e(e.getMessage(), e);
        }
    }

    /**
     * The ack's data field is taken as the candidate id to mark done.
     */
    public void iceCandidateAck(P2PModel p2PModel) {
        removeResend(P2PCallConstant.P2P_MESSAGE_TYPE_ICE_CANDIDATE, p2PModel.data);
    }

    /**
     * The first call switches to connected, stops the connect timer and, when a description is
     * present, applies it as an SDP answer; later calls only flush remote candidates.
     */
    public void connect(P2PModel p2PModel) {
        if (!P2PCallConstant.CALL_STATE_CONNECT.equals(state)) {
            state = P2PCallConstant.CALL_STATE_CONNECT;

            handler.removeMessages(HANDLER_KEY_CONNECT_TIME_OUT);

            if (!StringUtils.isEmpty(p2PModel.description)) {
                SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.fromCanonicalForm("answer"), p2PModel.description);
                handleMedia.setRemoteDescription(clientId, sessionDescription);
            }
        }

        addIceCandidate();
    }

    /**
     * Sends the hang-up signal without adding a resend entry; local teardown is left to destroy().
     */
    public void hangUp() {
        try {
            String message = P2PMessageUtils.createHangUp(callId);
            HandleSocketClient.instance().emit(P2PCallConstant.MEAAGE_TYPE, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears all queued timeouts and posted callbacks before nulling the handler, so none of them
     * run after teardown, then releases media.
     */
    @Override
    public void destroy() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (handleMedia != null) {
            handleMedia.release();
        }
        handleMedia = null;
        handleP2PCallback = null;
        resends.clear();
        super.destroy();
    }

}
