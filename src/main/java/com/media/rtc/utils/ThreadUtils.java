/*
 * Posts the runnable to the main looper; it always runs later, never inline.
 */
package com.media.rtc.utils;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {
    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
