/*
 * Builds the signalling JSON strings from LinkedHashMaps, so the keys come out in the order they
 * are put. createRequest and createResponse produce the message envelope with its MessageConstant
 * type, and createReturn builds a code-and-message object.
 */
package com.web.socket.message;

import com.web.socket.utils.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Builds the JSON messages that HandleSocketClient and UDPHelper send and parse back.
 */
public class MessageUtils {

    /**
     * 请求：id 只在需要返回时存在
     */
    public static String createRequest(String id, String method, String clientId, String data) {
        Map<String, Object> message = new LinkedHashMap<>();
        // Optional fields are left out instead of being sent as null: without an id no response is
        // expected, and an empty clientId is dropped the same way as null.
        if (id != null) message.put("id", id);
        message.put("type", MessageConstant.MESSAGE_TYPE_REQUEST);
        message.put("method", method);
        if (!StringUtils.isEmpty(clientId)) message.put("clientId", clientId);
        // data is put as a String, so a JSON payload travels as escaped text inside the envelope
        // and the receiver must parse it a second time.
        if (data != null) message.put("data", data);
        return new JSONObject(message).toString();
    }

    /**
     * 返回：带请求的 id
     */
    public static String createResponse(String id, String data) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("id", id);
        message.put("type", MessageConstant.MESSAGE_TYPE_RESPONSE);
        if (data != null) message.put("data", data);
        return new JSONObject(message).toString();
    }

    /**
     * 返回码和说明
     */
    public static String createReturn(int code, String message) {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("code", code);
        value.put("message", message);
        return new JSONObject(value).toString();
    }
}
