package com.media.rtc.media.room.model;

public class ClientDescription {

    /**
     * 0 none, 1 produced, 2 consuming
     */
    public int mediaState;

}
