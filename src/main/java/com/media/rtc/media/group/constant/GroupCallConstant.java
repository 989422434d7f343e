/*
 * String values for the group call protocol. Apart from MEAAGE_TYPE, which is group:message here,
 * each value equals its counterpart in DoorCallConstant. A type string alone therefore does not
 * show which of the two it came from.
 */
package com.media.rtc.media.group.constant;

public class GroupCallConstant {

    /**
     * Assignable at run time, being static and not final.
     */
    public static String
            MEAAGE_TYPE = "group:message",
            GROUP_MESSAGE_TYPE_OFFER = "offer",
            GROUP_MESSAGE_TYPE_OFFER_ACK = "offer_ack",
            GROUP_MESSAGE_TYPE_ANSWER = "answer",
            GROUP_MESSAGE_TYPE_ANSWER_ACK = "answer_ack",
            GROUP_MESSAGE_TYPE_PRODUCER = "producer",
            GROUP_MESSAGE_TYPE_PRODUCER_ACK = "producer_ack",
            GROUP_MESSAGE_TYPE_CONSUME = "consume",
            GROUP_MESSAGE_TYPE_CONSUME_ACK = "consume_ack",
            GROUP_MESSAGE_TYPE_PROCESS = "process",
            GROUP_MESSAGE_TYPE_PROCESS_ACK = "process_ack",
            GROUP_MESSAGE_TYPE_HEARTBEAT = "heartbeat",
            GROUP_MESSAGE_TYPE_HEARTBEAT_ACK = "heartbeat_ack",
            GROUP_MESSAGE_TYPE_HANG_UP = "hang_up",
            CALL_STATE_CALLING = "calling",
            CALL_STATE_CONNECT = "connect";

}
