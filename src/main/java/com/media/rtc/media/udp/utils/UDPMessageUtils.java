/*
 * Builds the JSON strings for the call signalling messages: offer, consume, answer, ack and
 * hang-up. Every message carries the callId and the sender's clientId. The clientId is read from
 * the UDPHelper singleton's udpConfig, so UDPHelper.init must have stored a non-null config before
 * any of these is called. Otherwise the field access throws a NullPointerException.
 */
package com.media.rtc.media.udp.utils;

import com.media.rtc.media.udp.constant.UDPCallConstant;
import com.media.rtc.udp.UDPHelper;
import com.web.socket.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UDPMessageUtils {

    /**
     * Offer message, e.g. createCall("c1", sdp) gives type "offer", callId "c1", this client's id
     * and the description.
     */
    public static String createCall(String callId, String description) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", UDPCallConstant.UDP_MESSAGE_TYPE_OFFER);
        jsonObject.put("callId", callId);
        jsonObject.put("clientId", UDPHelper.instance().udpConfig.clientId);
        jsonObject.put("description", description);
        return jsonObject.toString();
    }

    public static String createConsume(String callId, String description) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", UDPCallConstant.UDP_MESSAGE_TYPE_CONSUME);
        jsonObject.put("callId", callId);
        jsonObject.put("clientId", UDPHelper.instance().udpConfig.clientId);
        jsonObject.put("description", description);
        return jsonObject.toString();
    }

    /**
     * Answer carries no description, only the call and sender ids.
     */
    public static String createAnswer(String callId) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", UDPCallConstant.UDP_MESSAGE_TYPE_ANSWER);
        jsonObject.put("callId", callId);
        jsonObject.put("clientId", UDPHelper.instance().udpConfig.clientId);
        return jsonObject.toString();
    }

    /**
     * The caller supplies the type, e.g. an ack constant, together with a numeric code.
     */
    public static String createAck(String callId, String type, int code ,String data) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("callId", callId);
        jsonObject.put("clientId", UDPHelper.instance().udpConfig.clientId);
        jsonObject.put("type", type);
        jsonObject.put("code", code);
        // The data key is left out entirely when StringUtils.isEmpty reports it empty, so a
        // receiver parsing with UDPModel gets null.
        if(!StringUtils.isEmpty(data)){
            jsonObject.put("data",data);
        }
        return jsonObject.toString();
    }

    public static String createHangUp(String callId) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", UDPCallConstant.UDP_MESSAGE_TYPE_HANG_UP);
        jsonObject.put("callId", callId);
        jsonObject.put("clientId", UDPHelper.instance().udpConfig.clientId);
        return jsonObject.toString();
    }

}
