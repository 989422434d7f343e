package com.media.rtc.media.p2p.utils;

import com.media.rtc.media.p2p.constant.P2PCallConstant;
import com.media.rtc.media.p2p.model.IceCandidateModel;
import com.web.socket.utils.StringUtils;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;

/**
 * Builds and parses JSON signalling messages; every outgoing message carries "type" and "callId".
 */
public class P2PMessageUtils {
    /**
     * create offer message
     *
     * @param callId      call id
     * @param clientid    offer client id
     * @param description offer description data
     * @return string of message
     * @throws JSONException when create offer message error
     */
    public static String createCall(String callId, String clientid, String description) throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("type", P2PCallConstant.P2P_MESSAGE_TYPE_OFFER);
        jo.put("callId", callId);
        // This is the callee's client id, set in call(), not the local one.
        jo.put("clientId", clientid);
        jo.put("description", description);
        return jo.toString();
    }

    /**
     * create answer message
     *
     * @param callId      call id
     * @param description answer description data
     * @return string of message
     * @throws JSONException when create answer message error
     */
    public static String createAnswer(String callId, String description) throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("type", P2PCallConstant.P2P_MESSAGE_TYPE_ANSWER);
        jo.put("callId", callId);
        jo.put("description", description);
        return jo.toString();
    }

    // region ### IceCandidate 转换

    public static IceCandidateModel iceCandidateModel(String message) throws JSONException {
        IceCandidateModel model = new IceCandidateModel();
        // The message is the "data" object as a string; getString and getInt throw JSONException
        // if a field is missing.
        JSONObject candidateData = new JSONObject(message);
        model.iceId = candidateData.getString("iceId");
        model.iceCandidate = new IceCandidate(candidateData.getString("sdpMid"),
                candidateData.getInt("sdpMLineIndex"), candidateData.getString("candidate"));
        return model;
    }

    /**
     * create ice message
     *
     * @param callId    call id
     * @param candidate ice candidate object
     * @return string of message
     * @throws JSONException when create ice candidate message error
     */
    public static String createIceCandidate(String callId, IceCandidate candidate) throws JSONException {
        JSONObject candidateData = new JSONObject();
        // A fresh id for each candidate; the receiver returns it as the ack data so the two can be
        // matched.
        candidateData.put("iceId", UUID.randomUUID().toString());
        candidateData.put("sdpMLineIndex", candidate.sdpMLineIndex);
        candidateData.put("sdpMid", candidate.sdpMid);
        candidateData.put("candidate", candidate.sdp);
        JSONObject jo = new JSONObject();
        jo.put("type", P2PCallConstant.P2P_MESSAGE_TYPE_ICE_CANDIDATE);
        jo.put("callId", callId);
        // Candidate fields are nested as a JSON object under "data", whereas offer and answer
        // carry "description" at the top level.
        jo.put("data", candidateData);
        return jo.toString();
    }

    // endregion

    /**
     * create ack message
     *
     * @param callId call id
     * @param type   message type
     * @param code   message return code
     * @param data   message data
     * @return string of ack
     * @throws JSONException when create ack error
     */
    public static String createAck(String callId,
                                   String type,
                                   int code,
                                   String data) throws JSONException {
        JSONObject messageData = new JSONObject();
        messageData.put("callId", callId);
        messageData.put("type", type);
        messageData.put("code", code);
        // An empty or null data leaves out the "data" key entirely instead of sending an empty
        // value.
        if (!StringUtils.isEmpty(data))
            messageData.put("data", data);
        return messageData.toString();
    }

    /**
     * create hang up string
     *
     * @param callId hang up call id
     * @return string of message
     * @throws JSONException when create hang up message error
     */
    public static String createHangUp(String callId) throws JSONException {
        JSONObject jo = new JSONObject();
        // A hang-up carries only type and callId, with no code or data.
        jo.put("type", P2PCallConstant.P2P_MESSAGE_TYPE_HANG_UP);
        jo.put("callId", callId);
        return jo.toString();
    }
}
