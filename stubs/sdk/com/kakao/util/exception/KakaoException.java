/*
 * Stand-in for the Kakao sign-in SDK: a failed sign-in.
 */
package com.kakao.util.exception;

public class KakaoException extends RuntimeException {
    public enum ErrorType {
        AUTHORIZATION_FAILED
    }

    private final ErrorType errorType;

    public KakaoException(ErrorType errorType, String message) {
        super(message);
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }
}
