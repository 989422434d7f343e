/*
 * Extends HandleCallback with a hang-up notice carrying client id, code and message.
 */
package com.media.rtc.media.udp;

import com.media.rtc.media.HandleCallback;

public interface HandleUDPCallback extends HandleCallback {
    /**
     * 挂断
     */
    void onHangUp(String clientId, int code, String err);

}
