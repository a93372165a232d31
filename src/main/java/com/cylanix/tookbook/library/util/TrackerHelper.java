package com.cylanix.tookbook.library.util;

import android.app.Activity;

/**
 * Usage reports. There is no analytics service here, so each report is only logged; the activity
 * may be null.
 */
public class TrackerHelper {

    private static final String DEBUG_TAG = LogUtils.makeLogTag(TrackerHelper.class);

    public static void reportScreen(Activity activity, String screenName) {
        LogUtils.LOGD(DEBUG_TAG, "Screen " + screenName);
    }

    public static void reportEvent(Activity activity, String category, String action, String label, long value) {
        LogUtils.LOGD(DEBUG_TAG, "Event " + category + " / " + action + " / " + label + " / " + value);
    }
}
