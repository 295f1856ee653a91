/*
 * Starts the app through AppHost and calls the main WebView's client callbacks directly, without
 * loading pages. It checks which URLs stay in the WebView, which start another activity, and which
 * open the in-app browser fragment tagged URL_FRAG. It also checks how load errors reach the test
 * server, and how SSL errors and JavaScript dialogs are shown in the app's DnDialog and answered.
 * Each started intent is taken off Robolectric's queue as it is checked, so later checks see only
 * new starts.
 */
package com.galritro.doznut;

import static host.AppHost.runUntil;
import static host.AppHost.server;
import static host.AppHost.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.belvatix.doznut.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main WebView's links and errors, the in-app browser, and the page's dialogs. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {

    /**
     * Takes the next started intent off the queue, so each call consumes one start.
     */
    private static String startedAction(ActMain act) {
        return shadowOf(act).getNextStartedActivity().getAction();
    }

    /** Job 5: app links, other apps, site links kept, other links in the in-app browser, errors reported. */
    @Test
    public void job5_links() throws Exception {
        ActMain act = startApp();
        WebView wb = act.findViewById(R.id.mainWb);
        // The client installed on the WebView, taken from its shadow so its callbacks can be
        // called directly.
        WebViewClient client = shadowOf(wb).getWebViewClient();

        // The custom scheme is handled, returning true, and starts the settings activity.
        assertTrue(client.shouldOverrideUrlLoading(wb, "setting://open"));
        assertEquals(ActSetting.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        // tel: links start a dial intent, and mailto: links start a send-to intent.
        client.shouldOverrideUrlLoading(wb, "tel:0212345678");
        assertEquals(Intent.ACTION_DIAL, startedAction(act));
        client.shouldOverrideUrlLoading(wb, "mailto:help@example.org");
        assertEquals(Intent.ACTION_SENDTO, startedAction(act));
        assertTrue(client.shouldOverrideUrlLoading(wb, "intent://pay#Intent;scheme=kakaopay;package=com.kakao.pay;end"));
        assertEquals("kakaopay://pay", shadowOf(act).getNextStartedActivity().getDataString());
        // This host is sent to an outside activity with ACTION_VIEW, unlike the in-app browser
        // that other https hosts get below.
        assertTrue(client.shouldOverrideUrlLoading(wb, "https://talk.naver.com/ct/w4"));
        assertEquals(Intent.ACTION_VIEW, startedAction(act));

        // The site domain, a personal-list domain and a local-move domain all return false, so the
        // WebView loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(wb, "http://demo.site-test.example/board"));
        assertFalse(client.shouldOverrideUrlLoading(wb, "https://www.demo-shop.example/item/1"));
        assertFalse(client.shouldOverrideUrlLoading(wb, "https://pay.site-test.example/pay"));
        // The WebView's user agent is the one WbClient defines.
        assertEquals(WbClient.USER_AGENT, wb.getSettings().getUserAgentString());
        // None of the three in-list URLs started anything, and earlier starts were already taken
        // off the queue.
        assertNull(shadowOf(act).getNextStartedActivity());

        // A host outside all lists returns true and opens the fragment. The looper is idled
        // because the fragment transaction is committed later.
        assertTrue(client.shouldOverrideUrlLoading(wb, "https://www.example.org/news"));
        shadowOf(Looper.getMainLooper()).idle();
        Fragment browser = act.getFragmentManager().findFragmentByTag("URL_FRAG");
        assertEquals("https://www.example.org/news",
                shadowOf((WebView) browser.getView().findViewById(R.id.mywebview)).getLastLoadedUrl());

        // Both errors are sent to the server. runUntil polls its state until the host-lookup
        // error, with its code name in brackets, and the 502 reason phrase both appear.
        client.onReceivedError(wb, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://gone.example/");
        // The request can be null here, and only the response's status and reason are needed.
        client.onReceivedHttpError(wb, null, new WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", null, null));
        runUntil("errors at set_error.cm", () -> {
            String state = server().state();
            return state.contains("[ERROR_HOST_LOOKUP] description : no host") && state.contains("Bad Gateway");
        });

        client.shouldOverrideUrlLoading(wb, "finish://");
        assertTrue(act.isFinishing());
    }

    /** Job 5: an SSL error is told, with confirm alone, and the connection is cancelled. */
    @Test
    public void job5_sslErrorCancels() throws Exception {
        ActMain act = startApp();
        WebView wb = act.findViewById(R.id.mainWb);
        final String[] answer = new String[1];
        // Records which of the two answers the client gives.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answer[0] = "proceed";
            }

            @Override
            public void cancel() {
                answer[0] = "cancel";
            }
        };
        // An expired-certificate error with no certificate attached.
        SslError error = new SslError(SslError.SSL_EXPIRED, (android.net.http.SslCertificate) null, "https://demo.site-test.example/");
        shadowOf(wb).getWebViewClient().onReceivedSslError(wb, handler, error);
        // The body text matches the expired case, and the cancel button is GONE, so confirm is the
        // only choice.
        DnDialog dialog = (DnDialog) ShadowDialog.getLatestDialog();
        assertEquals("이 사이트의 보안 인증서가 만료되었습니다. 연결을 중단합니다.",
                ((TextView) dialog.findViewById(R.id.dn_dialog_body)).getText().toString());
        assertEquals(View.GONE, dialog.btnCancle.getVisibility());
        // Confirming cancels the connection, and proceed is never called.
        dialog.btnConfirm.performClick();
        assertEquals("cancel", answer[0]);
    }

    /** Job 6: the in-app browser's title and url, copy popup, refresh, default browser, and back. */
    @Test
    public void job6_inAppBrowser() throws Exception {
        ActMain act = startApp();
        WebView wb = act.findViewById(R.id.mainWb);
        shadowOf(wb).getWebViewClient().shouldOverrideUrlLoading(wb, "https://www.example.org/news");
        shadowOf(Looper.getMainLooper()).idle();
        FragmentWeb browser = (FragmentWeb) act.getFragmentManager().findFragmentByTag("URL_FRAG");
        View view = browser.getView();
        WebView page = view.findViewById(R.id.mywebview);
        Menu menu = ((Toolbar) view.findViewById(R.id.fragment_toolbar)).getMenu();
        // The toolbar menu carries the refresh item.
        assertEquals("새로고침", menu.findItem(R.id.menu_refresh_icon).getTitle().toString());

        // When the page starts, its URL becomes the activity's action bar title. When it finishes,
        // the URL also becomes the subtitle.
        shadowOf(page).getWebViewClient().onPageStarted(page, "https://www.example.org/news", null);
        assertEquals("https://www.example.org/news", act.getSupportActionBar().getTitle());
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://www.example.org/news");
        assertEquals("https://www.example.org/news", act.getSupportActionBar().getSubtitle());

        // Tapping the toolbar opens the copy popup, showing the current URL.
        view.findViewById(R.id.fragment_toolbar).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.fragment_copy_popup).getVisibility());
        assertEquals("https://www.example.org/news", ((TextView) view.findViewById(R.id.copy_url)).getText().toString());
        // Copy puts the URL on the clipboard and shows the copy toast.
        view.findViewById(R.id.copy_popup_touch_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://www.example.org/news", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(act.getString(R.string.KR_copy_url), ShadowToast.getTextOfLatestToast());
        // Closing the popup sets it to GONE.
        view.findViewById(R.id.copy_popup_touch_end_top).performClick();
        assertEquals(View.GONE, view.findViewById(R.id.fragment_copy_popup).getVisibility());

        // Refresh reloads the page exactly once.
        browser.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh_icon));
        assertEquals(1, shadowOf(page).getReloadInvocations());
        // Opening in the default browser asks first. The positive button then starts an outside
        // intent with the page URL, once the looper is idled.
        browser.onOptionsItemSelected(new RoboMenuItem(R.id.menu_default_browser));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(act.getString(R.string.KR_open_default_browser), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent outside = shadowOf(act).getNextStartedActivity();
        assertEquals("https://www.example.org/news", outside.getDataString());

        // A cookie is set before closing the browser, so the test can check that closing it keeps
        // cookies for the main WebView's URL.
        CookieManager.getInstance().setCookie("http://demo.site-test.example/", "session=abc");
        // While the page can go back, back moves through its history and leaves the fragment open.
        shadowOf(page).setCanGoBack(true);
        act.onBackPressed();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        // Once it can't go back, back removes the fragment after the looper is idled.
        shadowOf(page).setCanGoBack(false);
        act.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(act.getFragmentManager().findFragmentByTag("URL_FRAG"));
        assertEquals("session=abc", CookieManager.getInstance().getCookie(wb.getUrl()));
    }

    /** Job 8: alert shows one button, confirm both; each answers the page. */
    @Test
    public void job8_pageDialogs() throws Exception {
        ActMain act = startApp();
        WebView wb = act.findViewById(R.id.mainWb);
        WebChromeClient chrome = shadowOf(wb).getWebChromeClient();
        // An array, so the lambda can store the result it receives.
        final Boolean[] answer = new Boolean[1];
        // Records getResult, which is true after confirm and false after cancel.
        JsResult.ResultReceiver page = result -> answer[0] = result.getResult();

        // A true return means the app shows its own dialog in place of the WebView's.
        assertTrue(chrome.onJsAlert(wb, "http://demo.site-test.example/", "저장되었습니다", new JsResult(page)));
        DnDialog dialog = (DnDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("저장되었습니다", ((TextView) dialog.findViewById(R.id.dn_dialog_body)).getText().toString());
        assertEquals(View.GONE, dialog.btnCancle.getVisibility());
        // Confirm answers the page with true and dismisses the dialog.
        dialog.btnConfirm.performClick();
        assertEquals(Boolean.TRUE, answer[0]);
        assertFalse(dialog.isShowing());

        // The same DnDialog instance is expected to be reused for the confirm.
        JsResult confirm = new JsResult(page);
        assertTrue(chrome.onJsConfirm(wb, "http://demo.site-test.example/", "삭제할까요?", confirm));
        // Confirm shows the cancel button that alert hides.
        assertEquals(View.VISIBLE, dialog.btnCancle.getVisibility());
        assertEquals("취소", dialog.btnCancle.getText().toString());
        // Cancel answers the page with a cancelled result.
        dialog.btnCancle.performClick();
        assertTrue(shadowOf(confirm).wasCancelled());
    }
}
