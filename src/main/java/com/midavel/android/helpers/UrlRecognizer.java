package com.midavel.android.helpers;

import com.midavel.android.AppActivity;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlRecognizer {

    /** Resolves a URL of the app map against the current portal's mobile app root; null when it cannot be. */
    public static String getFinalURL(String url) {
        try {
            return new URL(new URL(AppActivity.instance.mPref.getServer()), url).toString();
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
