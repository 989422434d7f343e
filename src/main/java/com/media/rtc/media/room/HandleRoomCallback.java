/*
 * Extends HandleCallback with onLeave, which reports a call's end.
 */
package com.media.rtc.media.room;

import com.media.rtc.media.HandleCallback;

public interface HandleRoomCallback extends HandleCallback {
    void onLeave(String clientId, int code, String data);
}
