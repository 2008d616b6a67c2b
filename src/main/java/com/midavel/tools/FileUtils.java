/*
 * Static Android helpers for files: they classify a name by guessed MIME type or extension, open
 * or share a file through an implicit intent, copy and create files, find a usable directory, and
 * choose a bitmap compression format. The intent helpers turn a File into a content Uri from a
 * FileProvider whose authority is the app's package name plus ".provider". openFile(String) goes
 * through getFileFromPath, so it accepts a plain path or an absolute URI string. The only shared
 * state is the public extension list.
 */
package com.midavel.tools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.midavel.tools.fabric.FabricUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileUtils {

    /**
     * The list is public and mutable. Entries are lower case because isDocumentExtension
     * lowercases before its contains check, so "Report.PDF" yields "pdf" and matches.
     */
    public static List<String> knownDocumentExtensions = new ArrayList<String>() {{
        add("rar");
        add("zip");
        add("doc");
        add("rtf");
        add("pdf");
        add("xls");
        add("csv");
        add("docx");
        add("xlsx");
        add("pps");
        add("ppsx");
        add("ppt");
        add("pptx");
        add("epub");
    }};

    public static boolean isVideo(@NotNull String strFile) {
        // The guess looks only at the name's extension. An unknown extension gives null, which
        // counts as false.
        String type = URLConnection.guessContentTypeFromName(strFile);
        return (type != null) && type.startsWith("video");
    }

    public static boolean isImage(@NotNull String strFile) {
        String type = URLConnection.guessContentTypeFromName(strFile);
        return (type != null) && type.startsWith("image");
    }

    public static boolean openFile(@NotNull Context context, @NotNull String path) {
        return openFile(context, getFileFromPath(path));
    }

    public static boolean openFile(@NotNull Context context, @NotNull File file) {
        String extension = FilenameUtils.getExtension(file.getPath()).toLowerCase();
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String type = mime.getMimeTypeFromExtension(extension);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets a non-activity context start the viewer, and the read grant lets the
        // viewer open the content Uri.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            // FileProvider.getUriForFile throws IllegalArgumentException for a file outside its
            // configured roots. That case is logged and reported as false.
            intent.setDataAndType(createFromFile(context, file), (type != null) ? type : "*/*");
        } catch (IllegalArgumentException e) {
            FabricUtils.logException(e);
            return false;
        }

        // The check comes first because startActivity throws when no installed app handles the
        // intent.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
            return true;
        } else {
            return false;
        }
    }

    /**
     * A name with no extension gives "", which is not in the list.
     */
    public static boolean isDocumentExtension(String path) {
        String extension = FilenameUtils.getExtension(path).toLowerCase();
        return knownDocumentExtensions.contains(extension);
    }

    public static Uri createFromFile(@NotNull Context context, @NotNull File file) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context,
                    context.getApplicationContext().getPackageName() + ".provider",
                    file);
        } else {
            return Uri.fromFile(file);
        }
    }

    public static void shareFile(@NotNull Context context, @NotNull File file) {
        String extension = FilenameUtils.getExtension(file.getName()).toLowerCase();
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String type = mime.getMimeTypeFromExtension(extension);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Unlike openFile, this always uses the FileProvider, whatever the API level, and lets its
        // IllegalArgumentException reach the caller.
        Uri uri = FileProvider.getUriForFile(context,
                context.getApplicationContext().getPackageName() + ".provider",
                file);
        // The type is null when the extension is unknown.
        intent.setDataAndType(uri, type);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // On KitKat and older, read access is also granted explicitly to each package that can
        // handle the intent, so every chooser target can open the Uri.
        if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            List<ResolveInfo> resInfoList = context.getPackageManager()
                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        context.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Copies in 1 KB chunks and overwrites dst. The result is true only when every chunk was
     * written and flushed; an IOException prints its trace and returns false, and dst may then
     * hold a partial copy.
     */
    public static boolean copyFile(@NotNull File src, @NotNull File dst) {
        boolean res = false;
        BufferedInputStream in = null;
        BufferedOutputStream out = null;

        try {
            in = new BufferedInputStream(new FileInputStream(src.getPath()));
            out = new BufferedOutputStream(new FileOutputStream(dst));

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
            res = true;

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // These closes run on success and failure alike.
            Utils.closeQuietly(in);
            Utils.closeQuietly(out);
        }
        return res;
    }

    public static boolean createFile(@NotNull File file) {
        try {
            File parent = file.getParentFile();
            // A missing parent that cannot be created makes the call return false before any file
            // is touched.
            if (!parent.isDirectory() && !parent.mkdirs()) {
                return false;
            }

            // A file that already exists counts as success.
            return file.exists() || file.createNewFile();

        } catch (IOException exc) {
            FabricUtils.logException(exc);
            return false;
        }
    }

    /**
     * Tries three places in order: the public external directory of that name, the app's external
     * files directory, then a subdirectory of internal files. Each is used if it already is a
     * directory or can be created. The result is null only when all three fail.
     */
    @Nullable
    public static File getDirectory(@NotNull Context context, @NotNull String name) {
        File storage = Environment.getExternalStoragePublicDirectory(name);
        if (!storage.isDirectory()) {
            if (!storage.mkdirs()) {

                storage = context.getExternalFilesDir(name);

                // getExternalFilesDir returns null when external storage is unavailable.
                if (storage == null || !storage.isDirectory()) {

                    if (storage == null || !storage.mkdirs()) {

                        storage = new File(context.getFilesDir(), name);

                        if (!storage.isDirectory()) {

                            if (!storage.mkdirs()) {
                                Log.e("Utils", "Failed to get or create dir of type " + name);
                                return null;
                            }
                        }
                    }
                }
            }
        }

        return storage;
    }

    @NotNull
    public static File getFileFromPath(@NotNull String path) {
        URI pathUri;
        try {
            // URI.create throws IllegalArgumentException for text that is not a valid URI.
            pathUri = URI.create(path);
        } catch (IllegalArgumentException e) {
            // A plain path may hold characters that a URI may not, such as a space.
            return new File(path);
        }
        return pathUri.isAbsolute() ? new File(pathUri) : new File(path);
    }

    public static Bitmap.CompressFormat getCompressFormat(@NotNull File file) {
        // "png" in any case gives PNG. Every other extension, including none, gives JPEG.
        String extension = FilenameUtils.getExtension(file.getPath());
        return extension.equalsIgnoreCase("png")
                ? Bitmap.CompressFormat.PNG
                : Bitmap.CompressFormat.JPEG;
    }
}
