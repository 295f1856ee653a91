/*
 * Robolectric tests that run ActMain against the host's test server and check each job through the
 * views and the server's state. setUp saves the site's tab bar data once and prepares the phone.
 * tearDown restores maintenance, site login and the tab bar, so one test's site changes don't
 * reach the next. The helpers read the WebView's last loaded URL, wait for the full tab bar, and
 * find this device's record on the server. Asynchronous work such as API answers and icon
 * downloads is awaited with runUntil before asserting.
 */
package com.galritro.doznut;

import static host.AppHost.runUntil;
import static host.AppHost.server;
import static host.AppHost.setOnline;
import static host.AppHost.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.belvatix.doznut.R;
import com.makeramen.roundedimageview.RoundedImageView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import host.AppHost;

/** Jobs of the main screen: start, offline start, maintenance, tab bar, back key, network loss, outside links. */
@RunWith(RobolectricTestRunner.class)
public class ActMainTest {
    /**
     * Used to read string resources for the expected texts.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Static, so the value read before any test changes it outlives the new test instance made for
     * each method.
     */
    private static String tabbarData;

    @Before
    public void setUp() throws Exception {
        // This is read only on the first setUp, while the property still holds the site's own
        // data.
        if (tabbarData == null) {
            tabbarData = server().site.getProperty("tabbar_data");
        }
        AppHost.preparePhone();
    }

    @After
    public void tearDown() throws Exception {
        // These reset the three site properties that tests change: maintenance off, login on, and
        // the saved tab bar.
        server().site.setProperty("inspection", "N");
        server().site.setProperty("is_site_login", "true");
        server().site.setProperty("tabbar_data", tabbarData);
    }

    private static String loaded(ActMain act) {
        // Returns null until the WebView has loaded something, which the waits depend on.
        return shadowOf((WebView) act.findViewById(R.id.mainWb)).getLastLoadedUrl();
    }

    /** All seven icons fetched, so no icon task of this test lands in the next one's tab bar. */
    private static boolean tabBarBuilt(ActMain act) {
        // Tabs and option rows are counted together: the default data gives five tabs and two
        // options.
        return ((ViewGroup) act.findViewById(R.id.scroll_addView)).getChildCount()
                + ((ViewGroup) act.findViewById(R.id.tabbar_option_menu_linear)).getChildCount() == 7;
    }

    private static JSONObject device(String deviceCode) throws Exception {
        // The state is fetched again on each call, so waits that use this see new server writes.
        JSONObject state = new JSONObject(server().state());
        for (int i = 0; i < state.getJSONArray("devices").length(); i++) {
            JSONObject d = state.getJSONArray("devices").getJSONObject(i);
            if (deviceCode.equals(d.getString("device_code"))) {
                return d;
            }
        }
        // A missing device fails as an assertion that names the code it looked for.
        throw new AssertionError("no device " + deviceCode);
    }

    /** Job 1: settings stored, site loaded with the device code, push ID and key hash sent, channel made. */
    @Test
    public void job1_start() throws Exception {
        // setup() runs create through resume, so the loading view is checked before any server
        // answer has arrived.
        ActMain act = Robolectric.buildActivity(ActMain.class).setup().get();
        assertEquals(View.VISIBLE, act.findViewById(R.id.launchLoading).getVisibility());
        runUntil("main page and tab bar", () -> loaded(act) != null && tabBarBuilt(act));

        ClsSetting setting = new ClsSetting(act);
        String deviceCode = setting.getDeviceCode();
        // Each expected value is what the test site serves; these assertions show it was stored in
        // ClsSetting.
        assertEquals("http://demo.site-test.example/?app_device_code=" + deviceCode, loaded(act));
        assertEquals("#2e6fd8", setting.getBrandColor());
        assertEquals("U20181017", setting.getUnitCode());
        assertEquals("KO", setting.getLanguage());
        assertTrue(setting.isUseLogin());
        assertEquals("[\"pay.site-test.example\"]", setting.getLocalMoveDomainList());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, ((WebView) act.findViewById(R.id.mainWb)).getSettings().getMixedContentMode());

