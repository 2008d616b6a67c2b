/*
 * Creates named navigators on first request, and each one remembers the page it last showed.
 * Showing a page replaces whatever is in the content container, so all navigators share that one
 * container.
 */
package com.midavel.android.navigation;

import android.support.v4.app.FragmentActivity;

import com.midavel.market.developers.R;

import java.util.HashMap;
import java.util.Map;

/** The navigators by name, each showing its current page in the content area. */
public class NavigatorStack {

    private final FragmentActivity activity;
    private final Map<String, Navigator> navigators = new HashMap<>();

    public NavigatorStack(FragmentActivity activity) {
        this.activity = activity;
    }

    public Navigator get(String name) {
        return navigators.computeIfAbsent(name, key -> new Navigator());
    }

    /**
     * Removes each navigator's current fragment and then forgets all navigators, so the next get
     * builds a fresh one with no page.
     */
    public void clearNavigators() {
        for (Navigator navigator : navigators.values()) {
            if (navigator.currentPage != null) {
                activity.getSupportFragmentManager().beginTransaction()
                        .remove(navigator.currentPage.getFragment()).commitAllowingStateLoss();
            }
        }
        navigators.clear();
    }

    public class Navigator {

        private Page currentPage;

        public Page getCurrentPage() {
            return currentPage;
        }

        public void show(Page page) {
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, page.getFragment()).commitNowAllowingStateLoss();
            currentPage = page;
        }
    }
}
