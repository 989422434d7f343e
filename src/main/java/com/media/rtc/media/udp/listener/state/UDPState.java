/*
 * Event values for a UDP call, the same set as P2PState's except that HangUp also carries a
 * clientId. Answer has no fields and prints as Answer{}. As with the other state families, replies
 * extend Ack and toString comes from CallState's reflection over public fields.
 */
package com.media.rtc.media.udp.listener.state;

import com.media.rtc.media.CallState;
import com.media.rtc.webrtc.PeerFactoryHelper;
import com.media.rtc.webrtc.peer.Peer;

import org.webrtc.MediaStream;

/**
 * 通知 UDPListener 的状态，每种事件一个子类
 */
public abstract class UDPState extends CallState {

    /**
     * 各种回复的共同字段：code 为 MessageConstant 返回码，data 为附带数据
     */
    public static class Ack extends UDPState {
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
    public static class Offer extends UDPState {
        /**
         * Stored as given, null included.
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
         * Adds no fields; toString names it OfferAck.
         */
        public OfferAck(int code, String data) {
            super(code, data);
        }
    }

    /**
     * 对方已接听
     */
    public static class Answer extends UDPState {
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
    public static class HangUp extends UDPState {
        public final String clientId;
        public final int code;
        public final String data;

        /**
         * Example: new HangUp("u1", 0, null) prints HangUp{} holding clientId=u1, code=0 and
         * data=null in reflection order.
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
    public static class LocalMedia extends UDPState {
        /**
         * Printed by its id.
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
    public static class RemoteMedia extends UDPState {
        /**
         * Shown by its id in toString.
         */
        public final Peer peer;
        public final MediaStream mediaStream;

        public RemoteMedia(Peer peer, MediaStream mediaStream) {
            this.peer = peer;
            this.mediaStream = mediaStream;
        }
    }
}
