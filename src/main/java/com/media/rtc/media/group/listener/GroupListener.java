/*
 * One-method callback receiving each GroupState as it is reported.
 */
package com.media.rtc.media.group.listener;

import com.media.rtc.media.group.listener.state.GroupState;

public interface GroupListener {
    void onGroupListener(GroupState state);
}
