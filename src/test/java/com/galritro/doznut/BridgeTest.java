/*
 * Drives the JavaScript bridge that ActMain registers on its main WebView as "dozAndroidBridge",
 * calling its methods directly as the page would. One test covers login status, tab badges and the
 * soft keyboard. The others start each social login from a page whose back_url is /shop and check
 * which URL the WebView ends on. A successful login ends in the site's oauth URL, whose state
 * joins the back path, the provider, the button name and, for merges, "merge" with "|". A failed
 * one leaves the login page loaded and shows an error toast.
 */
package com.galritro.doznut;

import static host.AppHost.runUntil;
import static host.AppHost.server;
import static host.AppHost.startApp;
import static host.AppHost.tokenServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvatix.doznut.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/** The page's bridge "dozAndroidBridge", and the social logins it starts. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * back_url is the URL-encoded "/shop", which the expected states carry as "/?/shop".
     */
    private static final String LOGIN_PAGE = "http://demo.site-test.example/login?back_url=%2Fshop";

    /**
     * Pulls the registered bridge object from the WebView's shadow, so tests call the same
     * instance the page would.
     */
    private static DnJavascript bridge(ActMain act) {
        return (DnJavascript) shadowOf((WebView) act.findViewById(R.id.mainWb)).getJavascriptInterface("dozAndroidBridge");
    }

    /**
     * Gives the last URL the main WebView was told to load, javascript: URLs included; tests use
     * it to see where a login ended.
     */
    private static String loaded(ActMain act) {
        return shadowOf((WebView) act.findViewById(R.id.mainWb)).getLastLoadedUrl();
    }

    /** Job 7: checkLogin registers the member and shows the profile on "my", updateIconBadge, keyboard. */
    @Test
    public void job7_bridge() throws Exception {
        ActMain act = startApp();
        DnJavascript bridge = bridge(act);
        ViewGroup tabs = act.findViewById(R.id.scroll_addView);
        // Child 3 of the tab bar is the "my" tab. Its icon is compared by identity, so any new
        // drawable counts as the profile being shown.
        ImageView my = tabs.getChildAt(3).findViewById(R.id.tab_round_icon);
        Drawable before = my.getDrawable();
        ClsSetting setting = new ClsSetting(act);

        bridge.checkLogin("m20181017", "/img/push_2.png");
        // The stored login flag and the icon change both finish asynchronously, so both are
        // awaited.
        runUntil("login registered and profile shown",
                () -> setting.getLoginStatus() && my.getDrawable() != before);
        String device = setting.getDeviceCode();
        // The server must have recorded the member code paired with this phone's device code.
        assertTrue(server().state().contains("{\"member_code\":\"m20181017\",\"device_code\":\"" + device + "\"}"));

        // An empty member code logs out, and the flag is already false right after the call, with
        // no waiting.
        bridge.checkLogin("", "Y");
        assertFalse(setting.getLoginStatus());

        // A count of 150 is shown capped as "99+", and child 2 holds the badge for "alarm"; a
        // count of 0 hides it.
        bridge.updateIconBadge(150, "alarm");
        View badge = tabs.getChildAt(2).findViewById(R.id.badge_view);
        runUntil("badge", () -> badge.getVisibility() == View.VISIBLE
                && "99+".contentEquals(((TextView) badge.findViewById(R.id.badge_cnt)).getText()));
        bridge.updateIconBadge(0, "alarm");
        runUntil("badge hidden", () -> badge.getVisibility() == View.GONE);

        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The page's input in the main WebView has focus.
        shadowOf(act).setCurrentFocus(act.findViewById(R.id.mainWb));
        bridge.showKeyboard();
        assertTrue(shadowOf(imm).isSoftInputVisible());
        bridge.hideKeyboard();
        assertFalse(shadowOf(imm).isSoftInputVisible());
        bridge.hideKeyboard();
        assertFalse("hidden stays hidden", shadowOf(imm).isSoftInputVisible());
    }

    /**
     * Starts the app and loads the login page, so the back path /shop is present for the login
     * state.
     */
    private static ActMain loginPage() throws Exception {
        ActMain act = startApp();
        ((WebView) act.findViewById(R.id.mainWb)).loadUrl(LOGIN_PAGE);
        return act;
    }

    /** Job 19: Naver's handler loads the site's oauth url with the token and the state. */
    @Test
    public void job19_naverLogin() throws Exception {
        ActMain act = loginPage();
        bridge(act).appSocialLogin("{\"type\":\"naver\",\"isMerge\":\"N\",\"used_login_btn\":\"naver_btn\","
                + "\"client_id\":\"nv-client\",\"client_secret\":\"nv-secret\"}");
        runUntil("oauth url", () -> loaded(act).contains("/oauth?code="));
        // The code is the provider name followed by hex digits and hyphens; the state is the back
        // path, "naver" and the button name.
        assertTrue(loaded(act).matches("http://demo\\.site-test\\.example/oauth\\?code=naver-[0-9a-f-]+"
                + "&state=/\\?/shop\\|naver\\|naver_btn"));
    }

    /** Job 19: Facebook's callback, once ActMain hands over the result 64206, loads the oauth url (merge). */
    @Test
    public void job19_facebookLogin() throws Exception {
        ActMain act = loginPage();
        bridge(act).appSocialLogin("{\"type\":\"facebook\",\"isMerge\":\"Y\",\"used_login_btn\":\"fb_btn\"}");
        // The login task ends (it registers the callback after opening the screen) before the user answers.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        runUntil("login screen", () -> shadowOf(act).peekNextStartedActivityForResult() != null
                && tasks.getActiveCount() == 0);
        Intent login = shadowOf(act).getNextStartedActivityForResult().intent;
        // Answers the login screen's request with RESULT_OK and an empty intent, which starts the
        // Facebook callback.
        shadowOf(act).receiveResult(login, Activity.RESULT_OK, new Intent());
        runUntil("oauth url", () -> loaded(act).contains("/oauth?code="));
        // isMerge "Y" adds "|merge" to the end of the state.
        assertTrue(loaded(act).matches("http://demo\\.site-test\\.example/oauth\\?code=facebook-[0-9a-f-]+"
                + "&state=/\\?/shop\\|facebook\\|fb_btn\\|merge"));
    }

    /**
     * Returns the newest token the token server issued; the oauth code must equal it.
     */
    private static String lastIssued() throws Exception {
        List<String> issued = tokenServer().issued;
        return issued.get(issued.size() - 1);
    }

    /** Job 19: Kakao's refresh token, exchanged at the token endpoint, ends in the oauth url with the new token. */
    @Test
    public void job19_kakaoLogin() throws Exception {
        ActMain act = loginPage();
        bridge(act).appSocialLogin("{\"type\":\"kakao\",\"isMerge\":\"N\",\"used_login_btn\":\"kakao_btn\","
                + "\"rest_api\":\"kk-rest\"}");
        runUntil("oauth url", () -> loaded(act).contains("/oauth?code="));
        assertEquals("http://demo.site-test.example/oauth?code=" + lastIssued() + "&state=/?/shop|kakao|kakao_btn",
                loaded(act));
    }

    /** Job 19: a Kakao exchange the endpoint refuses (no REST key as client_id) ends in the error toast. */
    @Test
    public void job19_kakaoRefusedEndsInErrorToast() throws Exception {
        ActMain act = loginPage();
        // The token endpoint refuses an exchange with an empty rest_api.
        bridge(act).appSocialLogin("{\"type\":\"kakao\",\"isMerge\":\"N\",\"used_login_btn\":\"kakao_btn\","
                + "\"rest_api\":\"\"}");
        // The Kakao failure shows the same toast string, KR_socail_google_error.
        runUntil("error toast", () -> act.getString(R.string.KR_socail_google_error).equals(ShadowToast.getTextOfLatestToast()));
        // The WebView never left the login page.
        assertEquals(LOGIN_PAGE, loaded(act));
    }

    /** Job 19: Google's server auth code, exchanged for a token, ends in the oauth url, and a merge carries it. */
    @Test
    public void job19_googleMerge() throws Exception {
        ActMain act = loginPage();
        bridge(act).appSocialLogin("{\"type\":\"google\",\"isMerge\":\"Y\",\"used_login_btn\":\"g_btn\","
                + "\"client_id\":\"g-client\",\"client_secret\":\"g-secret\"}");
        runUntil("sign-in screen", () -> shadowOf(act).peekNextStartedActivityForResult() != null);
        Intent signIn = shadowOf(act).getNextStartedActivityForResult().intent;
        shadowOf(act).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        runUntil("oauth url", () -> loaded(act).contains("/oauth?code="));
        assertEquals("http://demo.site-test.example/oauth?code=" + lastIssued() + "&state=/?/shop|google|g_btn|merge",
                loaded(act));
    }

    /** Job 19: a Google sign-in that fails (no client ID) ends in the error toast. */
    @Test
    public void job19_googleLoginFailureToast() throws Exception {
        ActMain act = loginPage();
        bridge(act).appSocialLogin("{\"type\":\"google\",\"isMerge\":\"N\",\"used_login_btn\":\"g_btn\","
                + "\"client_id\":\"\",\"client_secret\":\"\"}");
        runUntil("sign-in screen", () -> shadowOf(act).peekNextStartedActivityForResult() != null);
        Intent signIn = shadowOf(act).getNextStartedActivityForResult().intent;
        shadowOf(act).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        // This is checked right after the result with no polling, so the failure toast is shown
        // within the result call itself.
        assertEquals(act.getString(R.string.KR_socail_google_error), ShadowToast.getTextOfLatestToast());
        assertEquals(LOGIN_PAGE, loaded(act));
    }
}
