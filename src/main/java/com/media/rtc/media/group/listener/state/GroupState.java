/*
 * Event values handed to a GroupListener. Each nested class is one event whose public final fields
 * are fixed in its constructor, and the member list matches DoorState's class for class, field
 * names included. Replies extend Ack, so an instanceof Ack test reads code and data from any of
 * them. toString comes from CallState's reflection over public fields.
 */
package com.media.rtc.media.group.listener.state;

import com.media.rtc.media.CallState;
import com.media.rtc.webrtc.PeerFactoryHelper;
import com.media.rtc.webrtc.peer.Peer;

import org.webrtc.MediaStream;

/**
 * 通知 GroupListener 的状态，每种事件一个子类
 */
public abstract class GroupState extends CallState {

    /**
     * 各种回复的共同字段：code 为 MessageConstant 返回码，data 为附带数据
     */
    public static class Ack extends GroupState {
        public final int code;
        public final String data;

        public Ack(int code, String data) {
            this.code = code;
            this.data = data;
        }
    }

    /**
     * 来电
     */
    public static class Offer extends GroupState {
        /**
         * Both are set from the constructor unchecked, so either may be null.
         */
        public final String clientId, data;

        public Offer(String clientId, String data) {
            this.clientId = clientId;
            this.data = data;
        }
    }

    /**
     * 呼叫的回复
     */
    public static class OfferAck extends Ack {
        public OfferAck(int code, String data) {
            super(code, data);
        }
    }

    /**
     * 对方已接听
     */
    public static class Answer extends GroupState {
        public final String clientId;

        /**
         * Unlike P2PState.Answer, which has no fields, this one carries a clientId.
         */
        public Answer(String clientId) {
            this.clientId = clientId;
        }
    }

    /**
     * 接听的回复
     */
    public static class AnswerAck extends Ack {
        public AnswerAck(int code, String data) {
            super(code, data);
        }
    }

    /**
     * 对方已输出媒体，可以拉流
     */
    public static class Producer extends GroupState {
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
        /**
         * No extra fields; toString prints ConsumeAck{} around the inherited code and data.
         */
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
     * 挂断
     */
    public static class HangUp extends GroupState {
        public final String clientId;
        public final int code;
        public final String data;

        /**
         * Example: new HangUp("g1", 0, "x") prints HangUp{} containing clientId=g1, code=0 and
         * data=x, the field order being whatever reflection returns.
         */
        public HangUp(String clientId, int code, String data) {
            this.clientId = clientId;
            this.code = code;
            this.data = data;
        }
    }

    /**
     * 本地媒体已就绪
     */
    public static class LocalMedia extends GroupState {
        /**
         * Printed as the Peer's id.
         */
        public final Peer peer;
        /**
         * Skipped by toString, as CallState drops PeerFactoryHelper values.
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
    public static class RemoteMedia extends GroupState {
        /**
         * toString shows this Peer's id, not the object.
         */
        public final Peer peer;
        public final MediaStream mediaStream;

        public RemoteMedia(Peer peer, MediaStream mediaStream) {
            this.peer = peer;
            this.mediaStream = mediaStream;
        }
    }
}
