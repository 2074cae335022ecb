/*
 * Stand-in for Google Play Games' PlayGamesSdk (a sign-in service, not served here), called
 * members only. The stand-in has nothing to set up.
 */
package com.google.android.gms.games;

import android.content.Context;

public class PlayGamesSdk
{
    public static void initialize(Context context)
    {
    }
}
