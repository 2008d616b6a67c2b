/*
 * Hosts one WebView inside a FrameLayout and loads the URL given to newInstance once the view is
 * created. The FrameLayout lets other views, such as banners, be stacked over the page.
 */
package com.midavel.android.web;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * Shows one page of the portal.
 */
public class WebViewFragment extends Fragment {

    private WebView webView;

    public static WebViewFragment newInstance(String url) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle arguments = new Bundle();
        arguments.putString("url", url);
        // The URL goes into arguments, which survive the fragment being recreated, where a
        // constructor field would not.
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(getActivity());
        webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        // Offline pages are loaded from the app's files.
        webView.getSettings().setAllowFileAccess(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getArguments().getString("url"));
        layout.addView(webView);
        return layout;
    }

    public void clearWebViewContent() {
        // Does nothing before the view has been created; otherwise it replaces the page with an
        // empty one.
        if (webView != null) {
            webView.loadUrl("about:blank");
        }
    }
}
