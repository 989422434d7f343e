package com.media.rtc.media;

import com.media.rtc.webrtc.PeerFactoryHelper;
import com.media.rtc.webrtc.peer.Peer;

import java.lang.reflect.Field;

/**
 * Base of the states the call types hand their listeners: toString shows the state's public
 * fields, a Peer by its id.
 */
public abstract class CallState {

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (Field field : getClass().getFields()) {
            Object value;
            try {
                value = field.get(this);
            } catch (IllegalAccessException e) {
                continue;
            }
            if (value instanceof PeerFactoryHelper) continue;
            if (value instanceof Peer) value = ((Peer) value).id;
            text.append(text.length() == 0 ? "" : ", ").append(field.getName()).append('=').append(value);
        }
        return getClass().getSimpleName() + "{" + text + "}";
    }
}
