/*
 * Base activity that opens the app preferences in onCreate, so mPref is null until super.onCreate
 * has returned.
 */
package com.midavel.android.context;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class SliderContext extends FragmentActivity {

    public AppPreferences mPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPref = new AppPreferences(this);
    }
}
