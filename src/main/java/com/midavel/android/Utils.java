package com.midavel.android;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.midavel.market.developers.R;

import java.net.MalformedURLException;
import java.net.URL;

public class Utils {

    /** Adds https:// to an address typed without a scheme; null when it is no URL. */
    public static URL makeValidUrl(String url) {
        try {
            return new URL(url.contains("://") ? url : "https://" + url);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public static URL appendUrlPath(URL url, String path) {
        try {
            return new URL(url.toString().replaceAll("/+$", "") + "/" + path.replaceAll("^/+", ""));
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The mobile app's root under a portal's URL, where the account is checked. */
    public static String getCheckoutUrlPath() {
        return "mobile/";
    }

    public static ViewGroup getAppTopMostViewGroup() {
        return (ViewGroup) AppActivity.instance.findViewById(R.id.root);
    }

    public static void restartTheApp(Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
