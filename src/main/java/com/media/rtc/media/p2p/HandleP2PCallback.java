/*
 * Adds a hang-up notice carrying client id, code and message.
 */
package com.media.rtc.media.p2p;

import com.media.rtc.media.HandleCallback;

public interface HandleP2PCallback extends HandleCallback {
    void onHangUp(String clientId, int code, String message);
}
