package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics kit: the crash-reporting service is not served, so reported exceptions
 * go to the log.
 */
public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "Reported exception", throwable);
    }
}
