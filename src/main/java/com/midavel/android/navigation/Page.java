/*
 * Wraps a web view fragment made for one URL, so navigation can hand out each page as a plain
 * fragment.
 */
package com.midavel.android.navigation;

import android.support.v4.app.Fragment;

import com.midavel.android.web.WebViewFragment;

public class Page {

    private final WebViewFragment fragment;

    public Page(String url) {
        fragment = WebViewFragment.newInstance(url);
    }

    public Fragment getFragment() {
        return fragment;
    }
}
