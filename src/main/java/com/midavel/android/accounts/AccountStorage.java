package com.midavel.android.accounts;

import android.content.Context;

import com.midavel.android.AppActivity;
import com.midavel.android.context.AppPreferences;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The accounts that were logged into, and the current one, in the app's preferences. */
public class AccountStorage {

    public static UserAccount findByPushNotificationId(String id) {
        JSONArray accounts = accounts(new AppPreferences(AppActivity.instance));
        for (int i = 0; i < accounts.length(); i++) {
            UserAccount account = fromJson(accounts.optString(i));
            if (account != null && account.toString().equals(id)) {
                return account;
            }
        }
        return null;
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
            if (findByPushNotificationId(account.toString()) == null) {
                preferences.put("accounts", accounts(preferences).put(json).toString());
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONArray accounts(AppPreferences preferences) {
        try {
            return new JSONArray(preferences.get("accounts") == null ? "[]" : preferences.get("accounts"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private static UserAccount fromJson(String json) {
        try {
            JSONObject account = new JSONObject(json);
            return new UserAccount(new URL(account.getString("serverUrl")), account.getString("login"), account.getString("password"));
        } catch (JSONException | MalformedURLException | NullPointerException e) {
            return null;
        }
    }
}
