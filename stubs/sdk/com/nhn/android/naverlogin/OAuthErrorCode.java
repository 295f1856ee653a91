/*
 * Stand-in for the Naver sign-in SDK: why the last sign-in failed.
 */
package com.nhn.android.naverlogin;

public enum OAuthErrorCode {
    NONE(""),
    CLIENT_ERROR_NO_CLIENTID("no_client_id");

    private final String code;

    OAuthErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
