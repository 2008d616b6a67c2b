/*
 * Locks, unlocks and closes the main layout's drawers, either all at once or one side at a time.
 * It also holds a list of web view fragments and hands out that same list.
 */
package com.midavel.android.controllers;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.midavel.android.web.WebViewFragment;

import java.util.ArrayList;
import java.util.List;

public class DrawerController {

    private final DrawerLayout drawerLayout;
    private final List<WebViewFragment> fragments = new ArrayList<>();

    public DrawerController(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
    }

    public void lockDrawers() {
        // A drawer locked closed cannot be swiped open; unlockDrawers undoes this for both sides.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void unlockDrawers() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    public void closeDrawers() {
        drawerLayout.closeDrawers();
    }

    public void enableLeftDrawer(boolean enabled) {
        enableDrawer(enabled, Gravity.LEFT);
    }

    public void enableRightDrawer(boolean enabled) {
        enableDrawer(enabled, Gravity.RIGHT);
    }

    public List<WebViewFragment> fragments() {
        return fragments;
    }

    private void enableDrawer(boolean enabled, int gravity) {
        // Locks per side: disabling one drawer keeps it shut, while the other side keeps its own
        // mode.
        drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED, gravity);
    }
}
