/*
 * Sends a caught exception to Crashlytics as a non-fatal report.
 */
package com.midavel.tools.fabric;

import com.crashlytics.android.Crashlytics;

public class FabricUtils {

    public static void logException(Throwable throwable) {
        Crashlytics.logException(throwable);
    }
}
