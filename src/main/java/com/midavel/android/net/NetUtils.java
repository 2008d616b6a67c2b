/*
 * Builds the app's OkHttp clients and runs its requests, using a trust manager that wraps the
 * platform's default one. initWithoutAccountStorage must run first, because it fills the shared
 * static client. Before that call, getOkHttpClient returns null, and execute and getAppMapJson
 * throw NullPointerException. Certificates passed to addCertificatesTemporarily go into a static
 * list. The checking trust managers read that list on each handshake, so an acceptance also holds
 * for clients that were built earlier. getAppMapJson fetches and parses the portal's app map
 * through the shared client.
 */
package com.midavel.android.net;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.midavel.android.OldMenuActivity;
import com.midavel.android.Utils;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.CookieJar;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class NetUtils {

    /** Server certificates that the user accepted; they are trusted until the process ends. */
    private static final List<X509Certificate> acceptedCertificates = new CopyOnWriteArrayList<>();
    /**
     * Set only by initWithoutAccountStorage and shared by every caller; a second init replaces it.
     */
    private static OkHttpClient client;

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // A null network (nothing active) gives false, and so does a network that exists but is
        // not connected.
        return network != null && network.isConnected();
    }

    /** Sets up the client for an app that keeps no account storage: no account's cookies go with requests. */
    public static void initWithoutAccountStorage(Context context) {
        // No cookie jar is set, so OkHttp's default jar applies and no cookies are kept between
        // requests.
        client = builder(trustManager(false)).build();
    }

    /** The client that checks certificates and host names, trusting the ones that the user accepted. */
    public static OkHttpClient getOkHttpClient() {
        return client;
    }

    public static Response execute(Request request) throws IOException {
        // Blocks the calling thread, so it must not run on the main thread; the caller must close
        // the returned response.
        return client.newCall(request).execute();
    }

    /** The app map at appmap.json in the portal's folder; an untrusted certificate throws SSLHandshakeException. */
    public static JSONObject getAppMapJson(Activity activity, URL url) throws IOException {
        URL appMap = Utils.appendUrlPath(new URL(url, "/" + ((OldMenuActivity) activity).getMobileAppFolder()), "appmap.json");
        // try-with-resources closes the response and its body on every path, the throwing ones
        // included.
        try (Response response = execute(new Request.Builder().url(appMap).build())) {
            if (!response.isSuccessful()) {
                // A non-2xx status becomes an IOException whose message starts with the code, for
                // example 404, and names the URL.
                throw new IOException(response.code() + " " + appMap);
            }
            return new JSONObject(response.body().string());
        } catch (JSONException e) {
            // Malformed JSON is rethrown as an IOException, so callers handle a bad map the same
            // way as a failed download.
            throw new IOException(e);
        }
    }

    public static void addCertificatesTemporarily(X509Certificate[] chain) {
        // Appends the whole chain, duplicates included; the list is copy-on-write, so handshakes
        // on other threads can read it while this adds.
        Collections.addAll(acceptedCertificates, chain);
    }

    /** A client that trusts every server, to fetch an untrusted server's certificate and show it. */
    public static OkHttpClient getUnsafeOkHttpClient(CookieJar cookieJar, Interceptor interceptor) {
        OkHttpClient.Builder builder = builder(trustManager(true)).hostnameVerifier((hostname, session) -> true);
        // The cookie jar and the interceptor are each optional; a null one leaves the builder's
        // default in place.
        if (cookieJar != null) {
            builder.cookieJar(cookieJar);
        }
        if (interceptor != null) {
            builder.addInterceptor(interceptor);
        }
        return builder.build();
    }

    private static OkHttpClient.Builder builder(X509TrustManager trustManager) {
        try {
            // The context gets only the given trust manager, no key managers (so no client
            // certificate) and the default random source.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            return new OkHttpClient.Builder().sslSocketFactory(sslContext.getSocketFactory(), trustManager);
        } catch (GeneralSecurityException e) {
            // A missing TLS algorithm becomes an unchecked error, so callers need not handle a
            // checked exception.
            throw new IllegalStateException(e);
        }
    }

    private static X509TrustManager trustManager(boolean trustAll) {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trust anchors; the
            // first manager it returns is cast to the X509 kind.
            factory.init((KeyStore) null);
            X509TrustManager system = (X509TrustManager) factory.getTrustManagers()[0];
            return new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    // Client checks and the accepted issuer list are always those of the system
                    // manager.
                    system.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    // With trustAll false, only the leaf certificate chain[0] is looked up among
                    // the accepted ones. A match skips the system check entirely. Any other chain
                    // goes to the system manager, whose CertificateException fails the handshake.
                    if (!trustAll && !acceptedCertificates.contains(chain[0])) {
                        system.checkServerTrusted(chain, authType);
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return system.getAcceptedIssuers();
                }
            };
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
