/*
 * Thin wrappers over android.util.Log. The error overloads without a tag log under the shared
 * "WebSocket" tag, and the rest use the caller's tag.
 */
package com.web.socket.utils;

import android.util.Log;

public class LoggerUtils {
    private static final String TAG = "WebSocket";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
