package com.media.rtc.media.p2p.model;

import org.json.JSONException;
import org.json.JSONObject;

public class P2PModel {
    public String type, data, callId, clientId, description;
    public int code;


    public P2PModel() {
    }

    /**
     * An ice_candidate message carries "data" as a JSON object; getString returns its JSON text.
     */
    public P2PModel(String data) throws JSONException {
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
        return "P2PModel{" +
                "type='" + type + '\'' +
                ", code=" + code +
                ", data='" + data + '\'' +
                ", callId='" + callId + '\'' +
                ", clientId='" + clientId + '\'' +
                ", description='" + description + '\'' +
                '}';
    }

}
