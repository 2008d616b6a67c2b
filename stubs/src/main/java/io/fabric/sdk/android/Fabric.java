package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

/**
 * Stand-in for Fabric's SDK entry point: the crash-reporting service is not served. It keeps nothing and
 * sends nothing; the kit handed in reports to the log on its own.
 */
public class Fabric {

    public static Fabric with(Context context, Crashlytics kit) {
        return new Fabric();
    }
}
