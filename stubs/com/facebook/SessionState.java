/*
 * Stand-in for the Facebook SDK's SessionState (the old Session API of a sign-in service),
 * called members only.
 */
package com.facebook;

public enum SessionState
{
    CREATED,
    OPENING,
    OPENED,
    OPENED_TOKEN_UPDATED,
    CLOSED_LOGIN_FAILED,
    CLOSED
}
