/*
 * Stand-in for the Kakao sign-in SDK: what the app hands KakaoSDK.init.
 */
package com.kakao.auth;

import android.content.Context;

public abstract class KakaoAdapter {
    public abstract Context getApplicationContext();
}
