/*
 * One-method callback receiving each RoomState as it is reported.
 */
package com.media.rtc.media.room.listener;

import com.media.rtc.media.room.listener.state.RoomState;

public interface RoomListener {
    void onRoomListener(RoomState state);
}
