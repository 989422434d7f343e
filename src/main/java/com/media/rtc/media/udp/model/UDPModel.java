/*
 * Parses one signalling message from JSON text into public fields, or is filled field by field
 * through the empty constructor. toString prints every field, including clientIds, which the
 * parsing constructor does not fill.
 */
package com.media.rtc.media.udp.model;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class UDPModel {
    public String type, data, callId, clientId, description;
    public int code;
    public String[] clientIds;


    public UDPModel() {
    }

    /**
     * Each key is read only when present, so a missing key leaves its field at the default: null
     * for strings, 0 for code. Text that is not a JSON object makes the JSONObject constructor
     * throw JSONException.
     */
    public UDPModel(String data) throws JSONException {
        JSONObject jsonObject = new JSONObject(data);
        if (jsonObject.has("type")) {
            type = jsonObject.getString("type");
        }
        if (jsonObject.has("code")) {
            code = jsonObject.getInt("code");
        }
        if (jsonObject.has("data")) {
            this.data = jsonObject.getString("data");
        }
        if (jsonObject.has("callId")) {
            callId = jsonObject.getString("callId");
        }
        if (jsonObject.has("clientId")) {
            clientId = jsonObject.getString("clientId");
        }
        if (jsonObject.has("description")) {
            description = jsonObject.getString("description");
        }
    }

    @Override
    public String toString() {
        return "UDPModel{" +
                "type='" + type + '\'' +
                ", code=" + code +
                ", data='" + data + '\'' +
                ", callId='" + callId + '\'' +
                ", clientId='" + clientId + '\'' +
                ", clientIds=" + Arrays.toString(clientIds) +
                ", description='" + description + '\'' +
                '}';
    }

}
