/*
 * Holds the string constants for call signalling: the message type name, the offer, consume,
 * answer and hang-up types with their acks, and two call states.
 */
package com.media.rtc.media.udp.constant;

public class UDPCallConstant {

    public static String
            MEAAGE_TYPE = "udp:message",
            UDP_MESSAGE_TYPE_OFFER = "offer",
            UDP_MESSAGE_TYPE_OFFER_ACK = "offer_ack",
            UDP_MESSAGE_TYPE_CONSUME = "consume",
            UDP_MESSAGE_TYPE_CONSUME_ACK = "consume_ack",
            UDP_MESSAGE_TYPE_ANSWER = "answer",
            UDP_MESSAGE_TYPE_ANSWER_ACK = "answer_ack",
            UDP_MESSAGE_TYPE_HANG_UP = "hang_up",
            CALL_STATE_CALLING = "calling",
            CALL_STATE_CONNECT = "connect";

}
