/*
 * Exposes native app features to page script in a WebView through @JavascriptInterface methods,
 * each handing its work to helpers built once in the constructor. checkLogin keeps the tab bar
 * icon and stored login status in step with the page, and appSocialLogin stores provider keys
 * before running a social login. The context must be an ActMain, since openPostAlbum casts it.
 */
package com.galritro.doznut;

import android.content.Context;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class DnJavascript {
    private Context mContext;
    private ClsDn dn = null;
    private ActMain main = null;
    private ClsDnApi dnApi = null;
    private ClsSetting setting = null;
    private ClsPreferences preferences;

    /**
     * Each helper is built from the same context; main is read from the static ActMain.mainAct
     * once, at construction time.
     */
    DnJavascript (Context c) {
        mContext = c;

        if (dn == null )
            dn = new ClsDn(mContext);
        if ( main == null )
            main = ActMain.mainAct;
        if ( dnApi == null )
            dnApi = new ClsDnApi(mContext);
        if ( setting == null )
            setting = new ClsSetting(mContext);
        if ( preferences == null )
            preferences = new ClsPreferences(mContext);
    }


    @JavascriptInterface
    public void openPostAlbum() {
        dn.dnLog("d", "openPostAlbum");
        dn.showSelCameraAlbumDialog((ActMain) mContext, "post");
    }

    @JavascriptInterface
    public void checkLogin(String id, String profile) {
        // A profile of "Y", or login turned off in settings, skips the icon update; a value
        // without "http" is taken as a path on the API host, e.g. "/p/1.jpg" becomes getApiUrl() +
        // "/p/1.jpg".
        if ( !profile.equals("Y") && setting.isUseLogin() ) {
            if ( !profile.contains("http"))
                profile = dn.getApiUrl() + profile;

            try {
                // The "my" tab's index chooses which tab icon the downloaded image replaces; a
                // missing key is logged and the login handling below still runs.
                int collapseIndex = Include_Tabbar.include_Tabbar.tabTagList.getInt("my");
                new ClsDn.NetworkImageBitmapReturn(Include_Tabbar.include_Tabbar, "change", collapseIndex).execute(profile);
            } catch (JSONException e) {
                dn.dnLog("e", e.getMessage());
            }
        }

        // An empty or "undefined" id resets the stored status to "N"; otherwise setLogin runs only
        // when the app is not already logged in, so repeated calls do not log in again.
        if ( !id.equals("") && !id.equals("undefined") ) {
            if ( !setting.getLoginStatus()) {
                dnApi.setLogin(id);
            }
        } else {
            setting.setLoginStatus("N");
        }
    }

    @JavascriptInterface
    public void updateIconBadge(int resId, String msg) {
        dn.updateIconBadge(msg, mContext, resId);
    }

    @JavascriptInterface
    public void hideKeyboard() {
        dn.hideKeyboard();
    }

    @JavascriptInterface
    public void showKeyboard() {
        dn.showKeyboard();
    }

    @JavascriptInterface
    public void dialogClose() {
        ActMain.mainAct.actionKeyDown();
    }

    @JavascriptInterface
    public void appSocialLogin(String jsonString) {
        try {
            JSONObject socialResult = new JSONObject(jsonString);
            dn.dnLog("e", socialResult.toString());

            // A missing key, "type" included, throws JSONException, which is printed, and no login
            // starts; an unknown type matches no case, so the login object is never run.
            boolean isMerge = socialResult.getString("isMerge").equals("Y") ? true : false;
            String usedLoginBtn = socialResult.getString("used_login_btn");
            SocailLoginClass login = new SocailLoginClass(mContext, isMerge, usedLoginBtn);

            switch (socialResult.getString("type")) {
                case "kakao":
                    preferences.setPreferences(mContext, "kakao",   "rest_api",     socialResult.getString("rest_api"));
                    login.execute("kakao");
                    break;
                case "naver":
                    preferences.setPreferences(mContext, "naver",   "client_id",    socialResult.getString("client_id"));
                    preferences.setPreferences(mContext, "naver",   "client_secret",socialResult.getString("client_secret"));
                    login.execute("naver");
                    break;
                case "google":
                    preferences.setPreferences(mContext, "google",  "client_id",    socialResult.getString("client_id"));
                    preferences.setPreferences(mContext, "google",  "client_secret",socialResult.getString("client_secret"));
                    login.execute("google");
                    break;
                case "facebook":
                    login.execute("facebook");
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
