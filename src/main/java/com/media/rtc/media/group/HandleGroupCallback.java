/*
 * Caller callback for group calls, adding hang-up notices with code.
 */
package com.media.rtc.media.group;

import com.media.rtc.media.HandleCallback;

public interface HandleGroupCallback extends HandleCallback {
    void onHangUp(String clientId, int code, String data);
}
