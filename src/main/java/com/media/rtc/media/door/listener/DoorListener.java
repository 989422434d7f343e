/*
 * One-method callback that receives each DoorState as it is reported.
 */
package com.media.rtc.media.door.listener;

import com.media.rtc.media.door.listener.state.DoorState;

public interface DoorListener {
    void onDoorListener(DoorState state);
}
