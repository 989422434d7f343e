/*
 * String values for the p2p call protocol. Instead of producer, consume and process it has
 * ice_candidate and its _ack reply; the other values match DoorCallConstant's, MEAAGE_TYPE aside.
 */
package com.media.rtc.media.p2p.constant;

public class P2PCallConstant {

    public static String
            MEAAGE_TYPE = "p2p:message",
            P2P_MESSAGE_TYPE_OFFER = "offer",
            P2P_MESSAGE_TYPE_OFFER_ACK = "offer_ack",
            P2P_MESSAGE_TYPE_ANSWER = "answer",
            P2P_MESSAGE_TYPE_ANSWER_ACK = "answer_ack",
            P2P_MESSAGE_TYPE_ICE_CANDIDATE = "ice_candidate",
            P2P_MESSAGE_TYPE_ICE_CANDIDATE_ACK = "ice_candidate_ack",
            P2P_MESSAGE_TYPE_HEARTBEAT = "heartbeat",
            P2P_MESSAGE_TYPE_HEARTBEAT_ACK = "heartbeat_ack",
            P2P_MESSAGE_TYPE_HANG_UP = "hang_up",
            CALL_STATE_CALLING = "calling",
            CALL_STATE_CONNECT = "connect";

}
