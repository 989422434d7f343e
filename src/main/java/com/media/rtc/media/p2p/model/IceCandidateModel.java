package com.media.rtc.media.p2p.model;

import org.webrtc.IceCandidate;

public class IceCandidateModel {

    /**
     * 0 not yet sent (local) or added (remote), 1 done
     */
    public int state;
    public String iceId;
    public IceCandidate iceCandidate;

}
