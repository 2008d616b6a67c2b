/*
 * Reads the status bar's height in pixels from the platform's dimension resource, or 0 when the
 * platform defines none.
 */
package com.midavel.android.controllers;

import android.app.Activity;
import android.content.res.Resources;

public class DisplayInfo {

    private final Activity activity;

    public DisplayInfo(Activity activity) {
        this.activity = activity;
    }

    public int getStatusBarHeight() {
        Resources resources = activity.getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
