/*
 * Covers the ways in besides typing an address: a scanned QR code, a push notification intent, and
 * opening saved portals with no network. It also checks the error dialog for a listed offline file
 * that the server lacks. Each test drives MainActivity against the stub server from AppTestCase
 * and waits on visible results: the loaded page URL, stored preferences, dialogs and the server's
 * request log.
 */
package com.midavel.market.developers.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.google.android.gms.vision.barcode.Barcode;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.auth.Authorization;
import com.midavel.android.barcodescanner.BarcodeCaptureActivity;
import com.midavel.android.context.AppPreferences;
import com.midavel.market.developers.R;

import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class QrPushAndOfflineTest extends AppTestCase {

    @Test
    public void qrCodeFillsTheFieldAndLogsIn() throws Exception {
        launch();
        // The QR button must start BarcodeCaptureActivity for a result, under request code 9009.
        LoginForm.view.findViewById(R.id.qrcode_btn).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BarcodeCaptureActivity.class.getName(), capture.intent.getComponent().getClassName());
        assertEquals(9009, capture.requestCode);
        Barcode barcode = new Barcode();
        // The trailing space shows that the field keeps the scanned text as it is, while the saved
        // portal is trimmed.
        barcode.displayValue = portal("app") + " ";
        shadowOf(activity).receiveResult(capture.intent, 0, new Intent().putExtra("Barcode", barcode));
        waitFor(() -> pageUrl() != null);
        assertEquals(barcode.displayValue, LoginForm.edTxtServer.getText().toString());
        assertEquals(portal("app"), Portals.read(activity));

        // Each pair is a result code delivered without data and the message the activity must then
        // show.
        int[][] results = {{0, R.string.barcode_failure}, {6, R.string.barcode_permission_required}, {1, R.string.barcode_error}};
        for (int[] result : results) {
            activity.onActivityResult(9009, result[0], null);
            waitFor(() -> activity.getString(result[1]).equals(dialogMessage()));
        }
    }

    @Test
    public void pushNotificationIsStoredAndSwitchesToItsTarget() throws Exception {
        launch();
        // Two accounts get saved authorizations, and only the first one is named by the push
        // target.
        UserAccount target = new UserAccount(new URL(portal("app")), "admin", "secret");
        Authorization.saveData(target, "", Authorization.newFakeSuccessAuthorizationResponse());
        Authorization.saveData(new UserAccount(new URL(portal("nomobile")), "admin", "x"), "", Authorization.newFakeSuccessAuthorizationResponse());
        controller.newIntent(new Intent().putExtra("app_was_running", true)
                .putExtra("messageParams", "{\"target\": \"admin@" + portal("app") + "\", \"text\": \"Новая задача\"}"));
        // The activity must switch the stored account to the target, keep the notification text
        // and point the server setting at the portal's /mobile/ folder.
        waitFor(() -> target.equals(AccountStorage.fromPreferences(activity)));
        assertTrue(new AppPreferences(activity).get("pushNotifications").contains("Новая задача"));
        assertEquals(portal("app") + "/mobile/", new AppPreferences(activity).getServer());
        // It must also post to that folder and restart itself with FLAG_ACTIVITY_CLEAR_TASK.
        assertTrue(server.requests.contains("POST /app/mobile/"));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // A second notification, without app_was_running or text, is still stored, giving two
        // entries.
        controller.newIntent(new Intent().putExtra("messageParams", "{\"target\": \"admin@" + portal("app") + "\"}"));
        assertEquals(2, new JSONArray(new AppPreferences(activity).get("pushNotifications")).length());
    }

    @Test
    public void withoutNetworkPortalsOpenedBeforeStartFromTheirSavedFiles() throws Exception {
        FileUtils.copyDirectory(data.resolve("app").toFile(), data.resolve("shop").toFile());
        // shop is a copy of app whose settings fix launchMode at ONLINE, while app keeps the stub
        // settings.
        Files.write(data.resolve("shop/mobile/settings.json"), "{\"offline\": {\"launchMode\": \"ONLINE\"}}".getBytes());
        launch();
        // Both portals are opened once while the server is up.
        save(portal("app"));
        waitFor(() -> pageUrl() != null);
        LoginForm.addNewUser();
        save(portal("shop"));
        waitFor(() -> pageUrl().contains("/shop/"));

        server.stop();
        // With the server stopped and no active network, NetUtils.isNetworkAvailable returns
        // false.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LoginForm.addNewUser();
        save(portal("app"));
        // app then opens its saved index.html as a file: URL.
        waitFor(() -> pageUrl().startsWith("file:"));
        assertTrue(pageUrl().endsWith("/app/mobile/index.html"));
        ArrayList<View> banners = new ArrayList<>();
        activity.getNavigator("LEVEL_ONE_DEFAULT").getCurrentPage().getFragment().getView()
                .findViewsWithText(banners, "Выполнен запуск в offline режиме", View.FIND_VIEWS_WITH_TEXT);
        // Exactly one banner with this text must be on the page.
        assertEquals(1, banners.size());

        LoginForm.addNewUser();
        save(portal("shop"));
        // shop, fixed at ONLINE, cannot open offline: the no-connection dialog shows and the list
        // comes back.
        waitFor(() -> activity.getString(R.string.noInternetConnection).equals(dialogMessage()) && isListShown());
        LoginForm.addNewUser();
        save(portal("never"));
        // A portal that was never opened has nothing saved and gets the invalid-data error.
        waitFor(() -> activity.getString(R.string.errorInvalidDataFromServer).equals(dialogMessage()));
    }

    @Test
    public void listedOfflineFileMissingOnTheServerIsReported() throws Exception {
        // The settings list one offline file that exists on the server and one that does not.
        Files.write(data.resolve("app/mobile/settings.json"), "{\"offline\": {\"files\": [\"index.html\", \"missing.css\"]}}".getBytes());
        launch();
        save(portal("app"));
        // The not-found dialog must name the missing file.
        waitFor(() -> activity.getString(R.string.downloading_file_not_found, "missing.css").equals(dialogMessage()));
        // After the failed download, the portal list must be shown.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(PortalsFragment.class.getName()));
    }
}
