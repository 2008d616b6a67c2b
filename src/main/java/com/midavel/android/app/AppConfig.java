/*
 * Parses the server settings once, in the constructor, into the offline block; missing keys keep
 * the defaults from Offline.
 */
package com.midavel.android.app;

import com.midavel.android.offline.OfflineManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The portal's settings, as its server gives them: {"offline": {"launchMode": "MIXED", "files": ["index.html"]}}.
 */
public class AppConfig {

    public final Offline offline = new Offline();

    public AppConfig(JSONObject settings) {
        JSONObject offlineSettings = settings.optJSONObject("offline");
        if (offlineSettings != null) {
            // The mode name is upper-cased, so "mixed" matches MIXED; an unknown name makes
            // valueOf throw IllegalArgumentException.
            offline.launchMode = OfflineManager.LaunchMode.valueOf(
                    offlineSettings.optString("launchMode", "ONLINE").toUpperCase(Locale.ROOT));
            JSONArray files = offlineSettings.optJSONArray("files");
            // An absent files array leaves the list empty, and optString turns non-string entries
            // into strings.
            for (int i = 0; files != null && i < files.length(); i++) {
                offline.files.add(files.optString(i));
            }
        }
    }

    public static class Offline {
        public OfflineManager.LaunchMode launchMode = OfflineManager.LaunchMode.ONLINE;
        public final List<String> files = new ArrayList<>();
    }
}
