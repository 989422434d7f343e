/*
 * Converts room signalling between JSON text and RoomModel. getReturn reads an incoming Message's
 * data string into a RoomModel, and the create methods each build the outgoing JSON string for one
 * request or for an acknowledgement. Every outgoing message carries a type from RoomCallConstant
 * together with the roomId. The methods share no state and can be called in any order.
 */
package com.media.rtc.media.room.utils;

import com.media.rtc.media.room.constant.RoomCallConstant;
import com.media.rtc.media.room.model.RoomModel;
import com.web.socket.message.models.Message;
import com.web.socket.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomMessageUtils {

    /**
     * 解析返回数据
     */
    public static RoomModel getReturn(Message message) throws JSONException {
        // Each field is copied only when its key is present, so absent keys leave the RoomModel's
        // own defaults in place; a present key holding the wrong JSON type makes the getter throw
        // JSONException to the caller.
        RoomModel returnMessage = new RoomModel();
        JSONObject json = new JSONObject(message.data);
        if (json.has("code")) {
            returnMessage.code = json.getInt("code");
        }
        if (json.has("type")) {
            returnMessage.type = json.getString("type");
        }
        if (json.has("roomId")) {
            returnMessage.roomId = json.getString("roomId");
        }
        if (json.has("data")) {
            returnMessage.data = json.getString("data");
        }
        if (json.has("clientId")) {
            returnMessage.clientId = json.getString("clientId");
        }
        if (json.has("clientIds")) {
            // The JSON array is copied element by element into a String array of the same length;
            // an empty array yields a zero-length array rather than leaving clientIds unset.
            JSONArray jsonArray = json.getJSONArray("clientIds");
            String[] clientIds = new String[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                clientIds[i] = jsonArray.getString(i);
            }
            returnMessage.clientIds = clientIds;
        }
        return returnMessage;
    }

    /**
     * 创建加入房间的拼接字符串
     */
    public static String createJoin(String roomId) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", RoomCallConstant.ROOM_MESSAGE_TYPE_JOIN);
        json.put("roomId", roomId);
        return json.toString();
    }

    /**
     * 生产者
     */
    public static String createProducer(String roomId, String offer) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", RoomCallConstant.ROOM_MESSAGE_TYPE_PRODUCER);
        json.put("roomId", roomId);
        json.put("data", offer);
        return json.toString();
    }

    /**
     * 消费
     */
    public static String createConsume(String roomId, String producerId) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", RoomCallConstant.ROOM_MESSAGE_TYPE_CONSUME);
        json.put("roomId", roomId);
        // The consume request names the producer only through producerId and carries no data
        // field, unlike createProcess, which sends both.
        json.put("producerId", producerId);
        return json.toString();
    }

    /**
     * 处理指定生产者的描述信息
     */
    public static String createProcess(String roomId, String producerId, String data) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", RoomCallConstant.ROOM_MESSAGE_TYPE_PROCESS);
        json.put("roomId", roomId);
        json.put("producerId", producerId);
        json.put("data", data);
        return json.toString();
    }

    /**
     * 离开房间
     */
    public static String createLeave(String roomId) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", RoomCallConstant.ROOM_MESSAGE_TYPE_LEAVE);
        json.put("roomId", roomId);
        return json.toString();
    }

    /**
     * 创建ack字符串
     */
    public static String createAck(String roomId, String type, int code, String data) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("roomId", roomId);
        json.put("type", type);
        json.put("code", code);
        // data is added only when it is non-empty, so an ack built with null or "" data contains
        // just the roomId, type and code keys.
        if (!StringUtils.isEmpty(data)) {
            json.put("data", data);
        }
        return json.toString();
    }
}
