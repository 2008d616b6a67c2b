/*
 * Resolves the theme's action bar size to pixels, or returns 0 when the theme does not define it.
 */
package com.midavel.android.navigation;

import android.content.Context;
import android.util.TypedValue;

public class ActionBar {

    public static int actionBarHeight(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }
}
