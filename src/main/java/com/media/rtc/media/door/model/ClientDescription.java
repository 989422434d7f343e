package com.media.rtc.media.door.model;

public class ClientDescription {

    /**
     * 0 none, 1 produced, 2 consuming
     */
    public int mediaState;

}
