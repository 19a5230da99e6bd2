package com.sy.adsdk.core;

import android.util.Log;

/** The ad SDK's logger, writing to Android's log. */
public class SdkLogger {

    private static final String TAG = "AdSdk";

    public static final SdkLogger instance = new SdkLogger();

    /** Whether debug lines are wanted; callers check it before building a message. */
    public static boolean enabled = false;

    public void debug(String message) {
        Log.d(TAG, message);
    }

    public void error(Throwable e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
