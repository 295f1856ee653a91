/*
 * Stand-in for the Kakao sign-in SDK: how a session is opened.
 */
package com.kakao.auth;

public enum AuthType {
    KAKAO_TALK
}
