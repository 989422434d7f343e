/*
 * Single-method callback interface that receives a UDPState value.
 */
package com.media.rtc.media.udp.listener;

import com.media.rtc.media.udp.listener.state.UDPState;

public interface UDPListener {
    void onUDPListener(UDPState state);
}
