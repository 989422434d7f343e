package com.media.rtc.media.door.model;

import java.util.Arrays;

public class DoorModel {
    public String type, data, callId, clientId;
    public int code;
    public String[] clientIds;

    @Override
    public String toString() {
        return "DoorModel{" +
                "type='" + type + '\'' +
                ", code=" + code +
                ", data='" + data + '\'' +
                ", callId='" + callId + '\'' +
                ", clientId='" + clientId + '\'' +
                ", clientIds=" + Arrays.toString(clientIds) +
                '}';
    }

}
