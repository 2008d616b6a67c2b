/*
 * Base class for the login screen tests. Before each test it copies the stub portal data into a
 * fresh temp folder and serves it with a PortalServer, so tests can change files without touching
 * the stubs; the server is stopped afterwards. Helpers launch MainActivity through Robolectric,
 * type and save a portal URL in the login form, and read the UI state: the current page's loaded
 * URL, the latest dialog's message and whether the portal list is shown. waitFor polls while
 * running the main looper, because the app finishes its work on background threads and posts the
 * results back.
 */
package com.midavel.market.developers.login;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.soloader.SoLoader;
import com.midavel.android.navigation.Page;
import com.midavel.market.developers.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import portal.PortalServer;

/**
 * Runs the app against a stub portal server that serves a copy of stubs/portal/data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * Reset for each test; activity is always the most recently launched one.
     */
    protected Path data;
    protected PortalServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        // Fresco's native loader finds no native library folder under Robolectric.
        SoLoader.setInTestMode();
        data = Files.createTempDirectory("portal");
        FileUtils.copyDirectory(new File("stubs/portal/data"), data.toFile());
        // No keystore is given, so this is the plain http server that portal() addresses.
        server = new PortalServer(0, data, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected String portal(String folder) {
        return "http://127.0.0.1:" + server.getPort() + "/" + folder;
    }

    protected MainActivity launch() {
        // setup() takes the activity through create, start and resume until it is visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    protected void save(String url) {
        ((EditText) LoginForm.view.findViewById(com.midavel.market.developers.R.id.server)).setText(url);
        // Clicking save starts the app's own login flow; callers then waitFor its results.
        LoginForm.btnSave.performClick();
    }

    /** Reloads the last portal with the joystick's update button. */
    protected void reload() throws InterruptedException {
        // The current page is captured first, so the wait ends only once navigation shows a
        // different page object.
        Page page = activity.getNavigator("LEVEL_ONE_DEFAULT").getCurrentPage();
        activity.findViewById(com.midavel.market.developers.R.id.updateAccount).performClick();
        waitFor(() -> activity.getNavigator("LEVEL_ONE_DEFAULT").getCurrentPage() != page);
    }

    protected boolean isListShown() {
        return activity.getSupportFragmentManager().findFragmentByTag(PortalsFragment.class.getName()) != null;
    }

    protected View portalRow(int position) {
        ListView list = activity.findViewById(com.midavel.market.developers.R.id.accountList);
        // populateItems makes the ListView lay out its adapter rows, so that getChildAt can return
        // them.
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    protected String pageUrl() {
        Page page = activity.getNavigator("LEVEL_ONE_DEFAULT").getCurrentPage();
        // The WebView is the first child of the fragment's view; null means there is no page yet
        // or its view is not yet created.
        return page == null || page.getFragment().getView() == null ? null
                : shadowOf((WebView) ((ViewGroup) page.getFragment().getView()).getChildAt(0)).getLastLoadedUrl();
    }

    protected String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            // The condition is checked up to 1000 times with 10 ms sleeps, roughly 10 seconds, and
            // the test then fails with timed out.
            assertTrue("timed out", i < 1000);
            // Runs the tasks posted to the main thread, so results from background threads can
            // land before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
