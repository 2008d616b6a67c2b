/*
 * Wraps the app map's mobile block and judges whether that block can start the app.
 */
package com.midavel.android.app;

import java.net.URL;

import org.json.JSONObject;

/**
 * A portal's app map: {"mobile": {"hash": ..., "settings": ..., "mainPage": ...}}, the URLs relative to the
 * mobile app's root.
 */
public class SiteMap {

    public enum Status {
        SUCCESS, NO_MAIN_PAGE, NO_MOBILE
    }

    private final URL server;
    private final JSONObject mobile;

    public SiteMap(URL server, JSONObject appMap) {
        this.server = server;
        mobile = appMap.optJSONObject("mobile");
    }

    public Status getStatus() {
        // Checks in order: no mobile block gives NO_MOBILE, then a missing mainPage gives
        // NO_MAIN_PAGE.
        if (mobile == null) {
            return Status.NO_MOBILE;
        }
        return getMainPage() == null ? Status.NO_MAIN_PAGE : Status.SUCCESS;
    }

    /**
     * Every getter except getServer needs a mobile block and throws NullPointerException without
     * one, so check getStatus first.
     */
    public String getHash() {
        return mobile.optString("hash", null);
    }

    public String getSettings() {
        return mobile.optString("settings", null);
    }

    public String getMainPage() {
        return mobile.optString("mainPage", null);
    }

    public URL getServer() {
        return server;
    }
}
