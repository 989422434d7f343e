/*
 * Mutable field holder with no logic; roomId takes callId's place.
 */
package com.media.rtc.media.room.model;

public class RoomModel {
    public String type, data, roomId, clientId;
    public int code;
    public String[] clientIds;
}
