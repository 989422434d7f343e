/*
 * Fans the socket's connection and close events out to registered listeners as register results,
 * each delivered on the UI thread. init attaches the two socket handlers, and listeners added
 * before or after it receive later events. A successful connection reports RETURN_CPDE_SUCCESS
 * with "success", and a close reports the socket's close code and reason.
 */
package com.media.rtc;

import com.media.rtc.listener.RegisterListener;
import com.media.rtc.utils.ThreadUtils;
import com.web.socket.HandleSocketClient;
import com.web.socket.emitter.Emitter;
import com.web.socket.message.MessageConstant;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.handshake.ServerHandshake;

public class HandleRegister {
    /**
     * Copy-on-write, so listeners can be added or removed while a socket callback is iterating
     * without disturbing that pass.
     */
    private final List<RegisterListener> listeners = new CopyOnWriteArrayList<>();

    public static HandleRegister instance() {
        return HandleRegister.Instance.instance;
    }

    public void init() {
        HandleSocketClient.instance().on("connection", new Emitter.Connection() {
            @Override
            public void connection(ServerHandshake handshakedata) {
                for (RegisterListener registerListener : listeners) {
                    // Listener callbacks are posted to the UI thread rather than run on the thread
                    // that fired the socket event.
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            registerListener.onRegister(MessageConstant.RETURN_CPDE_SUCCESS, "success");
                        }
                    });
                }
            }
        });

        HandleSocketClient.instance().on("close", new Emitter.Close() {
            @Override
            public void close(int code, String reason, boolean remote) {
                for (RegisterListener registerListener : listeners) {
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            registerListener.onRegister(code, reason);
                        }
                    });
                }
            }
        });
    }

    public void addListener(RegisterListener registerListener) {
        // The duplicate check uses equals, so registering the same listener twice keeps one entry
        // and one callback per event.
        if (!this.listeners.contains(registerListener)) {
            this.listeners.add(registerListener);
        }
    }

    public void removeListener(RegisterListener registerListener) {
        this.listeners.remove(registerListener);
    }

    /**
     * Holder class; the JVM creates the singleton when instance() first touches this class.
     */
    public static class Instance {
        private static final HandleRegister instance = new HandleRegister();

        private Instance() {
        }
    }
}
