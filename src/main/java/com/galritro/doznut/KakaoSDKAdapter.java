package com.galritro.doznut;

import android.content.Context;

import com.kakao.auth.KakaoAdapter;

/**
 * What ActMain hands the Kakao SDK: the app's context.
 */
public class KakaoSDKAdapter extends KakaoAdapter {
    @Override
    public Context getApplicationContext() {
        return ActMain.mainAct.getApplicationContext();
    }
}
