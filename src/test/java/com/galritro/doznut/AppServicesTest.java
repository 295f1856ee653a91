/*
 * Exercises the app's service code under Robolectric against the server that AppHost runs,
 * covering crash reports, fallback texts, version and launch-image calls, a one-image upload, the
 * loading dialog and debug logging. Each test either starts the app with startApp or uses the bare
 * application context, then calls the class under test directly. Results that arrive from
 * background work are awaited with runUntil, which polls a condition. Timed UI steps are driven by
 * idling the main Looper. What the app sent is read back from the server's JSON state.
 */
package com.galritro.doznut;

import static host.AppHost.runUntil;
import static host.AppHost.server;
import static host.AppHost.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.volley.toolbox.NetworkImageView;
import com.belvatix.doznut.R;

import org.acra.ACRA;
import org.acra.ReportField;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/** Crash reports, texts, and the calls the app offers without making them itself. */
@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {

    /**
     * Parses the server's current JSON state and returns the array stored under the given key,
     * such as "errors" or "uploads". Each call takes a fresh snapshot, so a count taken before an
     * action can be compared with one taken after.
     */
    private static JSONArray serverList(String name) throws Exception {
        return new JSONObject(server().state()).getJSONArray(name);
    }

    /** Job 17: an error caught by ACRA reaches set_error.cm through AcraSender. */
    @Test
    public void job17_crashReport() throws Exception {
        // Called only for its effect, and the value is dropped; the report is looked for later in
        // this same server's state.
        server();
        assertEquals(R.string.KR_acra_text, ACRA.getConfig().resDialogText());
        // Robolectric gives android.os.Build an instance field, which ACRA 4.5's collector of Build's
        // constants can't read; so here the report holds the fields AcraSender reads.
        ACRA.getConfig().setCustomReportContent(new ReportField[]{ReportField.PACKAGE_NAME,
                ReportField.APP_VERSION_CODE, ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL, ReportField.PRODUCT,
                ReportField.USER_CRASH_DATE, ReportField.USER_COMMENT, ReportField.STACK_TRACE});
        // A silent exception sends a report without ending the test thread, so the test can go on
        // to poll the server.
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException("crash for the report"));
        // Both the entry type app_finish and the exception's message must appear, which shows the
        // report's fields reached the server.
        runUntil("report at set_error.cm", () -> {
            String errors = serverList("errors").toString();
            return errors.contains("\"type\":\"app_finish\"") && errors.contains("crash for the report");
        });
    }

    /** Job 20: on an English phone the screens show the Korean texts, Korean being the fallback. */
    @Test
    public void job20_textsFallBackToKorean() {
        Context app = RuntimeEnvironment.getApplication();
        // The emulated phone's first locale is English, so any Korean text below can only come
        // from the fallback.
        assertEquals("en", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
        ClsLang lang = new ClsLang(app);
        assertEquals("EN", new ClsSetting(app).getLanguage());
        assertEquals("확인", lang.getLang("dialog_confirm"));
        // An unknown key yields an empty string, not null or an exception.
        assertEquals("", lang.getLang("no_such_key"));

        DnDialog dialog = new DnDialog(app);
        // The dialog's cancel label goes through the same fallback.
        assertEquals("취소", dialog.btnCancle.getText().toString());
    }

    /** Job 21: getNewVersion stores the new version code. */
    @Test
    public void job21_newVersion() throws Exception {
        ActMain act = startApp();
        new ClsDnApi(act).getNewVersion();
        // getNewVersion finishes asynchronously, so the test polls until ClsSetting holds the code
        // from the server's reply.
        runUntil("version stored", () -> "3".equals(new ClsSetting(act).getNewVersionCode()));
    }

    /** Job 21: getLaunchImg shows the launch image for two seconds and caches it; the cache serves later. */
    @Test
    public void job21_launchImage() throws Exception {
        ActMain act = startApp();
        NetworkImageView img = new NetworkImageView(act);
        // The view starts hidden, so its turning VISIBLE shows that getLaunchImg displayed it.
        img.setVisibility(View.GONE);
        new ClsDnApi(act).getLaunchImg(img, "N");
        // The path joins the cache folder, the site_code string and "_launchImg.png" by plain
        // concatenation, and it must name the file that getLaunchImg writes.
        File cached = new File(new ClsDn(act).getCacheFolder() + act.getString(R.string.site_code) + "_launchImg.png");
        runUntil("launch image shown and cached", () -> img.getVisibility() == View.VISIBLE && cached.length() > 0);
        // 2100 ms is just past the two seconds the image stays up, so the delayed hide has run by
        // the assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(View.GONE, img.getVisibility());

        // A fresh view, with the cache file now present, checks the cached path, where the image
        // ends up as the view's background.
        NetworkImageView again = new NetworkImageView(act);
        new ClsDnApi(act).getLaunchImg(again, "N");
        runUntil("cached image shown", () -> again.getBackground() != null && again.getVisibility() == View.VISIBLE);
    }

    /** Job 21: postImgeUpload uploads one image as the last of its post and hands the reply to the page. */
    @Test
    public void job21_postOneImage() throws Exception {
        ActMain act = startApp();
        File photo = new File(new ClsDn(act).getCacheFolder(), "one.png");
        Files.copy(Paths.get("stubs/server/img/tab_shop.png"), photo.toPath());
        int before = serverList("uploads").length();
        // One path with index 0; the server records it with is_last "Y".
        new ClsDnApi(act).postImgeUpload(photo.getAbsolutePath(), 0);
        WebView wb = act.findViewById(R.id.mainWb);
        // Both the new upload entry and the page callback URL are awaited, because the reply
        // reaches the page only after the upload ends.
        runUntil("uploaded", () -> serverList("uploads").length() == before + 1
                && shadowOf(wb).getLastLoadedUrl().startsWith("javascript:ANDROID_IMAGE_UPLOAD."));
        JSONObject upload = serverList("uploads").getJSONObject(before);
        assertEquals("Y", upload.getString("is_last"));
        assertEquals(photo.length(), upload.getLong("size"));
    }

    /** Job 21: the loading dialog is tinted with the brand colour and Loding_End closes it. */
    @Test
    public void job21_progressDialog() throws Exception {
        ActMain act = startApp();
        CustomProgressDialog dialog = new CustomProgressDialog(act);
        dialog.show();
        ProgressBar bar = dialog.findViewById(R.id.progressBar);
        // The progress drawable is a layer list, and the tint is checked on its progress_bar
        // layer.
        ClipDrawable progress = (ClipDrawable) ((LayerDrawable) bar.getProgressDrawable()).findDrawableByLayerId(R.id.progress_bar);
        assertNotNull(progress.getColorFilter());
        assertNotNull(((ImageView) dialog.findViewById(R.id.loding_in)).getColorFilter());
        // Loding_End starts a closing animation on loding_in instead of dismissing at once.
        dialog.Loding_End();
        // The renderer's frames: the closing animation runs to its end.
        Animation closing = dialog.findViewById(R.id.loding_in).getAnimation();
        // The first call starts the animation at the current time; the second lands 1 ms past its
        // duration, so the animation reaches its end.
        closing.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
        closing.getTransformation(AnimationUtils.currentAnimationTimeMillis() + closing.getDuration() + 1, new Transformation());
        // Runs what the end of the animation posted to the main Looper; only after that must the
        // dialog be gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    /** Job 21: UtilDebug logs the device facts only when is_log is "Y". */
    @Test
    public void job21_debugLog() {
        Context app = RuntimeEnvironment.getApplication();
        // With the app's own resources, nothing is logged under doznutLog.
        new UtilDebug(app).OutputLogDeviceInfo("", "");
        assertTrue(ShadowLog.getLogsForTag("doznutLog").isEmpty());

        // This Resources answers "Y" for is_log only, and every other string id falls through to
        // the real resources.
        Resources logOn = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(),
                app.getResources().getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.is_log ? "Y" : super.getString(id);
            }
        };
        new UtilDebug(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return logOn;
            }
        }).OutputLogDeviceInfo("ActMain", "");
        String log = ShadowLog.getLogsForTag("doznutLog").get(0).msg;
        // The message begins with the first argument in brackets, followed by the method name and
        // the device facts.
        assertTrue(log, log.startsWith("[ActMain]OutputLogDeviceInfo => Debug-infos:\n OS Version: "));
        assertTrue(log, log.contains("OS API Level: 35"));
    }
}
