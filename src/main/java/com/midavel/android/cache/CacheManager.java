/*
 * Fetches a URL's body synchronously through NetUtils, behind a single static HttpStorage.
 */
package com.midavel.android.cache;

import com.midavel.android.net.NetUtils;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

public class CacheManager {

    private static final HttpStorage httpStorage = new HttpStorage();

    public static HttpStorage getHttpStorage() {
        return httpStorage;
    }

    public static class HttpStorage {

        /** The body at url, or null when it cannot be had. */
        public <T> T get(String url, Class<T> type) {
            try (Response response = NetUtils.execute(new Request.Builder().url(url).build())) {
                // The body is read as a String and then cast, so only String works as the type;
                // any other type throws ClassCastException.
                return response.isSuccessful() ? type.cast(response.body().string()) : null;
            } catch (IOException e) {
                return null;
            }
        }
    }
}
