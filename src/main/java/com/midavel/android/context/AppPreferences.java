/*
 * Gives typed access to the app's private shared preferences file named app. Every write goes
 * through apply, so it is stored asynchronously while reads see it at once.
 */
package com.midavel.android.context;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URL;

public class AppPreferences {

    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        preferences = context.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    public String get(String key) {
        // A missing key gives null, which callers such as AccountStorage treat as absent.
        return preferences.getString(key, null);
    }

    public void put(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /** The portal's mobile app root, against which the app map's relative URLs are resolved. */
    public String getServer() {
        return get("server");
    }

    public void setServer(URL server) {
        put("server", server.toString());
    }

    public String getLastSuccessUrl() {
        return get("lastSuccessUrl");
    }

    public void setLastSuccessUrl(String url) {
        put("lastSuccessUrl", url);
    }

    public boolean getAuthStatus() {
        // Defaults to false until setAuthStatus is called.
        return preferences.getBoolean("authStatus", false);
    }

    public void setAuthStatus(boolean authorized) {
        preferences.edit().putBoolean("authStatus", authorized).apply();
    }

    public String getLastServerHash() {
        return get("lastServerHash");
    }

    public void setLastServerHash(String hash) {
        put("lastServerHash", hash);
    }

    public String getLastServerSettings() {
        return get("lastServerSettings");
    }

    public void setLastServerSettings(String settings) {
        put("lastServerSettings", settings);
    }
}
