/*
 * Stand-in for the Naver sign-in SDK: told when a sign-in ends.
 */
package com.nhn.android.naverlogin;

public abstract class OAuthLoginHandler {
    public abstract void run(boolean success);
}
