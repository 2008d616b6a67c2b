/*
 * Records a portal's app map on the activity and reports its status to the callback. On success it
 * marks the login and starts loading settings on a pool thread.
 */
package com.midavel.android.app;

import android.os.AsyncTask;

import com.midavel.android.AppActivity;
import com.midavel.android.OldMenuActivity;

import java.net.URL;
import java.util.function.Consumer;

import org.json.JSONObject;

public class AppStarter {

    private final OldMenuActivity activity;

    public AppStarter(AppActivity activity) {
        // The cast throws ClassCastException unless the activity is an OldMenuActivity.
        this.activity = (OldMenuActivity) activity;
    }

    public void execute(URL server, JSONObject appMap, Consumer<SiteMap.Status> callback) {
        SiteMap siteMap = new SiteMap(server, appMap);
        activity.siteMap.set(siteMap);
        // The callback hears every status, failures included, before the success steps run.
        callback.accept(siteMap.getStatus());
        if (siteMap.getStatus() == SiteMap.Status.SUCCESS) {
            activity.mPref.setLastSuccessUrl(server.toString());
            activity.mPref.setAuthStatus(true);
            AsyncTask.THREAD_POOL_EXECUTOR.execute(activity::resolveGetSettings);
        }
    }
}