        // The push ID and key hash arrive after the page does, so they get a wait of their own.
        runUntil("push ID and key hash", () -> !device(deviceCode).isNull("gcm_id") && setting.getNativeHashKey().length() > 0);
        // The ID saved on the phone must be the one the server stored for this device.
        assertEquals(dalnevan.PreferenceUtil.instance(act).regId(), device(deviceCode).getString("gcm_id"));
        assertTrue(server().state().contains(setting.getNativeHashKey()));
        NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must exist under the id named in the resources.
        assertNotNull(nm.getNotificationChannel(act.getString(R.string.notification_channel_id)));
    }

    /** Job 2: offline, the network dialog shows; retry starts again, end closes the app. */
    @Test
    public void job2_offlineStart() throws Exception {
        // Being offline before start makes the network dialog show during setup, with no wait
        // needed.
        setOnline(false);
        ActMain act = Robolectric.buildActivity(ActMain.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.KR_network_status_check),
                ((TextView) dialog.findViewById(R.id.pushMsgTitle)).getText().toString());

        setOnline(true);
        dialog.findViewById(R.id.networkStatusRestartBtn).performClick();
        runUntil("main page after retry", () -> loaded(act) != null && tabBarBuilt(act));

        // A second activity is used to check the end button, which must finish it.
        setOnline(false);
        ActMain closing = Robolectric.buildActivity(ActMain.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.networkStatusEndBtn).performClick();
        assertTrue(closing.isFinishing());
    }

    /** Job 3: under maintenance the inspection dialog shows its end time and content; confirm closes. */
    @Test
    public void job3_maintenance() throws Exception {
        server().site.setProperty("inspection", "Y");
        ActMain act = Robolectric.buildActivity(ActMain.class).setup().get();
        // The dialog appears only after the server answers, so the test waits for an
        // InspectionDialog instead of checking right after setup.
        runUntil("inspection dialog", () -> ShadowDialog.getLatestDialog() instanceof InspectionDialog);

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The expected texts keep the leading space placed before the site's values.
        assertEquals(" 2026-12-31 06:00", ((TextView) dialog.findViewById(R.id.inspection_end_time)).getText().toString());
        assertEquals(" 서버 정기 점검", ((TextView) dialog.findViewById(R.id.inspection_content)).getText().toString());
        dialog.findViewById(R.id.inspection_done).performClick();
        assertTrue(act.isFinishing());
    }

    /** Job 4: tabs with fetched icons load their urls, the option menu opens and acts, the badge shows the count. */
    @Test
    public void job4_tabBar() throws Exception {
        ActMain act = startApp();
        ViewGroup tabs = act.findViewById(R.id.scroll_addView);
        // The first five children are the tabs, and each must show a fetched icon.
        for (int i = 0; i < 5; i++) {
            assertNotNull(((RoundedImageView) tabs.getChildAt(i).findViewById(R.id.tab_round_icon)).getDrawable());
        }

        // The count of init_app_info.cm: the site's pushes this device has not read.
        JSONObject device = device(new ClsSetting(act).getDeviceCode());
        // Counts the site's push.N.title properties and subtracts the device's read list: for
        // example, 3 pushes with 1 read give a badge of 2.
        long pushes = server().site.stringPropertyNames().stream().filter(k -> k.matches("push\\.\\d+\\.title")).count();
        int unread = (int) pushes - device.getJSONArray("read").length();
        View badge = tabs.getChildAt(2).findViewById(R.id.badge_view);
        // No unread pushes hides the badge rather than showing 0.
        assertEquals(unread == 0 ? View.GONE : View.VISIBLE, badge.getVisibility());
        if (unread > 0) {
            assertEquals(String.valueOf(unread), ((TextView) badge.findViewById(R.id.badge_cnt)).getText().toString());
        }

        // Tab 1 loads a site path, while tab 2 runs the page's alarm action through a javascript:
        // URL instead of loading a page.
        tabs.getChildAt(1).findViewById(R.id.tab_round_icon).performClick();
        assertEquals("http://demo.site-test.example/shop", loaded(act));
        tabs.getChildAt(2).findViewById(R.id.tab_round_icon).performClick();
        assertEquals("javascript:openAppAction('alarm','false')", loaded(act));

        View menu = act.findViewById(R.id.tabbar_option_menu);
        // Tab 4 toggles the option menu: the first tap shows it and the second hides it.
        tabs.getChildAt(4).findViewById(R.id.tab_round_icon).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        tabs.getChildAt(4).findViewById(R.id.tab_round_icon).performClick();
        assertEquals(View.GONE, menu.getVisibility());

        ViewGroup options = act.findViewById(R.id.tabbar_option_menu_linear);
        assertEquals("설정", ((TextView) options.getChildAt(0).findViewById(R.id.option_text)).getText().toString());
        // The first option starts ActSetting, and the second finishes the activity.
        options.getChildAt(0).findViewById(R.id.tabbar_option_menu_item).performClick();
        assertEquals(ActSetting.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        options.getChildAt(1).findViewById(R.id.tabbar_option_menu_item).performClick();
        assertTrue(act.isFinishing());
    }

    /** Job 4: a site without login disables the "my" tab. */
    @Test
    public void job4_myTabDisabledWithoutSiteLogin() throws Exception {
        server().site.setProperty("is_site_login", "false");
        ActMain act = startApp();
        ViewGroup tabs = act.findViewById(R.id.scroll_addView);
        // Tab 0 stays enabled, which shows that only the "my" tab is switched off.
        assertTrue(tabs.getChildAt(0).findViewById(R.id.tab_round_icon).isEnabled());
        assertEquals(false, tabs.getChildAt(3).findViewById(R.id.tab_round_icon).isEnabled());
    }

    /** Job 4: four tabs, two of them with badges: options stay options, a count reaches its own tab. */
    @Test
    public void job4_fourTabsTwoBadges() throws Exception {
        JSONObject data = new JSONObject(tabbarData);
        // Removing item 1 leaves four tabs, with the alarm tab now at index 1. Item 2 of the
        // shortened list then gets a badge as well.
        data.getJSONArray("items").remove(1);
        data.getJSONArray("items").getJSONObject(2).put("is_badge", true);
        server().site.setProperty("tabbar_data", data.toString());
        ActMain act = Robolectric.buildActivity(ActMain.class).setup().get();
        ViewGroup tabs = act.findViewById(R.id.scroll_addView);
        ViewGroup options = act.findViewById(R.id.tabbar_option_menu_linear);
        // Six views: four tabs and the two options.
        runUntil("tab bar", () -> tabs.getChildCount() + options.getChildCount() == 6);
        assertEquals(4, tabs.getChildCount());
        // The option rows are unchanged: the second is still the one that finished the app in
        // job4_tabBar.
        assertEquals("종료", ((TextView) options.getChildAt(1).findViewById(R.id.option_text)).getText().toString());

        // The alarm count must reach the alarm tab at index 1 and not the other tab given a badge.
        new ClsDn(act).updateIconBadge("alarm", act, 42);
        runUntil("alarm badge", () -> "42".contentEquals(((TextView) tabs.getChildAt(1).findViewById(R.id.badge_cnt)).getText()));
    }

    /** Job 13: in the site the page is asked; then menu, history, and the exit question in turn. */
    @Test
    public void job13_backKey() throws Exception {
        ActMain act = startApp();
        WebView wb = act.findViewById(R.id.mainWb);
        // On the main page, back first asks the page through a javascript call whether a site
        // dialog is open.
        act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:SITE_MEMBER.isDialogOpen()", loaded(act));

        // Calling dialogClose on the registered bridge plays the page's answer, and each call
        // takes the next back step.
        DnJavascript bridge = (DnJavascript) shadowOf(wb).getJavascriptInterface("dozAndroidBridge");
        View menu = act.findViewById(R.id.tabbar_option_menu);
        // An open option menu is closed first, before any history step.
        menu.setVisibility(View.VISIBLE);
        bridge.dialogClose();
        runUntil("menu closed", () -> menu.getVisibility() == View.GONE);

        wb.loadUrl("http://demo.site-test.example/board/3");
        // With history available, the next answer goes back once in the WebView.
        shadowOf(wb).setCanGoBack(true);
        bridge.dialogClose();
        runUntil("went back", () -> shadowOf(wb).getGoBackInvocations() == 1);

        wb.loadUrl("http://demo.site-test.example/");
        // On the home URL with the menu closed, the answer brings up ClsBackPressClose's exit
        // question.
        bridge.dialogClose();
        runUntil("exit question", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The expected message is the KR_ string resource, matching the KO language the test site
        // sets.
        assertEquals(app.getString(R.string.KR_back_finish_msg), shadowOf(ask).getMessage().toString());
        // Yes finishes the activity, as the positive button of ClsBackPressClose does.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runUntil("closed", act::isFinishing);
    }

    /** Job 16: losing the network while running shows the network dialog. */
    @Test
    public void job16_networkLost() throws Exception {
        ActMain act = startApp();
        // Lists this app's process as foreground in the shadow ActivityManager before the network
        // drops.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                act.getPackageName(), 1, new String[]{act.getPackageName()});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        // The current dialog is kept so the wait can tell a new one from it.
        Dialog before = ShadowDialog.getLatestDialog();

        setOnline(false);
        // Going offline alone does not notify the app here, so the connectivity broadcast is sent
        // by hand.
        act.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runUntil("network dialog", () -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().findViewById(R.id.pushMsgTitle) != null);
        // The network is turned back on so later tests start connected.
        setOnline(true);
    }

    /** Job 18: a link from outside loads a site url in the WebView and opens others outside. */
    @Test
    public void job18_linkFromOutside() throws Exception {
        ActMain act = startApp();
        // A site URL arriving by onNewIntent is loaded in place in the WebView.
        act.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://demo.site-test.example/board/7")));
        assertEquals("http://demo.site-test.example/board/7", loaded(act));

        // A URL on another host is passed on as an ACTION_VIEW intent carrying the same URL.
        act.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.org/page")));
        Intent outside = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://www.example.org/page", outside.getDataString());
    }
}
