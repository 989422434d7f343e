/*
 * Mutable field holder with no logic; unset strings stay null, code 0.
 */
package com.media.rtc.media.door.model;

public class DoorModel {
    public String type, data, callId, clientId;
    public int code;
    public String[] clientIds;
}
