/*
 * Starts one social sign-in flow, picked by the first argument to execute, and on success loads
 * the site's /oauth URL with the provider's token in ActMain.mainWb. doInBackground runs on a
 * worker thread, so each flow posts its SDK calls to the main thread. The merge flag and the
 * login-button value given to the constructor are passed to dn.getUrlstate when each URL is built.
 * Kakao trades its refresh token for an access token over Volley before building the URL. Google
 * instead starts an activity for result with request code 999, so its outcome is handled outside
 * this class.
 */
package com.galritro.doznut;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.belvatix.doznut.R;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.kakao.auth.AuthType;
import com.kakao.auth.ISessionCallback;
import com.kakao.auth.Session;
import com.kakao.util.exception.KakaoException;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import volley.DnVolleyRequest;
import volley.DnVolleySingleton;

public class SocailLoginClass extends AsyncTask<String, Void, Void> {

    Context mContext;
    /**
     * Field initializers run before the constructor body, so ActMain.mainAct must already be set
     * when this task is created.
     */
    ClsDn dn = new ClsDn(ActMain.mainAct);          //Dn인스턴스 생성
    ClsPreferences preferences;

    ClsSetting setting = new ClsSetting(ActMain.mainAct);                                  //setting을 불러옴

    boolean isMerge;                                    //로그인인가 통합인가?

    SessionCallback callback;                                                              //로그인 성공 후 콜백을 받을 callback을 생성

    /**
     * The button value is stored in setting right away, and every success path reads it back with
     * setting.getUsedLoginBtn() when it builds the URL.
     */
    public SocailLoginClass(Context cont, boolean mg,String usedloginbtn) {
        this.preferences = new ClsPreferences(cont);
        this.mContext = cont;
        this.isMerge = mg;
        setting.setUsedLoginBtn(usedloginbtn);
    }

