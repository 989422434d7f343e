package com.web.socket.utils;

import com.web.socket.emitter.Emitter;

import java.util.Hashtable;

public class ListenerUtils {

    /**
     * The emitter registered under name, if it is of the given type; otherwise null.
     */
    public static <T extends Emitter> T getListener(Class<T> type, String name, Hashtable<String, Emitter> methodMap) {
        Emitter emitter = methodMap.get(name);
        return type.isInstance(emitter) ? type.cast(emitter) : null;
    }
}
