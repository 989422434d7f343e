/*
 * Door-call callback that adds a hang-up report with result code and message.
 */
package com.media.rtc.media.door;

import com.media.rtc.media.HandleCallback;

public interface HandleDoorCallback extends HandleCallback {
    void onHangUp(String fromClientId, int result, String message);
}
