package com.web.socket.utils.reconnect;

import com.web.socket.utils.LoggerUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs connect attempts on one background thread: a first connect at once, a reconnect after a
 * delay, and an attempt whose callback throws again after the same delay.
 */
public class ReconnectUtils {
    private static final String TAG = "ReconnectUtils";
    private static final long RECONNECT_DELAY = 3000;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "socket-reconnect");
        thread.setDaemon(true);
        return thread;
    });

    public interface Callback {
        void callback() throws Exception;
    }

    public void connect(boolean reconnect, Callback callback) {
        executor.schedule(() -> {
            try {
                callback.callback();
            } catch (Exception e) {
                LoggerUtils.e(TAG, "连接失败，稍后重试", e);
                connect(true, callback);
            }
        }, reconnect ? RECONNECT_DELAY : 0, TimeUnit.MILLISECONDS);
    }
}
