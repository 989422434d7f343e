/*
 * Holds one process-wide single-thread executor, so tasks submitted to it run one at a time in
 * submission order, serializing the media controls.
 */
package com.media.rtc.webrtc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadManager {
    public static class Instance {
        private static final ThreadManager instance = new ThreadManager();

        private Instance() {}
    }

    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static ThreadManager instance() {
        return Instance.instance;
    }

}
