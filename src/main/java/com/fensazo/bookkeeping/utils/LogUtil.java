/*
 * Writes debug-level messages to logcat under one shared tag.
 */
package com.fensazo.bookkeeping.utils;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "bookkeeping";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
