/*
 * Background task that loads a server's app map JSON and, on success, stores it and starts the app
 * for that server. onPreExecute clears the drawer web views, disables the drawers and shows
 * progress. doInBackground fetches the map over the network, or when offline reads the cached
 * copy. onPostExecute branches on the result: an SSL handshake failure arrives as a marker object
 * with an "error" field and leads to a certificate check and a retry, null shows an error box, and
 * anything else is saved and handed to AppStarter. The static serverUrl is read by the callbacks
 * that run after the task ends.
 */
package com.midavel.market.developers.login;

import android.os.AsyncTask;
import android.view.View;

import com.midavel.android.AppActivity;
import com.midavel.android.Utils;
import com.midavel.android.app.AppStarter;
import com.midavel.android.app.SiteMap;
import com.midavel.android.auth.Authorization;
import com.midavel.android.dialogs.MessageBoxFragment;
import com.midavel.android.fragments.TopmostFragments;
import com.midavel.android.net.NetUtils;
import com.midavel.android.offline.OfflineManager;
import com.midavel.android.web.WebViewFragment;
import com.midavel.market.developers.R;
import com.midavel.tools.functional.Fn;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

public class PortalConfig extends AsyncTask<URL, Void, JSONObject> {

    private AppActivity activity;
    /**
     * Static so later callbacks can reach it; each execution overwrites it with its own argument.
     */
    public static URL serverUrl;
    private OfflineManager offlineManager;
    /**
     * True when started from the account list: on failure the list is shown again, and on success
     * its back-key interceptor is removed.
     */
    private boolean isReturnedFromAccountsList;

    public PortalConfig(AppActivity activity, boolean isReturnedFromAccountsList) {
        this.activity = activity;
        offlineManager = activity.getOfflineManager();
        this.isReturnedFromAccountsList = isReturnedFromAccountsList;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Content of every drawer web view is cleared before another server is loaded.
        Fn.forEach(activity.drawerController.fragments(), WebViewFragment::clearWebViewContent);
        activity.drawerController.enableLeftDrawer(false);
        activity.drawerController.enableRightDrawer(false);
        activity.setProgressVisibility(View.VISIBLE);
    }

    @Override
    protected JSONObject doInBackground(URL... params) {
        // Only the first argument is used; a null URL yields a null result and thus the error box.
        serverUrl = params[0];
        if (serverUrl != null) {
            if (NetUtils.isNetworkAvailable(activity)) {
                try {
                    return NetUtils.getAppMapJson(activity, serverUrl);
                } catch (SSLHandshakeException e) {
                    e.printStackTrace();
                    try {
                        // The handshake failure becomes a marker object rather than null, so
                        // onPostExecute can tell it apart from other errors; if building it fails,
                        // the method falls through to null.
                        return new JSONObject().put("error", "SSLHandshakeException");
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                } catch (IOException e) {
                    // Other I/O errors fall through to null and end in the generic error box.
                    e.printStackTrace();
                }
            } else {
                // offline mode
                String appmap = offlineManager.getAppmap(activity, serverUrl);
                String settings = offlineManager.getSettings(activity, serverUrl);
                // Offline, both the cached map and the cached settings must be present and
                // non-empty, but only the map is parsed and returned.
                if (appmap != null && !appmap.isEmpty() && settings != null && !settings.isEmpty()) {
                    try {
                        return new JSONObject(appmap);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
        if (activity == null)
            return;

        if (result != null) {
            // optString returns an empty string when the key is absent, so an ordinary app map
            // takes the success branch.
            if (result.optString("error").equalsIgnoreCase("SSLHandshakeException")) {
                // The certificate check runs on the thread pool; if the user accepts, a new task
                // with the same flag retries the same URL, and a refusal or null answer finishes
                // the activity.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                    Authorization.checkCertificates(
                            activity, serverUrl, accepted -> {
                                if (accepted != null && accepted) {
                                    (new PortalConfig(activity, isReturnedFromAccountsList)).execute(serverUrl);
                                } else {
                                    activity.finish();
                                }
                            }, NetUtils::addCertificatesTemporarily);
                });
            } else {
                LoginForm.hideAuthForm();
                activity.drawerController.closeDrawers();
                // The saved server preference is serverUrl plus the checkout path, while offline
                // storage and the saved account use the plain serverUrl.
                URL checkoutUrl = Utils.appendUrlPath(serverUrl, Utils.getCheckoutUrlPath());
                activity.mPref.setServer(checkoutUrl);

                offlineManager.createFolders(serverUrl);
                offlineManager.saveAppmap(activity, serverUrl, result.toString());
                AppStarter starter = new AppStarter(activity);
                starter.execute(
                        serverUrl, result, status -> {
                            final String checkStatus;
                            // The status is mapped to a lowercase label; the account is saved only
                            // when that label matches the text of SiteMap.Status.SUCCESS, compared
                            // ignoring case.
                            if (status == SiteMap.Status.NO_MAIN_PAGE) {
                                checkStatus = "main_page_not_found";
                            } else if (status == SiteMap.Status.NO_MOBILE) {
                                checkStatus = "mobile_not_found";
                            } else if (status == SiteMap.Status.SUCCESS) {
                                checkStatus = "success";
                            } else {
                                checkStatus = "unknown";
                            }

                            if (checkStatus.equalsIgnoreCase(String.valueOf(SiteMap.Status.SUCCESS))) {
                                if(isReturnedFromAccountsList)
                                    activity.unregisterKeyEventInterceptor(PortalsFragment.showAccountList);
                                Portals.saveAccount(activity, serverUrl.toString());
                            }
                        });
            }
        } else {
            // A null result means the fetch failed, was offline without a full cache, or gave
            // unparsable cached data.
            if(isReturnedFromAccountsList) {
                TopmostFragments.show(PortalsFragment.class);
            }
            MessageBoxFragment.show(activity.getString(R.string.accountDataMessageBoxTitle),
                    activity.getString(R.string.errorInvalidDataFromServer));
        }
        // Progress is hidden on every path; on the SSL retry path the new task shows it again in
        // its own onPreExecute.
        activity.setProgressVisibility(View.GONE);
    }
}
