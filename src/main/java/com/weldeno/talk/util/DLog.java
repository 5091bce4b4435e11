/*
 * Logging that only writes in debug builds.
 */
package com.weldeno.talk.util;

import android.util.Log;

import com.weldeno.talk.BuildConfig;

/**
 * android.util.Log wrapper that writes only in debug builds.
 */
public final class DLog {

    private DLog() {
    }

    public static void d(String tag, String msg) {
        // BuildConfig.DEBUG is false in release builds, but callers still build the message string
        // before this check runs.
        if (BuildConfig.DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.e(tag, msg);
        }
    }
}
