/*
 * String values for the door call protocol: MEAAGE_TYPE, a set of message types and two call-state
 * values. Every message type except hang_up has a reply counterpart spelled with an added _ack
 * suffix.
 */
package com.media.rtc.media.door.constant;

public class DoorCallConstant {

    /**
     * These are static but not final, so an assignment anywhere changes the value for every
     * reader.
     */
    public static String
            MEAAGE_TYPE = "door:message",
            DOOR_MESSAGE_TYPE_OFFER = "offer",
            DOOR_MESSAGE_TYPE_OFFER_ACK = "offer_ack",
            DOOR_MESSAGE_TYPE_ANSWER = "answer",
            DOOR_MESSAGE_TYPE_ANSWER_ACK = "answer_ack",
            DOOR_MESSAGE_TYPE_PRODUCER = "producer",
            DOOR_MESSAGE_TYPE_PRODUCER_ACK = "producer_ack",
            DOOR_MESSAGE_TYPE_CONSUME = "consume",
            DOOR_MESSAGE_TYPE_CONSUME_ACK = "consume_ack",
            DOOR_MESSAGE_TYPE_PROCESS = "process",
            DOOR_MESSAGE_TYPE_PROCESS_ACK = "process_ack",
            DOOR_MESSAGE_TYPE_HEARTBEAT = "heartbeat",
            DOOR_MESSAGE_TYPE_HEARTBEAT_ACK = "heartbeat_ack",
            DOOR_MESSAGE_TYPE_HANG_UP = "hang_up",
            CALL_STATE_CALLING = "calling",
            CALL_STATE_CONNECT = "connect";

}
