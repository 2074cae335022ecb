/*
 * An Error that carries this component's own codes, passed through the protected constructor
 * without a cause. toString() therefore prints, for example, "NimbleGoogleError
 * ACCOUNT_LOGIN_FAILED: message".
 */
package com.ea.nimble;

/**
 * An error of the Google Play Games component.
 */
public class NimbleGoogleError extends Error
{
    public enum Code
    {
        ACCOUNT_LOGIN_FAILED,
        ACCOUNT_ALREADY_LOGGED_IN,
        ACCOUNT_LOGIN_REQUIRED,
        ACCOUNT_LOGIN_CANCELLED,
        INVALID_PLAYER_ID_FROM_GOOGLE,
        GET_SERVER_AUTH_CODE_FAIL
    }

    public NimbleGoogleError(Code code, String message)
    {
        super(code, message, null);
    }
}
