/*
 * Event values handed to a RoomListener. Join and Leave report members by clientId, and the rest
 * mirror DoorState's producer, consume, process and media events. Every reply extends Ack for a
 * shared code and data, and CallState.toString prints the public fields by reflection.
 */
package com.media.rtc.media.room.listener.state;

import com.media.rtc.media.CallState;
import com.media.rtc.webrtc.PeerFactoryHelper;
import com.media.rtc.webrtc.peer.Peer;

import org.webrtc.MediaStream;

/**
 * 通知 RoomListener 的状态，每种事件一个子类
 */
public abstract class RoomState extends CallState {

    /**
     * 各种回复的共同字段：code 为 MessageConstant 返回码，data 为附带数据
     */
    public static class Ack extends RoomState {
        public final int code;
        public final String data;

        public Ack(int code, String data) {
            this.code = code;
            this.data = data;
        }
    }

    /**
     * 有人加入房间
     */
    public static class Join extends RoomState {
        /**
         * Set from the constructor without checks; either may be null.
         */
        public final String clientId, data;

        public Join(String clientId, String data) {
            this.clientId = clientId;
            this.data = data;
        }
    }

    /**
     * 加入房间的回复，data 为已在房间的成员
     */
    public static class JoinAck extends Ack {
        /**
         * Shares Ack's fields; toString prints it as JoinAck{} with code and data.
         */
        public JoinAck(int code, String data) {
            super(code, data);
        }
    }

    /**
     * 对方已输出媒体，可以拉流
     */
    public static class Producer extends RoomState {
        /**
         * Only a clientId; unlike Leave it carries no code or data.
         */
        public final String clientId;

        public Producer(String clientId) {
            this.clientId = clientId;
        }
    }

    /**
     * 输出媒体的回复
     */
    public static class ProducerAck extends Ack {
        public ProducerAck(int code, String data) {
            super(code, data);
        }
    }

    /**
     * 拉流的回复
     */
    public static class ConsumeAck extends Ack {
        public ConsumeAck(int code, String data) {
            super(code, data);
        }
    }

    /**
     * 协商的回复
     */
    public static class ProcessAck extends Ack {
        public ProcessAck(int code, String data) {
            super(code, data);
        }
    }

    /**
     * 离开房间
     */
    public static class Leave extends RoomState {
        public final String clientId;
        public final int code;
        public final String data;

        /**
         * Example: new Leave("r1", 0, null) prints Leave{} holding clientId=r1, code=0 and
         * data=null, ordered as reflection lists them.
         */
        public Leave(String clientId, int code, String data) {
            this.clientId = clientId;
            this.code = code;
            this.data = data;
        }
    }

    /**
     * 本地媒体已就绪
     */
    public static class LocalMedia extends RoomState {
        /**
         * toString shows this Peer by its id.
         */
        public final Peer peer;
        /**
         * Left out of toString, since CallState skips PeerFactoryHelper values.
         */
        public final PeerFactoryHelper peerFactoryHelper;

        public LocalMedia(Peer peer, PeerFactoryHelper peerFactoryHelper) {
            this.peer = peer;
            this.peerFactoryHelper = peerFactoryHelper;
        }
    }

    /**
     * 收到远端媒体流
     */
    public static class RemoteMedia extends RoomState {
        /**
         * Printed as the Peer's id; the stream prints by its own toString.
         */
        public final Peer peer;
        public final MediaStream mediaStream;

        public RemoteMedia(Peer peer, MediaStream mediaStream) {
            this.peer = peer;
            this.mediaStream = mediaStream;
        }
    }
}
