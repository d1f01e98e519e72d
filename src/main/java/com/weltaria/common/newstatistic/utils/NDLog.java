/*
 * Forwards to android.util.Log at four levels only while enableLog is true; it starts false, so
 * nothing is logged until setEnableLog(true).
 */
package com.weltaria.common.newstatistic.utils;

import android.util.Log;

/**
 * The statistics log over android.util.Log; silent while disabled.
 */
public class NDLog {
    /**
     * Volatile so a switch made on one thread is seen by every logging thread.
     */
    private static volatile boolean enableLog = false;

    public static void setEnableLog(boolean enable) {
        enableLog = enable;
    }

    public static void d(String tag, String msg) {
        if (enableLog) Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (enableLog) Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (enableLog) Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (enableLog) Log.e(tag, msg);
    }
}