    public void kakaoLogin() {
        // The flag is set before the callback is registered, so the first onSessionOpened sends
        // exactly one token request.
        isKakaofirst = true;
        callback =new SessionCallback();
        Session.getCurrentSession().addCallback(callback);

        // Session.open is posted to the main looper because kakaoLogin is called from
        // doInBackground, which runs off the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() { //post to insert background operation the Queue of UI
            @Override
            public void run() {
                Session.getCurrentSession().open(AuthType.KAKAO_TALK, ActMain.mainAct);
            }
        });

    }

    /**
     * Cleared inside onSessionOpened, so a repeated session-open event cannot queue a second token
     * request.
     */
    boolean isKakaofirst;
    OAuthLogin mOAuthLoginModule;

    /* 네이버 로그인 */
    public void naverLogin() {
        mOAuthLoginModule = OAuthLogin.getInstance();
        // Client ID and secret come from the "naver" preference group and default to an empty
        // string when unset.
        mOAuthLoginModule.init(ActMain.mainAct //context
                ,preferences.getPreferences(mContext, "naver", "client_id", "") //Client ID
                ,preferences.getPreferences(mContext, "naver", "client_secret", "") //Client Secret
                ,mContext.getResources().getString(R.string.app_name) //Client Name
        );
        mOAuthLoginModule.setMarketLinkWorking(true);//to use naver-application-login or webview

        /*
         * 로그인 실행
         */
        new Handler(Looper.getMainLooper()).post(new Runnable() { //post to insert background operation the Queue of UI
            @Override
            public void run() {
                mOAuthLoginModule.startOauthLoginActivity(ActMain.mainAct, mOAuthLoginHandler);
            }
        });

    }
    /**
     * startOAuthLoginActivity() 호출시 인자로 넘기거나, OAuthLoginButton 에 등록해주면 인증이 종료되는 걸 알 수 있다.
     */
    private OAuthLoginHandler mOAuthLoginHandler = new OAuthLoginHandler() {
        @Override
        public void run(boolean success) {
            if (success) {
                try {
                    // The token is URL-encoded before it goes into the query string, so a '+' in
                    // it becomes '%2B' and a '/' becomes '%2F'.
                    String encodingAt = URLEncoder.encode(mOAuthLoginModule.getAccessToken(ActMain.mainAct), "UTF-8");
                    new Handler(Looper.getMainLooper()).post(new Runnable() { //post to insert background operation the Queue of UI
                        @Override
                        public void run() {
                            // The URL has the form site domain + "/oauth?code=" + token + whatever
                            // dn.getUrlstate returns for the merge flag, provider name and button.
                            String loginUrl = dn.getSiteDomain() + "/oauth?code=" + encodingAt + dn.getUrlstate(isMerge, "naver",setting.getUsedLoginBtn());
                            ActMain.mainWb.loadUrl(loginUrl);
                        }
                    });

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                // On failure, the SDK's last error code and description are logged and a toast is
                // shown; the web view is left unchanged.
                String errorCode = mOAuthLoginModule.getLastErrorCode(ActMain.mainAct).getCode();
                String errorDesc = mOAuthLoginModule.getLastErrorDesc(ActMain.mainAct);
                dn.dnLog("e", errorCode + " : " + errorDesc);
                Toast.makeText(ActMain.mainAct, R.string.KR_socail_google_error, Toast.LENGTH_SHORT).show();
            }
        }

    };

    public void facebookLogin() {
        // Requests read access to the public profile and the email address only.
        List<String> PERMISSIONS = Arrays.asList("public_profile", "email");
        LoginManager.getInstance().logInWithReadPermissions(ActMain.mainAct, PERMISSIONS);

        LoginManager.getInstance().registerCallback(ActMain.callbackManager, new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            try {
                                // Unlike the Naver flow, the Facebook token is put into the URL as
                                // it is, without URL-encoding.
                                String loginUrl = dn.getSiteDomain() + "/oauth?code=" + loginResult.getAccessToken().getToken() + dn.getUrlstate(isMerge, "facebook",setting.getUsedLoginBtn());
                                ActMain.mainWb.loadUrl(loginUrl);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onError(FacebookException e) {
                            e.printStackTrace();
                            Toast.makeText(ActMain.mainAct, R.string.KR_socail_google_error, Toast.LENGTH_SHORT).show();
                        }
                    }
            );
    }

    // Connection Fail
    GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            // A failed connection is only logged; the user gets no toast.
            dn.dnLog("e", "onConnectionFailed:" + connectionResult);
        }
    };


    public void googleLogin() {
        dn.dnLog("e",  "소셜로그인 (구글) 시작함 ");
        // The server auth code is requested for the client ID stored in the "google" preference
        // group; false means no refresh-token code is forced.
        GoogleSignInOptions gso
                = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(preferences.getPreferences(mContext, "google", "client_id", "") , false)
                .requestEmail()
                .build();

        ActMain.mainAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // enableAutoManage ties the client to the activity's lifecycle and reports
                // failures to onConnectionFailedListener.
                GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(ActMain.mainAct)
                        .enableAutoManage(ActMain.mainAct, onConnectionFailedListener)
                        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                        .build();

                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                // The sign-in service's result carries no extras of this intent, so the merge flag
                // is kept in the "google" preference group, where onActivityResult reads it.
                preferences.setPreferences(mContext, "google", "isMarge", isMerge ? "Y" : "N");
                // Request code 999 is how the activity's onActivityResult tells this sign-in
                // result apart.
                ActMain.mainAct.startActivityForResult(signInIntent, 999);
                // Auto-management is released right after the intent is launched, because an
                // activity can auto-manage only one client per id; without this, a second
                // googleLogin call would throw IllegalStateException.
                mGoogleApiClient.stopAutoManage(ActMain.mainAct);
            }
        });

    }


    /* 한번만 무조건 실행됨 */
    @Override
    protected Void doInBackground(String... host) {
        // host[0] picks the provider, and any other value does nothing. An empty argument list
        // throws ArrayIndexOutOfBoundsException, and a null first argument throws
        // NullPointerException in the string switch.
        switch(host[0]) {
            case "naver":
                this.naverLogin();
                break;
            case "kakao":
                this.kakaoLogin();
                break;
            case "facebook":
                this.facebookLogin();
                break;
            case "google":
                this.googleLogin();
                break;
            default:
                break;
        }

        return null;
    }

    /**
     * Needs mOAuthLoginModule set by naverLogin first. It fetches the Naver profile XML on a
     * worker thread, then parses it and logs each field on the UI thread.
     */
    private class RequestApiTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Void... params) {
            String url = "https://openapi.naver.com/v1/nid/getUserProfile.xml";
            String at = mOAuthLoginModule.getAccessToken(ActMain.mainAct);
            return mOAuthLoginModule.requestApi(ActMain.mainAct, at, url);
        }
        @Override
        protected void onPostExecute(String content) {
            String[] getMemberData;
            getMemberData = parseMemberData(content);
            for (String aGetMemberData : getMemberData) {
                dn.dnLog("w", aGetMemberData);
            }
        }
    }

    /**
     * Returns, in document order, the trimmed text of every element except the wrapper tags below,
     * in a nine-slot array; slots that are not filled stay null. Example:
     * <response><email>a@b</email><nickname>x</nickname></response> gives ["a@b", "x", null, ...].
     */
    private String[] parseMemberData(String receiveMsg)                // 스트링을 파싱하여 사용자의 정보를 파싱하는 함수
    {
        XmlPullParserFactory factory = null;
        XmlPullParser xpp = null;
        int eventType=0;
        int dcnt=0;
        boolean status = false;
        String tagname = "";
        String tmp="";
        String[] str_user = new String[9];

        try {
            factory = XmlPullParserFactory.newInstance();
            xpp = factory.newPullParser();
            xpp.setInput(new ByteArrayInputStream(receiveMsg.getBytes("UTF-8")), "UTF-8");
            eventType = xpp.getEventType();

            // An element with no text, like <age></age>, produces no TEXT event and takes no slot,
            // so the later values move down one index.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        tagname = xpp.getName();
                        // 사용자 정보가 아닌 태그는 건너뛰고, 그 외 태그의 다음 텍스트만 저장
                        if(tagname.compareTo("xml")==0) status = false;
                        else if(tagname.compareTo("data")==0) status = false;
                        else if(tagname.compareTo("result")==0) status = false;
                        else if(tagname.compareTo("resultcode")==0) status = false;
                        else if(tagname.compareTo("message")==0) status = false;
                        else if(tagname.compareTo("response")==0) status = false;
                        else
                        {
                            status = true;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        tagname = xpp.getName();
                        // Clearing status on every end tag means whitespace between tags is never
                        // stored.
                        status = false;
                        break;
                    case XmlPullParser.TEXT:
                        tagname = xpp.getName();
                        if(status) {
                            if (xpp.getText() == null) tmp="";
                            else tmp = xpp.getText().trim();
                            // A tenth value throws ArrayIndexOutOfBoundsException, which the catch
                            // below absorbs, so only the first nine are returned. A null
                            // receiveMsg also lands in that catch and returns an array of nulls.
                            str_user[dcnt] = tmp;
                            dcnt++;
                        }
                        status = false;
                        break;
                }

                eventType = xpp.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return str_user;
    }

    /**
     * Takes the Kakao session result and turns a successful login into the site's /oauth page
     * load.
     */
    private class SessionCallback implements ISessionCallback {
        @Override
        public void onSessionOpened() {
            // Removes itself first, so a later session change on the shared Session does not call
            // this instance again.
            Session.getCurrentSession().removeCallback(this);

            if(isKakaofirst) {
                isKakaofirst = false;
                Map<String, String> params = new HashMap<>();   //request data
                // Uses the refresh-token grant with the REST API key from the "kakao" preference
                // group to get a fresh access token, and that token goes into the URL.
                params.put("grant_type", "refresh_token");
                params.put("client_id",
                        preferences.getPreferences(mContext, "kakao", "rest_api", ""));
                params.put("refresh_token", Session.getCurrentSession().getRefreshToken());
                // Only the parameter names are logged, not the token or the key.
                dn.dnLog("e",params.keySet().toString());
                DnVolleyRequest requestRefresh = new DnVolleyRequest(Request.Method.POST, "https://kauth.kakao.com/oauth/token", params, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dn.dnLog("e", "kakao token response received");
                        try {
                            // A response without "access_token" throws JSONException, which is
                            // only printed, so nothing is loaded.
                            String loginUrl = dn.getSiteDomain() + "/oauth?code=" + response.getString("access_token") + dn.getUrlstate(isMerge, "kakao",setting.getUsedLoginBtn());
                            ActMain.mainWb.loadUrl(loginUrl);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        dn.dnLog("e", error.getLocalizedMessage() + "");
                        dn.dnLog("e", error.getMessage() + "");
                        // Any network or HTTP error shows the same toast as the other providers'
                        // failures.
                        Toast.makeText(ActMain.mainAct, R.string.KR_socail_google_error, Toast.LENGTH_SHORT).show();

                    }
                });
                // Add the request to the RequestQueue.
                DnVolleySingleton.getInstance(ActMain.mainAct).getRequestQueue().add(requestRefresh);

            }
        }
        @Override
        public void onSessionOpenFailed(KakaoException exception) {
            Session.getCurrentSession().removeCallback(this);
            // The try keeps an exception thrown while showing the toast or logging the error from
            // escaping the SDK callback.
            try {
                Toast.makeText(ActMain.mainAct, R.string.KR_socail_google_error, Toast.LENGTH_SHORT).show();
                dn.dnLog("e", exception.getErrorType().toString());
                dn.dnLog("e", exception.getMessage());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }




    }
}
