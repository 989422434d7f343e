package com.web.socket.message;

import com.web.socket.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON messages that HandleSocketClient and UDPHelper send and parse back.
 */
public class MessageUtils {

    /**
     * 请求：id 只在需要返回时存在
     */
    public static String createRequest(String id, String method, String clientId, String data) {
        try {
            JSONObject jo = new JSONObject();
            if (id != null) jo.put("id", id);
            jo.put("type", MessageConstant.MESSAGE_TYPE_REQUEST);
            jo.put("method", method);
            if (!StringUtils.isEmpty(clientId)) jo.put("clientId", clientId);
            if (data != null) jo.put("data", data);
            return jo.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * 返回：带请求的 id
     */
    public static String createResponse(String id, String data) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("id", id);
            jo.put("type", MessageConstant.MESSAGE_TYPE_RESPONSE);
            if (data != null) jo.put("data", data);
            return jo.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * 返回码和说明
     */
    public static String createReturn(int code, String message) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("code", code);
            jo.put("message", message);
            return jo.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
