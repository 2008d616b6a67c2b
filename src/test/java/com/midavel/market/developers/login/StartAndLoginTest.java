/*
 * Checks the start screen and the login flow against the stub portal. At launch it expects the
 * form or the saved portal list. It then opens a saved portal's mobile index page and fetches
 * settings again only when they change on the server. Empty input and servers without an app must
 * be rejected, and an untrusted HTTPS certificate must be asked about, first refused and then
 * accepted.
 */
package com.midavel.market.developers.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.request.ImageRequest;
import com.google.firebase.FirebaseApp;
import com.midavel.android.app.SiteMap;
import com.midavel.market.developers.R;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import portal.PortalServer;

public class StartAndLoginTest extends AppTestCase {

    @Test
    public void startShowsTheLoginFormOrTheSavedPortals() throws Exception {
        launch();
        // At the first launch the login form is attached to the root and offers the QR button.
        assertEquals(View.VISIBLE, LoginForm.view.getVisibility());
        assertEquals(activity.findViewById(R.id.root), LoginForm.view.getParent());
        assertNotNull(LoginForm.view.findViewById(R.id.qrcode_btn));
        // Once an account is saved, a second launch shows the list instead of the form.
        Portals.saveAccount(activity, portal("app"));
        launch();
        // Firebase is set up once, even across two launches.
        assertEquals(1, FirebaseApp.getApps(activity).size());
        View row = portalRow(0);
        // The row shows host:port as the server and the path, app, as the login.
        assertEquals("127.0.0.1:" + server.getPort(), ((TextView) row.findViewById(R.id.server)).getText().toString());
        assertEquals("app", ((TextView) row.findViewById(R.id.login)).getText().toString());
    }

    @Test
    public void savedPortalStartsItsAppAndSettingsAreFetchedWhenTheirHashChanges() throws Exception {
        FileUtils.copyDirectory(data.resolve("app").toFile(), data.resolve("shop").toFile());
        // shop gets empty settings, so they differ from app's.
        Files.write(data.resolve("shop/mobile/settings.json"), "{}".getBytes());
        launch();
        save(portal("app"));
        waitFor(() -> pageUrl() != null);
        // Opening a portal loads its /mobile/index.html page.
        assertEquals(portal("app") + "/mobile/index.html", pageUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.joystick).getVisibility());
        assertEquals(portal("app"), Portals.read(activity));

        LoginForm.addNewUser();
        save(portal("shop"));
        waitFor(() -> pageUrl().contains("shop"));
        assertEquals(portal("app") + " " + portal("shop"), Portals.read(activity));
        // There is one settings fetch per opened portal, and a reload with unchanged settings
        // fetches none.
        assertEquals(2, settingsFetches());
        reload();
        assertEquals(2, settingsFetches());
        Files.write(data.resolve("shop/mobile/settings.json"), "{\"offline\": {\"launchMode\": \"OFFLINE\"}}".getBytes());
        reload();
        // After shop's settings change, the next reload fetches them once more and applies
        // launchMode OFFLINE.
        assertEquals(3, settingsFetches());
        assertEquals("OFFLINE", activity.getAppConfig().offline.launchMode.name());
    }

    private long settingsFetches() {
        // Counts the logged requests that end with settings.json.
        return server.requests.stream().filter(request -> request.endsWith("settings.json")).count();
    }

    @Test
    public void badInputAndServersWithoutAnAppSaveNothing() throws Exception {
        launch();
        save("");
        // An empty address only shows the fill-all-fields error.
        waitFor(() -> activity.getString(R.string.errorAllFieldsMustBeFilled).equals(dialogMessage()));
        save(portal("none"));
        waitFor(() -> activity.getString(R.string.errorInvalidDataFromServer).equals(dialogMessage()));
        save(portal("nomobile"));
        waitFor(() -> activity.siteMap.get() != null);
        // nomobile yields a site map with status NO_MOBILE, and none of the three attempts is
        // saved.
        assertEquals(SiteMap.Status.NO_MOBILE, activity.siteMap.get().getStatus());
        assertEquals("", Portals.read(activity));
    }

    @Test
    public void untrustedCertificateIsAskedAbout() throws Exception {
        // A second server, given a PKCS#12 keystore, serves the same data over HTTPS.
        PortalServer https = new PortalServer(0, data, Paths.get("stubs/portal/portal.p12"));
        String url = "https://127.0.0.1:" + https.getPort() + "/app";
        launch();
        save(url);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The dialog shows the certificate's subject, CN=127.0.0.1.
        assertTrue(dialogMessage().contains("CN=127.0.0.1"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Refusing the certificate finishes the activity.
        waitFor(activity::isFinishing);

        // The old dialog is cleared, so the next wait sees only a new one.
        ShadowAlertDialog.reset();
        launch();
        save(url);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Accepting continues the login and saves the https portal.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> pageUrl() != null);
        assertEquals(url, Portals.read(activity));
        // Images go through a client that checks the host name even for an accepted certificate.
        assertFalse(imageLoads(url.replace("127.0.0.1", "localhost") + "/mobile/style.css"));
        // Stopped here, because AppTestCase stops only its own server.
        https.stop();
    }

    private boolean imageLoads(String url) throws InterruptedException {
        DataSource<?> image = Fresco.getImagePipeline().fetchEncodedImage(ImageRequest.fromUri(url), null);
        // A failed handshake still finishes the data source, only without a result, so hasResult
        // tells the load apart from the failure.
        waitFor(image::isFinished);
        return image.hasResult();
    }
}
