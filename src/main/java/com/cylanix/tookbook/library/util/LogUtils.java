package com.cylanix.tookbook.library.util;

import android.util.Log;

/**
 * Logging helpers used across the app. A null message is logged as "null", because
 * android.util.Log rejects null text.
 */
public class LogUtils {

    public static String makeLogTag(Class<?> cls) {
        return cls.getSimpleName();
    }

    public static void LOGD(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void LOGE(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
