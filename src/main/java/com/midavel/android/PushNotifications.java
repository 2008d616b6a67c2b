package com.midavel.android;

import com.midavel.android.context.AppPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The push notifications that were opened, kept in the app's preferences for the portal's app. */
public class PushNotifications {

    /** @param isPending true when the notification started the app and is yet to be shown */
    public static void put(JSONObject params, boolean isPending) {
        AppPreferences preferences = AppActivity.instance.mPref;
        String stored = preferences.get("pushNotifications");
        try {
            JSONArray notifications = new JSONArray(stored == null ? "[]" : stored);
            notifications.put(new JSONObject().put("params", params).put("isPending", isPending));
            preferences.put("pushNotifications", notifications.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
