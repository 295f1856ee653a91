/*
 * Stand-in for the Naver sign-in SDK. No Naver app or server is here: a sign-in started with a
 * client ID succeeds at once with a new access token; without one it fails as the SDK does.
 * requestApi really calls the given URL, which can't be reached here.
 */
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class OAuthLogin {
    private static OAuthLogin instance;
    private String clientId = "";
    private String accessToken;
    private OAuthErrorCode lastErrorCode = OAuthErrorCode.NONE;

    public static synchronized OAuthLogin getInstance() {
        if (instance == null) {
            instance = new OAuthLogin();
        }
        return instance;
    }

    public void init(Context context, String clientId, String clientSecret, String clientName) {
        this.clientId = clientId == null ? "" : clientId;
    }

    /**
     * Ignored in this stub, unlike the Naver SDK, where it sets whether the market link works.
     */
    public void setMarketLinkWorking(boolean working) {
    }

    /**
     * Unlike the Naver SDK, no login screen opens here; the handler is posted to the main looper,
     * so it runs only once that looper is idled.
     */
    public void startOauthLoginActivity(Activity activity, final OAuthLoginHandler handler) {
        final boolean success = !clientId.isEmpty();
        if (success) {
            accessToken = "naver-" + UUID.randomUUID();
            lastErrorCode = OAuthErrorCode.NONE;
        } else {
            lastErrorCode = OAuthErrorCode.CLIENT_ERROR_NO_CLIENTID;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.run(success);
            }
        });
    }

    public String getAccessToken(Context context) {
        return accessToken;
    }

    public OAuthErrorCode getLastErrorCode(Context context) {
        return lastErrorCode;
    }

    public String getLastErrorDesc(Context context) {
        return lastErrorCode == OAuthErrorCode.NONE ? "" : "client id is empty";
    }

    public String requestApi(Context context, String accessToken, String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestProperty("Authorization", "Bearer " + accessToken);
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                return out.toString("UTF-8");
            }
        } catch (Exception e) {
            return null;
        }
    }
}
