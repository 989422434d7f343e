package com.media.rtc.media.p2p.model;

import com.media.rtc.media.udp.model.UDPCandidateModel;

/**
 * state: 0 not yet sent (local) or added (remote), 1 done
 */
public class IceCandidateModel extends UDPCandidateModel {
}
