/*
 * Wraps android.util.Log under the tag "Melrolio", except w, which takes its own tag. mLevel is
 * read on every call, so raising it enables i and d at once. d formats with Locale.ENGLISH, so
 * numbers look the same in every locale.
 */
package com.melrolio.framework.util;

import android.util.Log;

import java.util.Locale;

/**
 * The framework's log. Info and debug lines are written only while mLevel > 0, the debug level;
 * warnings and errors always.
 */
public class MelrolioLog {
    private static final String TAG = "Melrolio";

    public static int mLevel = 0;

    public static void i(String msg) {
        if (mLevel > 0) {
            Log.i(TAG, msg);
        }
    }

    public static void d(String format, Object... args) {
        if (mLevel > 0) {
            Log.d(TAG, String.format(Locale.ENGLISH, format, args));
        }
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(Throwable e) {
        Log.e(TAG, e.toString(), e);
    }
}
