/*
 * Stand-in for the Facebook SDK's FacebookRequestError (a sign-in service), called members only:
 * the error of a Graph request that failed.
 */
package com.facebook;

public class FacebookRequestError
{
    private final FacebookException m_exception;

    FacebookRequestError(String message)
    {
        m_exception = new FacebookException(message);
    }

    public FacebookException getException()
    {
        return m_exception;
    }
}
