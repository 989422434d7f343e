/*
 * Converts door-call signalling messages between JSON text and objects. getReturn reads an
 * incoming socket Message's data string into a DoorModel. Each create method builds one outgoing
 * JSON object whose "type" is a DoorCallConstant value and whose "callId" ties it to a call. All
 * methods are static and keep no state, and any JSONException from parsing or building is passed
 * on to the caller.
 */
package com.media.rtc.media.door.utils;

import com.media.rtc.media.door.constant.DoorCallConstant;
import com.media.rtc.media.door.model.DoorModel;
import com.web.socket.message.models.Message;
import com.web.socket.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageUtils {

    /**
     * Each key is copied only if it is present, so absent keys leave the DoorModel field at its
     * default. A key of an unusable type, or data that is not a JSON object, raises JSONException
     * instead of giving a partial result.
     */
    public static DoorModel getReturn(Message message) throws JSONException {
        DoorModel doorModel = new DoorModel();
        final JSONObject jsonObject = new JSONObject(message.data);
        if (jsonObject.has("code")) {
            doorModel.code = jsonObject.getInt("code");
        }
        if (jsonObject.has("type")) {
            doorModel.type = jsonObject.getString("type");
        }
        if (jsonObject.has("callId")) {
            doorModel.callId = jsonObject.getString("callId");
        }
        if (jsonObject.has("data")) {
            doorModel.data = jsonObject.getString("data");
        }
        if (jsonObject.has("clientId")) {
            doorModel.clientId = jsonObject.getString("clientId");
        }
        // The JSON array is copied element by element into a String array of the same length, so
        // an empty array gives a zero-length array rather than null.
        if (jsonObject.has("clientIds")) {
            final JSONArray jsonArray = jsonObject.getJSONArray("clientIds");
            String[] clientIds = new String[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                clientIds[i] = jsonArray.getString(i);
            }
            doorModel.clientIds = clientIds;
        }
        return doorModel;
    }


    /**
     * Short form for acks without a payload; passing null data leaves the "data" key out.
     */
    public static String createAck(final String callId, final String type, final int code) throws JSONException {
        return createAck(callId, type, code, null);
    }

    public static String createAck(final String callId, final String type, final int code, final String data) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("callId", callId);
        jsonObject.put("type", type);
        jsonObject.put("code", code);

        // The payload key is written only when StringUtils.isEmpty returns false for it, so
        // receivers must treat a missing "data" as no payload.
        if (!StringUtils.isEmpty(data)) {
            jsonObject.put("data", data);
        }

        return jsonObject.toString();
    }

    /**
     * Builds the offer. The sdp goes under "data" only when it is non-empty, and every varargs
     * client id is added to "clientIds" in order. Calling with ids "a" and "b" gives ["a","b"],
     * and calling with no ids gives [].
     */
    public static String createCall(final String callId, final String sdp, String... clientIds) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", DoorCallConstant.DOOR_MESSAGE_TYPE_OFFER);
        jsonObject.put("callId", callId);
        if (!StringUtils.isEmpty(sdp)) {
            jsonObject.put("data", sdp);
        }
        JSONArray jsonArray = new JSONArray();
        for (String clientId : clientIds) {
            jsonArray.put(clientId);
        }

        jsonObject.put("clientIds", jsonArray);

        return jsonObject.toString();
    }

    public static String createAnswer(final String callId) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", DoorCallConstant.DOOR_MESSAGE_TYPE_ANSWER);
        jsonObject.put("callId", callId);
        return jsonObject.toString();
    }

    public static String createConsume(final String callId, final String producerId) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", DoorCallConstant.DOOR_MESSAGE_TYPE_CONSUME);
        jsonObject.put("callId", callId);
        jsonObject.put("producerId", producerId);
        return jsonObject.toString();
    }

    public static String createProducer(final String callId, final String sdp) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", DoorCallConstant.DOOR_MESSAGE_TYPE_PRODUCER);
        jsonObject.put("callId", callId);
        // Unlike createCall, the sdp is written here without an emptiness check.
        jsonObject.put("data", sdp);
        return jsonObject.toString();
    }

    public static String createProcess(final String callId, final String producerId, final String sdp) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", DoorCallConstant.DOOR_MESSAGE_TYPE_PROCESS);
        jsonObject.put("callId", callId);
        jsonObject.put("producerId", producerId);
        jsonObject.put("data", sdp);
        return jsonObject.toString();
    }

    public static String createHangUp(final String callId) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", DoorCallConstant.DOOR_MESSAGE_TYPE_HANG_UP);
        jsonObject.put("callId", callId);
        return jsonObject.toString();
    }
}
