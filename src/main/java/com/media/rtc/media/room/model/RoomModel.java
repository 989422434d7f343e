package com.media.rtc.media.room.model;

import java.util.Arrays;

public class RoomModel {
    public String type, data, roomId, clientId;
    public int code;
    public String[] clientIds;

    @Override
    public String toString() {
        return "RoomModel{" +
                "type='" + type + '\'' +
                ", code=" + code +
                ", data='" + data + '\'' +
                ", roomId='" + roomId + '\'' +
                ", clientId='" + clientId + '\'' +
                ", clientIds=" + Arrays.toString(clientIds) +
                '}';
    }

}
