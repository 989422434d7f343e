/*
 * String values for the room protocol. join and leave take the place of offer, answer and hang_up,
 * and there are no call-state values. Every type but leave has a reply spelled with an added _ack
 * suffix.
 */
package com.media.rtc.media.room.constant;

public class RoomCallConstant {

    public static String
            MEAAGE_TYPE = "room:message",
            ROOM_MESSAGE_TYPE_JOIN = "join",
            ROOM_MESSAGE_TYPE_JOIN_ACK = "join_ack",
            ROOM_MESSAGE_TYPE_PRODUCER = "producer",
            ROOM_MESSAGE_TYPE_PRODUCER_ACK = "producer_ack",
            ROOM_MESSAGE_TYPE_CONSUME = "consume",
            ROOM_MESSAGE_TYPE_CONSUME_ACK = "consume_ack",
            ROOM_MESSAGE_TYPE_PROCESS = "process",
            ROOM_MESSAGE_TYPE_PROCESS_ACK = "process_ack",
            ROOM_MESSAGE_TYPE_HEARTBEAT = "heartbeat",
            ROOM_MESSAGE_TYPE_HEARTBEAT_ACK = "heartbeat_ack",
            ROOM_MESSAGE_TYPE_LEAVE = "leave";

}
