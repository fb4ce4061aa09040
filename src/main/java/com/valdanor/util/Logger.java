/*
 * Thin wrappers that forward SDK messages to Android's Log at info and debug levels.
 */
package com.valdanor.util;

import android.util.Log;

/**
 * SDK 日志，写到 Android 的 log
 */
public class Logger {

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }
}
