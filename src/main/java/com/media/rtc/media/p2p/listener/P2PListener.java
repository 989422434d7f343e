/*
 * One-method callback receiving each P2PState as it is reported.
 */
package com.media.rtc.media.p2p.listener;

import com.media.rtc.media.p2p.listener.state.P2PState;

public interface P2PListener {
    void onP2PListener(P2PState state);
}
