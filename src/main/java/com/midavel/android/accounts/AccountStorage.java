/*
 * Keeps each account as JSON with serverUrl, login and password. save writes it both as the
 * current account and into a map keyed by the account's login@URL string. Readers return null for
 * anything missing or unparsable instead of throwing.
 */
package com.midavel.android.accounts;

import android.content.Context;

import com.midavel.android.AppActivity;
import com.midavel.android.context.AppPreferences;

import java.net.URL;

import org.json.JSONObject;

/** The accounts that were logged into, by push notification id, and the current one, in the app's preferences. */
public class AccountStorage {

    public static UserAccount findByPushNotificationId(String id) {
        // Push ids are the login@URL keys that save writes.
        return fromJson(accounts(AppActivity.instance.mPref).optString(id, null));
    }

    public static UserAccount fromPreferences(Context context) {
        return fromJson(new AppPreferences(context).get("account"));
    }

    public static void save(Context context, UserAccount account) {
        AppPreferences preferences = new AppPreferences(context);
        try {
            String json = new JSONObject().put("serverUrl", account.serverUrl.toString())
                    .put("login", account.login).put("password", account.password).toString();
            preferences.put("account", json);
            // Saving the same login at the same URL again overwrites its entry in the map.
            preferences.put("accounts", accounts(preferences).put(account.toString(), json).toString());
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject accounts(AppPreferences preferences) {
        try {
            // A missing key gives null here, which fails to parse and falls back to an empty map.
            return new JSONObject(preferences.get("accounts"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static UserAccount fromJson(String json) {
        try {
            JSONObject account = new JSONObject(json);
            return new UserAccount(new URL(account.getString("serverUrl")), account.getString("login"), account.getString("password"));
        } catch (Exception e) {
            return null;
        }
    }
}
