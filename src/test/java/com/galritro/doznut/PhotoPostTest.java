/*
 * Follows photos from openPostAlbum's album-or-camera dialog, through ActAlbumList and
 * ActAlbumListSub or the camera, to uploads whose replies are handed to the page as a javascript
 * call. setUp installs PhotoStore and starts the app for every test, and the album tests then add
 * four Camera photos and one in Screenshots. Activities the app starts are built by hand from the
 * intents it started, using Robolectric.buildActivity. Uploads are counted per api name before and
 * after, so earlier entries don't matter. With the album type set to "join", the upload goes to
 * the profile endpoint instead of the post one.
 */
package com.galritro.doznut;

import static host.AppHost.runUntil;
import static host.AppHost.server;
import static host.AppHost.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belvatix.doznut.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Job 9: photos from the album or the camera, uploaded for a post or as the profile image. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPostTest {
    /**
     * Prefix of the URL that hands an upload reply to the page; what follows is the JSON reply and
     * a closing ")".
     */
    private static final String UPLOADED = "javascript:ANDROID_IMAGE_UPLOAD.androidAppPostImageUploadComplete(";
    private PhotoStore photos;
    private ActMain act;

    @Before
    public void setUp() throws Exception {
        photos = PhotoStore.install();
        act = startApp();
    }

    /**
     * Counts the upload entries whose "api" field equals the given name and ignores entries for
     * other endpoints.
     */
    private static int uploads(String api) throws Exception {
        JSONArray all = new JSONObject(server().state()).getJSONArray("uploads");
        int n = 0;
        for (int i = 0; i < all.length(); i++) {
            n += api.equals(all.getJSONObject(i).getString("api")) ? 1 : 0;
        }
        return n;
    }

    private void grant(String... permissions) {
        shadowOf(act.getApplication()).grantPermissions(permissions);
    }

    /**
     * Opens the album-or-camera dialog through the bridge and returns it as the latest dialog
     * shown.
     */
    private Dialog chooser() {
        bridge().openPostAlbum();
        return ShadowDialog.getLatestDialog();
    }

    private DnJavascript bridge() {
        return (DnJavascript) shadowOf((WebView) act.findViewById(R.id.mainWb)).getJavascriptInterface("dozAndroidBridge");
    }

    /** The Camera folder's photo screen, opened from the album list. */
    private ActAlbumListSub cameraFolder() {
        Dialog chooser = chooser();
        chooser.findViewById(R.id.custom_select_album).performClick();
        // The app started ActAlbumList with an intent, and the test builds and sets up that
        // activity from it.
        ActAlbumList albums = Robolectric.buildActivity(ActAlbumList.class, shadowOf(act).getNextStartedActivity())
                .setup().get();
        ListView list = albums.findViewById(R.id.album_list);
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        View row = adapter.getView(0, null, list);
        assertEquals("Camera", ((TextView) row.findViewById(R.id.album_list_subject)).getText().toString());
        assertEquals("4", ((TextView) row.findViewById(R.id.album_list_cnt)).getText().toString());
        // The values passed to add are 3000, 1000, 4000 and 2000 for IMG_0001 to IMG_0004, and the
        // cover expected is IMG_0003, the one with the largest.
        assertTrue(((DnAlbumListData) adapter.getItem(0)).getFilePath().endsWith("IMG_0003.jpg"));
        row.findViewById(R.id.album_list_btn).performClick();
        // The row's button opens ActAlbumListSub, which is built the same way from the album
        // list's started intent.
        return Robolectric.buildActivity(ActAlbumListSub.class, shadowOf(albums).getNextStartedActivity()).setup().get();
    }

    private void addPhotos() throws Exception {
        for (int i = 1; i <= 4; i++) {
            // i*3%5 gives 3, 1, 4 and 2 for i = 1 to 4, so no two Camera photos share a value.
            photos.add("Camera", "IMG_000" + i + ".jpg", 1000L * (i * 3 % 5));
        }
        photos.add("Screenshots", "shot.png", 5000L);
    }

    @Test
    public void job9_albumPhotosUploadedForThePost() throws Exception {
        addPhotos();
        Dialog chooser = chooser();
        assertEquals("앨범에서 선택", ((TextView) chooser.findViewById(R.id.custom_select_album_text)).getText().toString());
        chooser.findViewById(R.id.custom_select_album).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        // Without storage permissions, the album button shows the storage message instead of the
        // album.
        assertEquals(act.getString(R.string.KR_permission_storage),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Denied once: the dialog explains and asks again.
        shadowOf(act.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        shadowOf(act.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        // Once a rationale is due for both permissions, a second click shows a new dialog with the
        // same message.
        chooser.findViewById(R.id.custom_select_album).performClick();
        assertNotSame(ask, ShadowDialog.getLatestDialog());
        assertEquals(act.getString(R.string.KR_permission_storage),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ActAlbumListSub folder = cameraFolder();
        ListView grid = folder.findViewById(R.id.album_list_sub_list_grid);
        // Four photos fill two rows, and each row has a left and a right image view.
        assertEquals(2, grid.getAdapter().getCount());
        View firstRow = grid.getAdapter().getView(0, null, grid);
        firstRow.findViewById(R.id.album_list_sub_left_img).performClick();
        firstRow.findViewById(R.id.album_list_sub_right_img).performClick();
        TextView count = folder.findViewById(R.id.album_list_sub_upload_cnt);
        assertEquals("2", count.getText().toString());

        int before = uploads("post_img_upload.cm");
        folder.findViewById(R.id.album_list_sub_upload_btn).performClick();
        WebView wb = act.findViewById(R.id.mainWb);
        runUntil("two replies handed to the page", () -> uploads("post_img_upload.cm") == before + 2
                && shadowOf(wb).getLastLoadedUrl().startsWith(UPLOADED));
        // Cuts off the prefix and the final ")" so the reply object can be parsed.
        JSONObject reply = new JSONObject(shadowOf(wb).getLastLoadedUrl().substring(UPLOADED.length()).replaceAll("\\)$", ""));
        assertTrue(reply.getString("url").startsWith("http://api.service-test.example/uploads/"));
        runUntil("album screens closed", folder::isFinishing);
    }

    @Test
    public void job9_joinUploadsProfileImage() throws Exception {
        addPhotos();
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ActAlbumListSub folder = cameraFolder();
        // Set after the folder opens but before the upload, which then goes to
        // set_profile_img_upload.cm.
        new ClsSetting(act).setAlbumType("join");
        ListView grid = folder.findViewById(R.id.album_list_sub_list_grid);
        // Row 1's left image, the third photo, is the only one selected.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.album_list_sub_left_img).performClick();

        int before = uploads("set_profile_img_upload.cm");
        folder.findViewById(R.id.album_list_sub_upload_btn).performClick();
        runUntil("profile image uploaded", () -> uploads("set_profile_img_upload.cm") == before + 1);
    }

    @Test
    public void job9_cameraPhotoUploaded() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        chooser().findViewById(R.id.custom_select_camera).performClick();
        Intent camera = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture file must sit in the cache folder under the name from EXTRA_OUTPUT and be
        // written before the result arrives, because that file is what gets uploaded.
        File photo = new File(new ClsDn(act).getCacheFolder(), output.getLastPathSegment());
        Files.copy(Paths.get("stubs/server/img/launch.png"), photo.toPath());

        int before = uploads("post_img_upload.cm");
        // The camera returns RESULT_OK with no data intent, so only the output file carries the
        // photo.
        shadowOf(act).receiveResult(camera, Activity.RESULT_OK, null);
        WebView wb = act.findViewById(R.id.mainWb);
        runUntil("camera photo uploaded", () -> uploads("post_img_upload.cm") == before + 1
                && shadowOf(wb).getLastLoadedUrl().startsWith(UPLOADED));
    }
}
