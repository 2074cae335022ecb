/*
 * Stand-in for Google Play Games v2 (a sign-in service, not served here), called members only.
 * The device's account is what setDeviceAccount() sets, or none; the clients below sign it in and
 * answer for it.
 */
package com.google.android.gms.games;

import android.app.Activity;

public class PlayGames
{
    static Player s_account;
    static boolean s_signedIn;

    /**
     * Sets the device's Google account (null: none). It is not signed in yet.
     */
    public static void setDeviceAccount(Player account)
    {
        s_account = account;
        s_signedIn = false;
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity)
    {
        return new GamesSignInClient();
    }

    public static PlayersClient getPlayersClient(Activity activity)
    {
        return new PlayersClient();
    }
}
