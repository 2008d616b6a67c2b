/*
 * Adds a portal's start-up sequence to the main activity: drawers locked and the splash shown
 * during start, settings held in appConfig, then the first page. The site map sits in an
 * AtomicReference that AppStarter sets and onPreparationDone reads. appConfig starts from an empty
 * settings object, so the offline defaults apply until the server settings replace it.
 */
package com.midavel.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory;
import com.midavel.android.app.AppConfig;
import com.midavel.android.app.SiteMap;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.navigation.NavigatorStack;
import com.midavel.android.navigation.Page;
import com.midavel.android.net.NetUtils;
import com.midavel.android.popup_notifications.PopupNotificationsManager;
import com.midavel.market.developers.R;

import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

/**
 * The start of a portal's app: AppStarter sets the site map and calls resolveGetSettings, which hands
 * the settings to mAppConfigInitializer; then setupInterface downloads the offline files, and
 * onPreparationDone shows the first page.
 */
public abstract class OldMenuActivity extends AppActivity {

    public SplashController mSplashController;
    public final AtomicReference<SiteMap> siteMap = new AtomicReference<>();
    public AppConfigInitializer mAppConfigInitializer;
    /**
     * Empty settings give ONLINE launch mode and no offline files, so a setupInterface call made
     * before the settings arrive passes an empty list.
     */
    private AppConfig appConfig = new AppConfig(new JSONObject());
    private final PopupNotificationsManager notificationsManager = new PopupNotificationsManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSplashController = new SplashController();
        mAppConfigInitializer = new AppConfigInitializer();
        initAccountStorage();
        // The subclass's initAccountStorage runs before showStartFragment, and the drawers stay
        // locked until showFirstPage unlocks them.
        showStartFragment();
    }

    public abstract String getMobileAppFolder();

    protected abstract void initAccountStorage();

    /** Hands the portal's settings to mAppConfigInitializer. Runs off the UI thread. */
    public abstract void resolveGetSettings();

    public void showStartFragment() {
        drawerController.lockDrawers();
    }

    public void setupInterface() {
        setProgressVisibility(View.VISIBLE);
        // Uses the appConfig that the initializer last set, and the progress indicator stays
        // visible until hidePopupLoader hides it.
        getOfflineManager().downloadFiles(appConfig.offline.files);
    }

    public void onPreparationDone() {
        // Needs siteMap and the preferences' server to be set. The main page is resolved against
        // the mobile app root, and with no network the offline manager maps it to its offline URL.
        String url = UrlRecognizer.getFinalURL(siteMap.get().getMainPage());
        if (!NetUtils.isNetworkAvailable(this)) {
            url = getOfflineManager().getOfflineUrl(url);
        }
        showFirstPage(new Page(url));
    }

    public void showFirstPage(Page page) {
        // The first page always goes to the navigator named LEVEL_ONE_DEFAULT, which
        // NavigatorStack.get creates on first use.
        getNavigator("LEVEL_ONE_DEFAULT").show(page);
        drawerController.unlockDrawers();
        mSplashController.hide();
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public NavigatorStack.Navigator getNavigator(String name) {
        return getNavigatorStack().get(name);
    }

    public PopupNotificationsManager getNotificationsManager() {
        return notificationsManager;
    }

    public void initializeFresco(Context context, OkHttpClient okHttpClient) {
        // Fresco is initialized once per process, so later calls keep the first client.
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(context, OkHttpImagePipelineConfigFactory.newBuilder(context, okHttpClient).build());
        }
    }

    public class SplashController {

        public void hide() {
            // Both methods post through runOnUiThread, so they may be called from worker threads.
            runOnUiThread(() -> findViewById(R.id.splash).setVisibility(View.GONE));
        }

        public void hidePopupLoader() {
            runOnUiThread(() -> setProgressVisibility(View.GONE));
        }
    }

    public class AppConfigInitializer {

        public void asyncApplyServerConfig(JSONObject serverConfig, Runnable onApplied) {
            // The field is written on the calling thread, which is off the UI thread when called
            // from resolveGetSettings. setupInterface and onApplied run later on the main thread
            // through the main looper.
            appConfig = new AppConfig(serverConfig);
            new Handler(Looper.getMainLooper()).post(() -> {
                setupInterface();
                if (onApplied != null) {
                    onApplied.run();
                }
            });
        }
    }
}
