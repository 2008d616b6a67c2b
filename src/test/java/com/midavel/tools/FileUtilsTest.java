/*
 * Robolectric tests for the file helpers, run against a simulated Android application. The first
 * test follows one PDF from a helper directory through `openFile`, `createFromFile` and
 * `shareFile`, and checks that each step uses the same content URI. It also checks that a viewer
 * must be registered before opening can succeed. The other tests cover creating files under
 * missing folders, byte-exact copying, and classifying files by extension regardless of letter
 * case.
 */
package com.midavel.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void openAndShareGoThroughTheAppsProvider() throws Exception {
        assertTrue(FileUtils.getDirectory(context, "Documents").isDirectory());
        File pdf = new File(context.getFilesDir(), "my report.PDF");
        Files.write(pdf.toPath(), new byte[]{1});
        // No activity is registered for the view intent yet, so opening is expected to report
        // failure.
        assertFalse(FileUtils.openFile(context, pdf));

        Uri uri = FileUtils.createFromFile(context, pdf);
        // The file is handed out as a content URI under the app's provider authority, not as a raw
        // file path.
        assertEquals("content://com.midavel.market.developers.provider", uri.getScheme() + "://" + uri.getAuthority());
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "viewer";
        viewer.activityInfo.name = "Viewer";
        // The intent registered here must equal the one `openFile` builds, including the type
        // "application/pdf" derived from the upper-case ".PDF" extension; otherwise the viewer is
        // not found.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf"), viewer);
        // This call uses the path-string overload and is expected to reach the same URI as the
        // File form.
        assertTrue(FileUtils.openFile(context, pdf.getPath()));
        Intent view = shadowOf(context).getNextStartedActivity();
        assertEquals(uri, view.getData());
        assertEquals("application/pdf", view.getType());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FileUtils.shareFile(activity, pdf);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, whose stream extra must carry the same provider URI.
        assertEquals(uri, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void filesAreCreatedAndCopied() throws Exception {
        // Folders a and b do not exist yet, so `createFile` has to create the parents.
        File source = new File(context.getFilesDir(), "a/b/source.txt");
        assertTrue(FileUtils.createFile(source));
        // Non-ASCII text makes the copy check cover multi-byte content; the charset does not
        // matter because raw bytes are compared.
        Files.write(source.toPath(), "данные".getBytes());
        File copy = new File(context.getFilesDir(), "copy.txt");
        assertTrue(FileUtils.copyFile(source, copy));
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(copy.toPath()));
        assertFalse(FileUtils.copyFile(new File(context.getFilesDir(), "missing"), copy));
    }

    @Test
    public void filesAreClassifiedByExtensionInAnyCase() {
        assertTrue(FileUtils.isVideo("clip.MP4"));
        assertTrue(FileUtils.isImage("photo.Png"));
        assertFalse(FileUtils.isImage("report.pdf"));
        assertTrue(FileUtils.isDocumentExtension("report.DOCX"));
        assertFalse(FileUtils.isDocumentExtension("README"));
        assertEquals(Bitmap.CompressFormat.PNG, FileUtils.getCompressFormat(new File("a.PNG")));
        // Any extension other than PNG, such as gif here, falls back to JPEG.
        assertEquals(Bitmap.CompressFormat.JPEG, FileUtils.getCompressFormat(new File("a.gif")));
    }
}
