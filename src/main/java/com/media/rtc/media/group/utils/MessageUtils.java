/*
 * Converts between JSON text and group-call signalling data. getReturn reads an incoming socket
 * Message's data payload into a GroupModel. Each create method builds one outgoing JSON object
 * (offer, answer, consume, producer, process, hang-up or acknowledgement), tags it with a
 * GroupCallConstant type and the call id, and returns it as a string. No state is kept between
 * calls, so the methods can be called in any order.
 */
package com.media.rtc.media.group.utils;

import com.media.rtc.media.group.constant.GroupCallConstant;
import com.media.rtc.media.group.model.GroupModel;
import com.web.socket.message.models.Message;
import com.web.socket.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageUtils {

    /**
     * Parses msg.data as a JSON object and copies each known key only when it is present, so
     * absent keys leave the GroupModel's defaults in place. Malformed JSON, or a code that is not
     * numeric, throws JSONException instead of returning a partial model.
     */
    public static GroupModel getReturn(Message msg) throws JSONException {
        GroupModel groupModel = new GroupModel();

        JSONObject jsonObject = new JSONObject(msg.data);
        if (jsonObject.has("code")) {
            groupModel.code = jsonObject.getInt("code");
        }
        if (jsonObject.has("type")) {
            groupModel.type = jsonObject.getString("type");
        }
        if (jsonObject.has("callId")) {
            groupModel.callId = jsonObject.getString("callId");
        }

        if (jsonObject.has("data")) {
            groupModel.data = jsonObject.getString("data");
        }

        if (jsonObject.has("clientId")) {
            groupModel.clientId = jsonObject.getString("clientId");
        }
        // Copies the clientIds array element by element, keeping its order; an empty array gives a
        // zero-length String array rather than null.
        if (jsonObject.has("clientIds")) {
            JSONArray jsonArray = jsonObject.getJSONArray("clientIds");
            String[] clientIds = new String[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                clientIds[i] = jsonArray.getString(i);
            }
            groupModel.clientIds = clientIds;
        }

        return groupModel;
    }

    /**
     * Delegates with null data, so the acknowledgement carries only callId, type and code.
     */
    public static String createAck(String callId, String type, int code) throws JSONException {
        return createAck(callId, type, code, null);
    }

    public static String createAck(String callId, String type, int code, String data) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("callId", callId);
        json.put("type", type);
        json.put("code", code);
        // The data key is written only when data is non-empty; for example, createAck(id, t, 0,
        // "") produces the same JSON as createAck(id, t, 0).
        if (!StringUtils.isEmpty(data)) {
            json.put("data", data);
        }
        return json.toString();
    }

    /**
     * Builds an offer that lists the invited clients; called with no clientIds it still writes
     * clientIds as an empty JSON array, and data is left out when empty.
     */
    public static String createCall(String callId, String data, String... clientIds) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", GroupCallConstant.GROUP_MESSAGE_TYPE_OFFER);
        json.put("callId", callId);
        if (!StringUtils.isEmpty(data)) {
            json.put("data", data);
        }

        JSONArray jsonArray = new JSONArray();
        for (String clientId : clientIds) {
            jsonArray.put(clientId);
        }
        json.put("clientIds", jsonArray);

        return json.toString();
    }

    public static String createAnswer(String callId) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", GroupCallConstant.GROUP_MESSAGE_TYPE_ANSWER);
        json.put("callId", callId);
        return json.toString();
    }

    public static String createConsume(String callId, String producerId) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", GroupCallConstant.GROUP_MESSAGE_TYPE_CONSUME);
        json.put("callId", callId);
        json.put("producerId", producerId);
        return json.toString();
    }

    public static String createProducer(String callId, String description) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", GroupCallConstant.GROUP_MESSAGE_TYPE_PRODUCER);
        json.put("callId", callId);
        json.put("data", description);
        return json.toString();
    }

    public static String createProcess(String callId, String producerId, String description) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", GroupCallConstant.GROUP_MESSAGE_TYPE_PROCESS);
        json.put("callId", callId);
        json.put("producerId", producerId);
        json.put("data", description);
        return json.toString();
    }

    public static String createHangUp(String callId) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", GroupCallConstant.GROUP_MESSAGE_TYPE_HANG_UP);
        json.put("callId", callId);
        return json.toString();
    }

}
