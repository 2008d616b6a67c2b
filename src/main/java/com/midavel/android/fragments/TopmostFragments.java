/*
 * Tags each fragment with its class name, so show adds at most one of each class and remove finds
 * it again.
 */
package com.midavel.android.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.midavel.android.AppActivity;
import com.midavel.market.developers.R;

/** Fragments shown over the portal's pages, one of each class. */
public class TopmostFragments {

    public static void show(Class<? extends Fragment> type) {
        FragmentManager manager = AppActivity.instance.getSupportFragmentManager();
        // Pending transactions run first, so a fragment added just before is found by its tag and
        // not added twice.
        manager.executePendingTransactions();
        if (manager.findFragmentByTag(type.getName()) == null) {
            try {
                // The class needs a public no-argument constructor. The add commits at once, so
                // the next show sees the fragment.
                manager.beginTransaction().add(R.id.topmost, type.newInstance(), type.getName()).commitNowAllowingStateLoss();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    public static void remove(Class<? extends Fragment> type) {
        FragmentManager manager = AppActivity.instance.getSupportFragmentManager();
        Fragment fragment = manager.findFragmentByTag(type.getName());
        if (fragment != null) {
            manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }
}
