/*
 * Mutable field holder with no logic; same fields as DoorModel.
 */
package com.media.rtc.media.group.model;

public class GroupModel {
    public String type, data, callId, clientId;
    public int code;
    public String[] clientIds;
}
