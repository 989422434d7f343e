/*
 * Plain holder grouping a state, an ICE id and a WebRTC IceCandidate.
 */
package com.media.rtc.media.udp.model;

import org.webrtc.IceCandidate;

public class UDPCandidateModel {

    public int state;
    public String iceId;
    public IceCandidate iceCandidate;

}
