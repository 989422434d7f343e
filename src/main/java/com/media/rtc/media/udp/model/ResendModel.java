/*
 * Plain holder pairing a state and a count with a data string.
 */
package com.media.rtc.media.udp.model;

public class ResendModel {

    public int state, count;
    public String data;

}
