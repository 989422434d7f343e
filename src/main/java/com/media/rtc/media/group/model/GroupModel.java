package com.media.rtc.media.group.model;

import java.util.Arrays;

public class GroupModel {
    public String type, data, callId, clientId;
    public int code;
    public String[] clientIds;

    @Override
    public String toString() {
        return "GroupModel{" +
                "type='" + type + '\'' +
                ", code=" + code +
                ", data='" + data + '\'' +
                ", callId='" + callId + '\'' +
                ", clientId='" + clientId + '\'' +
                ", clientIds=" + Arrays.toString(clientIds) +
                '}';
    }

}
