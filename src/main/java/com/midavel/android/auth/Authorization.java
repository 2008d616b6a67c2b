/*
 * Handles login with a portal: checking an untrusted certificate, posting credentials on a pool
 * thread, and storing the outcome. Network work runs off the UI thread, and results come back on
 * it through runOnUiThread or a main-looper Handler, so callbacks may touch views. saveData writes
 * the account, the mobile app root derived from its server URL, and the auth flag into the
 * preferences of the shared activity instance.
 */
package com.midavel.android.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.midavel.android.AppActivity;
import com.midavel.android.Utils;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.net.NetUtils;
import com.midavel.android.plugin.RequestState;
import com.midavel.market.developers.R;

import java.io.IOException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.function.Consumer;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.Request;

public class Authorization {

    public enum Cookie {
        /** The session cookies that the server answers with are not kept. */
        IGNORE
    }

    public static class Response {
        public final RequestState responseStatus;

        public Response(RequestState responseStatus) {
            this.responseStatus = responseStatus;
        }
    }

    /**
     * Builds a Success answer without any network request.
     */
    public static Response newFakeSuccessAuthorizationResponse() {
        return new Response(RequestState.Success);
    }

    /**
     * Shows an untrusted server's certificate and asks whether to trust it. Accepted: the certificates go
     * to trust and the callback gets true; refused or unreachable: false. Runs off the UI thread.
     */
    public static void checkCertificates(Activity activity, URL url, Consumer<Boolean> callback, Consumer<X509Certificate[]> trust) {
        X509Certificate[] chain;
        // Reads the handshake's peer certificates. With no TLS handshake, as for a plain http URL,
        // handshake() is null, and the resulting NullPointerException is reported like a network
        // failure, as false.
        try (okhttp3.Response response = NetUtils.getUnsafeOkHttpClient(null, null)
                .newCall(new Request.Builder().url(url).build()).execute()) {
            chain = response.handshake().peerCertificates().toArray(new X509Certificate[0]);
        } catch (IOException | NullPointerException e) {
            activity.runOnUiThread(() -> callback.accept(false));
            return;
        }
        // Only the first certificate, the server's own, is shown: its subject and issuer names on
        // two lines.
        String certificate = chain[0].getSubjectX500Principal().getName() + "\n" + chain[0].getIssuerX500Principal().getName();
        // The dialog cannot be cancelled, so the callback runs once, from one of the two buttons.
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.certificate_question, certificate))
                .setPositiveButton(R.string.accept, (dialog, which) -> {
                    trust.accept(chain);
                    callback.accept(true);
                })
                .setNegativeButton(R.string.refuse, (dialog, which) -> callback.accept(false))
                .setCancelable(false)
                .show());
    }

    /** Posts the login and password to url; the callback gets the answer on the UI thread. */
    public static void asyncRequest(URL url, String login, String password, Cookie cookie, Headers headers, Consumer<Response> callback) {
        // The credentials are sent as form fields named login and password.
        Request.Builder request = new Request.Builder().url(url)
                .post(new FormBody.Builder().add("login", login).add("password", password).build());
        if (headers != null) {
            // The given headers replace all of the builder's headers.
            request.headers(headers);
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            RequestState state;
            try (okhttp3.Response response = NetUtils.execute(request.build())) {
                // Any non-2xx answer counts as Failure, and so does an I/O error.
                state = response.isSuccessful() ? RequestState.Success : RequestState.Failure;
            } catch (IOException e) {
                state = RequestState.Failure;
            }
            Response answer = new Response(state);
            new Handler(Looper.getMainLooper()).post(() -> callback.accept(answer));
        });
    }

    public static void saveData(UserAccount account, String checkoutUrlPath, Response response) {
        AccountStorage.save(AppActivity.instance, account);
        // A server URL ending in /site/ with the path mobile/ gives .../site/mobile/, because
        // appendUrlPath keeps exactly one slash between the two parts.
        AppActivity.instance.mPref.setServer(Utils.appendUrlPath(account.serverUrl, checkoutUrlPath));
        // The flag follows the answer, so saving after a failed request stores the account but
        // leaves the flag false.
        AppActivity.instance.mPref.setAuthStatus(response.responseStatus == RequestState.Success);
    }
}
