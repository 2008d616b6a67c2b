/*
 * Saves each portal's app map and settings JSON and downloads its offline files under the app's
 * files directory, mapping a URL to a path made of host_port plus the URL path. downloadFiles runs
 * on a background pool and writes each file beside its copy with a .new suffix, recording it in
 * newFiles. A later handleNewFiles call renames those files into place, so the current copies stay
 * usable until then. Listener events are posted to the main thread and dropped when no listener is
 * set at that moment. getOfflineUrl swaps a page URL for its saved file when one exists.
 */
package com.midavel.android.offline;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.net.NetUtils;
import com.midavel.tools.fabric.FabricUtils;
import com.midavel.tools.functional.Fn;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;

/** Keeps each portal's app map, settings and offline files in the app's files, at offline/host_port/path. */
public class OfflineManager {

    public enum LaunchMode {
        ONLINE, OFFLINE, MIXED
    }

    /**
     * onError receives the name of the first file that failed; onEndDownloadingList arrives only
     * when no file failed.
     */
    public interface ErrorDownloadingListener {
        void onError(String name);

        void onEndDownloadingList();
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The .new files waiting for handleNewFiles; filled on the download thread.
     */
    private final List<File> newFiles = new ArrayList<>();
    private ErrorDownloadingListener downloadingListener;
    /**
     * This class only keeps the mode, which starts as ONLINE; callers read it back.
     */
    private LaunchMode launchMode = LaunchMode.ONLINE;

    public OfflineManager(Context context) {
        this.context = context;
    }

    public void setDownloadingListener(ErrorDownloadingListener listener) {
        downloadingListener = listener;
    }

    public void removeDownloadingListener() {
        downloadingListener = null;
    }

    public void setLaunchMode(LaunchMode launchMode) {
        this.launchMode = launchMode;
    }

    public LaunchMode getLaunchMode() {
        return launchMode;
    }

    public void createFolders(URL server) {
        // mkdirs also creates any missing parents, and its result is ignored, so an existing
        // folder is not an error.
        folder(context, server).mkdirs();
    }

    public void saveAppmap(Context context, URL server, String appmap) {
        write(new File(folder(context, server), "appmap.json"), appmap);
    }

    public String getAppmap(Context context, URL server) {
        // read returns null when the file is missing or unreadable, so a portal that was never
        // saved gives null.
        return read(new File(folder(context, server), "appmap.json"));
    }

    public void saveSettings(Context context, URL server, String settings) {
        write(new File(folder(context, server), "settings.json"), settings);
    }

    public String getSettings(Context context, URL server) {
        return read(new File(folder(context, server), "settings.json"));
    }

    /**
     * Downloads the offline files, named relative to the mobile app's root, beside their copies; the listener
     * hears of the first that cannot be had, or of the end. Without a network the saved copies stay.
     */
    public void downloadFiles(List<String> names) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            // Without a network nothing is fetched, and the listener hears the end straight away.
            if (NetUtils.isNetworkAvailable(context)) {
                for (String name : names) {
                    try (Response response = NetUtils.execute(new Request.Builder().url(UrlRecognizer.getFinalURL(name)).build())) {
                        if (!response.isSuccessful()) {
                            throw new IOException(response.code() + " " + response.request().url());
                        }
                        File file = new File(folder(context, response.request().url().url()).getPath() + ".new");
                        // Commons IO creates any missing parent folders and closes the body
                        // stream.
                        FileUtils.copyInputStreamToFile(response.body().byteStream(), file);
                        newFiles.add(file);
                    } catch (IOException e) {
                        FabricUtils.logException(e);
                        notifyListener(listener -> listener.onError(name));
                        return;
                    }
                }
            }
            notifyListener(ErrorDownloadingListener::onEndDownloadingList);
        });
    }

    /** Puts the downloaded files in place of their copies. */
    public void handleNewFiles() {
        for (File file : newFiles) {
            // Only a trailing .new is stripped, so index.html.new becomes index.html; the dot is
            // escaped to match a literal dot.
            File copy = new File(file.getPath().replaceAll("\\.new$", ""));
            // The old copy is removed before the rename puts the new file at its path; neither
            // result is checked.
            copy.delete();
            file.renameTo(copy);
        }
        // Cleared after the loop, so each downloaded file is applied at most once.
        newFiles.clear();
    }

    /** The saved copy of url, or url itself when there is none. */
    public String getOfflineUrl(String url) {
        try {
            File file = folder(context, new URL(url));
            return file.isFile() ? Uri.fromFile(file).toString() : url;
        } catch (MalformedURLException e) {
            // An unparseable url also comes back as it was.
            return url;
        }
    }

    private void notifyListener(Fn.Procedure<ErrorDownloadingListener> event) {
        // The listener is read when the posted task runs, so removing it before then drops the
        // event.
        handler.post(() -> {
            if (downloadingListener != null) {
                event.call(downloadingListener);
            }
        });
    }

    private static File folder(Context context, URL url) {
        return new File(context.getFilesDir(), "offline/" + url.getAuthority().replace(':', '_') + url.getPath());
    }

    private static void write(File file, String text) {
        try {
            FileUtils.writeStringToFile(file, text, "UTF-8");
        } catch (IOException e) {
            // Write errors are only logged, and callers learn nothing of them.
            FabricUtils.logException(e);
        }
    }

    private static String read(File file) {
        try {
            return FileUtils.readFileToString(file, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }
}
