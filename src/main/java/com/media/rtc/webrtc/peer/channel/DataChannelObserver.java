/*
 * Debug-logs the events of the one DataChannel it is built with: buffered-amount changes, state
 * changes and each incoming message. Text messages are decoded as UTF-8; binary ones are named
 * without their content.
 */
package com.media.rtc.webrtc.peer.channel;

import com.web.socket.utils.LoggerUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.webrtc.DataChannel;

/**
 * Logs what happens on one data channel.
 */
public class DataChannelObserver implements DataChannel.Observer {
    private static final String TAG = "DataChannelObserver";

    private final DataChannel dataChannel;

    public DataChannelObserver(DataChannel dataChannel) {
        this.dataChannel = dataChannel;
    }

    @Override
    public void onBufferedAmountChange(long previousAmount) {
        LoggerUtils.d(TAG, "Data channel buffered amount changed: " + dataChannel.label()
                + ": " + dataChannel.state() + ", previous amount " + previousAmount);
    }

    @Override
    public void onStateChange() {
        LoggerUtils.d(TAG, "Data channel state changed: " + dataChannel.label() + ": " + dataChannel.state());
    }

    @Override
    public void onMessage(DataChannel.Buffer buffer) {
        // Binary payloads are only noted, never decoded.
        if (buffer.binary) {
            LoggerUtils.d(TAG, "Received binary msg over " + dataChannel.label());
            return;
        }
        ByteBuffer data = buffer.data;
        // Copies from the buffer's position to its limit, and get advances the position, so the
        // buffer is left fully read. Example: 5 remaining bytes become a 5-byte array decoded as
        // UTF-8.
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        LoggerUtils.d(TAG, "Got msg: " + new String(bytes, StandardCharsets.UTF_8) + " over " + dataChannel.label());
    }
}
