package com.dradenia.syndeca.util;

import android.util.Log;

/**
 * Debug logging for the SDK, through android.util.Log.
 */
public class Logger {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
