/*
 * Stand-in for the Kakao sign-in SDK, which can't be had here: only what the app calls.
 */
package com.kakao.auth;

public class KakaoSDK {
    private static KakaoAdapter adapter;

    public static void init(KakaoAdapter kakaoAdapter) {
        adapter = kakaoAdapter;
    }

    static KakaoAdapter getAdapter() {
        if (adapter == null) {
            throw new IllegalStateException("KakaoSDK.init was not called");
        }
        return adapter;
    }
}
