/*
 * Stand-in for the Facebook SDK's Settings (a sign-in service), called members only.
 */
package com.facebook;

public class Settings
{
    public static String getSdkVersion()
    {
        return "stand-in";
    }
}
