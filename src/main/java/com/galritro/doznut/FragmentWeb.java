/*
 * Shows an in-app browser fragment that loads the URL passed in its "Url" argument and registers
 * itself with ActMain to receive back-key presses. FragmentWebViewClient keeps pageUrl and
 * pageTitle current and shows them in the toolbar. Tapping the toolbar opens a popup that copies
 * the full URL to the clipboard. Back closes the popup, then steps back through history, and
 * finally removes the fragment. On removal, cache and cookies are cleared but the main web view's
 * cookie is put back. The options menu reloads the page, offers to open it in the default browser,
 * or closes the fragment.
 */
package com.galritro.doznut;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvatix.doznut.R;

public class FragmentWeb extends Fragment implements FragBackPressedListener {
    WebView fragWebView;
    ActMain mainAct;
    Toolbar fragment_toolbar;
    ClsLang lang;
    FrameLayout copy_popup;
    LinearLayout touch_end_top;
    ImageView touch_end_bottom;
    TextView touch_copy, copy_url;
    /**
     * pageUrl and pageTitle are written by the web view client on each page load and read by the
     * toolbar and copy handlers.
     */
    String pageTitle, pageUrl, getUrl;
    /**
     * Kept so that closing the popup can cancel a copy toast still on screen.
     */
    Toast copy_toast;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((ActMain) context).setOnKeyBackPressedListener(this);
    }

    @Override
    public void onBackKey() {
        // Back is handled in order: an open copy popup is closed first, then web history is used,
        // and only when no history is left is the fragment removed.
        if (copy_popup.getVisibility() == View.VISIBLE) {
            if ( copy_toast != null )
                copy_toast.cancel();

            copy_popup.setVisibility(View.GONE);
        } else {
            if (fragWebView.canGoBack()) {
                fragWebView.goBack();
            } else {
                removeFragment();
                // Unregistered after removal so the activity stops routing back presses to a
                // fragment that is gone.
                mainAct.setOnKeyBackPressedListener(null);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        getUrl = getArguments().getString("Url");// Get Url from the fragment arguments
        View view = inflater.inflate(R.layout.fragment_web, container, false);

        mainAct = (ActMain)getActivity();
        lang = new ClsLang(mainAct);
        fragment_toolbar = (Toolbar)view.findViewById(R.id.fragment_toolbar);
        copy_popup = (FrameLayout) view.findViewById(R.id.fragment_copy_popup);
        copy_url = (TextView) view.findViewById(R.id.copy_url);
        touch_end_top = (LinearLayout) view.findViewById(R.id.copy_popup_touch_end_top);
        touch_end_bottom = (ImageView) view.findViewById(R.id.copy_popup_touch_end_bottom);
        touch_copy = (TextView) view.findViewById(R.id.copy_popup_touch_copy);

        if (fragment_toolbar != null) {
            // The fragment's toolbar becomes the action bar; its home button shows a close icon
            // and is handled in onOptionsItemSelected.
            mainAct.setSupportActionBar(fragment_toolbar);

            ActionBar abar = ((ActMain)getActivity()).getSupportActionBar();
            abar.setDisplayShowCustomEnabled(true);
            abar.setDisplayShowTitleEnabled(true);

            abar.setDisplayHomeAsUpEnabled(true);
            abar.setHomeAsUpIndicator(R.drawable.frag_close);
        }

        fragWebView = (WebView) view.findViewById(R.id.mywebview);
        fragWebView.getSettings().setJavaScriptEnabled(true);
        // The client is created after setSupportActionBar, so the action bar it captures is this
        // fragment's toolbar.
        fragWebView.setWebViewClient(new FragmentWebViewClient());
        fragWebView.getSettings().setUseWideViewPort(true);
        fragWebView.getSettings().setLoadWithOverviewMode(true);
        fragWebView.getSettings().setBuiltInZoomControls(true);
        fragWebView.getSettings().setSupportZoom(true);

        // Hardware layer on API 19 and above, software layer below
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
            fragWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else
            fragWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        fragWebView.loadUrl(getUrl);
        fragment_toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String temp = pageUrl;
                // URLs of 38 characters or more are cut to their first 37 plus "...", e.g. a
                // 50-character URL is shown as 40 characters; shorter ones are shown whole.
                int copyLength = 38;

                if (temp.length() >= copyLength) {
                    temp = temp.substring(0, copyLength - 1) + "...";
                }

                copy_popup.setVisibility(View.VISIBLE);
                // A clickable overlay takes the touches itself, so taps on it do not reach the
                // page underneath.
                copy_popup.setClickable(true);
                copy_url.setText(temp);
            }
        });

        // The area above the popup and the arrow image below it both close the popup the same way,
        // cancelling any copy toast first.
        touch_end_top.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ( copy_toast != null )
                    copy_toast.cancel();

                copy_popup.setVisibility(View.GONE);
            }
        });

        touch_end_bottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ( copy_toast != null )
                    copy_toast.cancel();

                copy_popup.setVisibility(View.GONE);
            }
        });

        touch_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager)mainAct.getSystemService(Context.CLIPBOARD_SERVICE);
                // The full pageUrl is copied, not the shortened text shown in the popup.
                ClipData clip = ClipData.newPlainText("copy", pageUrl);
                clipboard.setPrimaryClip(clip);
                copy_toast = Toast.makeText(mainAct, lang.getLang("copy_url"), Toast.LENGTH_SHORT);
                // The toast is pinned to the top of the screen, 350 pixels down.
                copy_toast.setGravity(Gravity.TOP,0, 350);
                copy_toast.show();
            }
        });

        return view;
    }

    private class FragmentWebViewClient extends WebViewClient {
        ActionBar actionBar = ((ActMain) getActivity()).getSupportActionBar();

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String uri) {
            // An intent: URI is parsed and its data URI opened with ACTION_VIEW; if no activity
            // can handle it, the store page for the intent's package is opened instead, and any
            // other failure is printed and ignored.
            if (uri.startsWith("intent:")) {
                try {
                    Intent intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
                    Uri uriData = Uri.parse(intent.getDataString());

                    try {
                        Intent packageIntent = new Intent(Intent.ACTION_VIEW, uriData);
                        mainAct.startActivity(packageIntent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                        marketIntent.setData(Uri.parse("market" + "://details?id=" + intent.getPackage()));
                        startActivity(marketIntent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Every branch returns true, so the WebView never loads a URL on its own; http and
                // https links are loaded by explicit loadUrl calls, and other schemes are not
                // loaded.
                return true;
            } else if (uri.startsWith("tel:")) {
                // tel: links open the dialer with the number filled in; the user still has to
                // place the call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                mainAct.startActivity(intent);

                return true;
            } else if (uri.startsWith("sms:") || uri.startsWith("mailto:")) {
                // SMS, Email
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
                mainAct.startActivity(intent);

                return true;
            } else {
                if (!uri.contains("vguardend://") && uri.startsWith("http://") || uri.startsWith("https://")) {
                    view.loadUrl(uri);
                }

                return true;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // While a page loads, the title shows the URL; once it finishes, the page title
            // becomes the title and the URL the subtitle.
            pageUrl = view.getUrl();
            actionBar.setTitle(pageUrl);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            pageUrl = view.getUrl();
            pageTitle = view.getTitle();

            actionBar.setTitle(pageTitle);
            actionBar.setSubtitle(pageUrl);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.toolbar_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_refresh_icon) {
            // Refresh Browser
            fragWebView.reload();
        } else if ( id == R.id.menu_default_browser ) {

            // A confirm dialog is shown first; only the positive button opens the current URL
            // outside the app.
            AlertDialog.Builder adialog = new AlertDialog.Builder(mainAct, android.R.style.Theme_DeviceDefault_Light_Dialog);
            adialog.setMessage(lang.getLang("open_default_browser"));
            adialog.setPositiveButton(lang.getLang("back_finish_msg_yes"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callDefaultBrowser(fragWebView.getUrl());
                }
            });

            adialog.setNegativeButton(lang.getLang("back_finish_msg_no"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            adialog.show();

        } else if (item.getItemId() == android.R.id.home) {
            // Close URL_FRAG
            removeFragment();
        }
        return super.onOptionsItemSelected(item);
    }

    private void removeFragment() {
        // Clear cache and cookies, keeping the main web view's cookie
        fragWebView.clearCache(true);
        // The main web view's cookie is read before all cookies are removed and then set again for
        // the same URL, so its session survives; if ActMain.mainWb is null, nothing is restored.
        CookieSyncManager cookieSyncMgr = CookieSyncManager.createInstance(fragWebView.getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        String myCookie = "";
        if( null != ActMain.mainWb )
            myCookie = cookieManager.getCookie(ActMain.mainWb.getUrl());

        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();
        if( null != ActMain.mainWb )
            cookieManager.setCookie(ActMain.mainWb.getUrl(), myCookie);

        cookieSyncMgr.sync();

        // The fragment is found by the tag "URL_FRAG", so it must have been added under that tag;
        // it slides out to the right while the screen below stays still.
        Fragment fragment = mainAct.getFragmentManager().findFragmentByTag("URL_FRAG");
        FragmentTransaction transaction1 = mainAct.getFragmentManager().beginTransaction();
        transaction1.setCustomAnimations(R.animator.frag_anim_hold, R.animator.frag_anim_slide_out_right);
        transaction1.remove(fragment);
        transaction1.commit();
    }

    public void callDefaultBrowser(String url){
        // Any failure, such as no app able to open the URL, is printed and ignored.
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
