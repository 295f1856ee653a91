/*
 * Stand-in for the Kakao sign-in SDK's session. No Kakao app or server is here: open() signs the
 * user in at once with a new refresh token and tells the callbacks on the main thread. It opens
 * no login screen, so no activity result is its own.
 */
package com.kakao.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {
    private static Session currentSession;
    private final List<ISessionCallback> callbacks = new ArrayList<>();
    private String refreshToken;

    public static synchronized Session getCurrentSession() {
        if (currentSession == null) {
            currentSession = new Session();
        }
        return currentSession;
    }

    public void addCallback(ISessionCallback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(ISessionCallback callback) {
        callbacks.remove(callback);
    }

    public void open(AuthType authType, Activity activity) {
        KakaoSDK.getAdapter();
        refreshToken = "kakao-refresh-" + UUID.randomUUID();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (ISessionCallback callback : new ArrayList<>(callbacks)) {
                    callback.onSessionOpened();
                }
            }
        });
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
