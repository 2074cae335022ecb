/*
 * Stand-in for Google Play Games' AuthenticationResult (a sign-in service, not served here),
 * called members only.
 */
package com.google.android.gms.games;

public class AuthenticationResult
{
    private final boolean m_authenticated;

    AuthenticationResult(boolean authenticated)
    {
        m_authenticated = authenticated;
    }

    public boolean isAuthenticated()
    {
        return m_authenticated;
    }
}
