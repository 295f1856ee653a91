/*
 * Tests how ActMain's main WebView moves files between the page and the phone, through the
 * WebChromeClient's file chooser, the DownloadListener and the context menu's image save. Each
 * test reaches the app's handler through the WebView's shadow. It then feeds the handler inputs
 * such as granted permissions, a registered camera app, a hit-test result or an activity result.
 * Finally it checks the started intent, the DownloadManager queue or the saved file.
 */
package com.galritro.doznut;

import static host.AppHost.runUntil;
import static host.AppHost.startApp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.webkit.WebView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.belvatix.doznut.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Files between the page and the phone: file input, downloads, saving an image. */
@RunWith(RobolectricTestRunner.class)
public class PageFilesTest {

    private static void grant(Activity act, String... permissions) {
        // Grants on the application's shadow, so later permission checks in the app see the grant.
        shadowOf(act.getApplication()).grantPermissions(permissions);
    }

    /** Job 10: the file input offers camera and gallery and returns the chosen file to the page. */
    @Test
    public void job10_fileInput() throws Exception {
        PhotoStore.install();
        ActMain act = startApp();
        WebView wb = act.findViewById(R.id.mainWb);
        // A one-slot holder, because a lambda can't assign a local variable; each callback writes
        // the chosen URIs into slot 0.
        final Uri[][] chosen = new Uri[1][];
        // Without storage and camera permissions, the chooser is refused and returns false.
        assertFalse(shadowOf(wb).getWebChromeClient().onShowFileChooser(wb, uris -> chosen[0] = uris, null));

        grant(act, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        // No camera app yet, so no camera file: the gallery's pick still reaches the page.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        assertTrue(shadowOf(wb).getWebChromeClient().onShowFileChooser(wb, uris -> chosen[0] = uris, null));
        // With no app handling image capture, the started intent is the gallery pick itself and
        // not a chooser.
        Intent galleryOnly = shadowOf(act).getNextStartedActivityForResult().intent;
        shadowOf(act).receiveResult(galleryOnly, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, chosen[0]);

        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // A registered ACTION_IMAGE_CAPTURE activity and an existing Pictures folder let the
        // camera option be offered.
        shadowOf(act.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();

        assertTrue(shadowOf(wb).getWebChromeClient().onShowFileChooser(wb, uris -> chosen[0] = uris, null));
        Intent chooser = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // The camera intent comes as the chooser's initial intents, alongside the gallery pick.
        Intent[] others = (Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, others[0].getAction());

        // The gallery answer goes to the chooser's request, and the page receives the picked URI.
        shadowOf(act).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, chosen[0]);
    }

    /** Job 11: a page download goes to DownloadManager with a toast. */
    @Test
    public void job11_download() throws Exception {
        ActMain act = startApp();
        WebView wb = act.findViewById(R.id.mainWb);
        // The arguments are URL, user agent, content disposition, MIME type and length.
        shadowOf(wb).getDownloadListener().onDownloadStart("http://demo.site-test.example/files/guide.pdf",
                "UA", "attachment; filename=guide.pdf", "application/pdf", 1234);
        DownloadManager dm = (DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        Cursor queued = dm.query(new DownloadManager.Query());
        assertTrue(queued.moveToFirst());
        assertEquals("http://demo.site-test.example/files/guide.pdf",
                queued.getString(queued.getColumnIndex(DownloadManager.COLUMN_URI)));
        assertEquals(act.getString(R.string.KR_toast_download), ShadowToast.getTextOfLatestToast());
    }

    /** Job 12: long-press on an image offers saving it, and it is stored in the app's folder. */
    @Test
    public void job12_saveImage() throws Exception {
        ActMain act = startApp();
        grant(act, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        WebView wb = act.findViewById(R.id.mainWb);
        // Makes the WebView report a long press on an image at this URL, which the context menu
        // reads.
        shadowOf(wb).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE,
                "http://api.service-test.example/img/push_2.png"));

        ContextMenuBuilder menu = new ContextMenuBuilder(act);
        // The menu is built directly instead of through a real long press, and its first item is
        // the save entry.
        act.onCreateContextMenu(menu, wb, null);
        MenuItem save = menu.getItem(0);
        assertEquals("이미지저장", save.getTitle().toString());
        act.onContextItemSelected(save);

        File folder = new File(Environment.getExternalStorageDirectory(), act.getString(R.string.app_name));
        byte[] served = Files.readAllBytes(Paths.get("stubs/server/img/push_2.png"));
        // Expects exactly one .png whose length equals the served file, so a partial or duplicate
        // save fails.
        runUntil("saved image", () -> {
            File[] files = folder.listFiles();
            return files != null && files.length == 1 && files[0].getName().endsWith(".png")
                    && files[0].length() == served.length;
        });
    }
}
