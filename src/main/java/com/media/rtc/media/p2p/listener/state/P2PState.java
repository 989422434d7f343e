/*
 * Event values handed to a P2PListener, a smaller set than DoorState's: there are no producer or
 * consume events, HangUp carries no clientId, and Answer has no fields, so it prints as Answer{}.
 * P2PExample tests each state with instanceof, answering on Offer and releasing on HangUp.
 * Printing comes from CallState.toString.
 */
package com.media.rtc.media.p2p.listener.state;

import com.media.rtc.media.CallState;
import com.media.rtc.webrtc.PeerFactoryHelper;
import com.media.rtc.webrtc.peer.Peer;

import org.webrtc.MediaStream;

/**
 * 通知 P2PListener 的状态，每种事件一个子类
 */
public abstract class P2PState extends CallState {

    /**
     * 各种回复的共同字段：code 为 MessageConstant 返回码，data 为附带数据
     */
    public static class Ack extends P2PState {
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
    public static class Offer extends P2PState {
        /**
         * Set from the constructor without checks; either may be null.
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
        /**
         * Adds no fields; its class name is what separates it from AnswerAck in toString.
         */
        public OfferAck(int code, String data) {
            super(code, data);
        }
    }

    /**
     * 对方已接听
     */
    public static class Answer extends P2PState {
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
     * 挂断
     */
    public static class HangUp extends P2PState {
        public final int code;
        public final String data;

        /**
         * Example: new HangUp(0, null) prints HangUp{} holding code=0 and data=null in reflection
         * order; a null value prints as null.
         */
        public HangUp(int code, String data) {
            this.code = code;
            this.data = data;
        }
    }

    /**
     * 本地媒体已就绪
     */
    public static class LocalMedia extends P2PState {
        /**
         * Printed by id in toString.
         */
        public final Peer peer;
        /**
         * Omitted from toString, which skips PeerFactoryHelper values.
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
    public static class RemoteMedia extends P2PState {
        /**
         * Shown as its id by toString.
         */
        public final Peer peer;
        public final MediaStream mediaStream;

        public RemoteMedia(Peer peer, MediaStream mediaStream) {
            this.peer = peer;
            this.mediaStream = mediaStream;
        }
    }
}
