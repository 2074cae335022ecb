/*
 * Stand-in for Google Play Games' PlayersClient (a sign-in service, not served here), called
 * members only.
 */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

public class PlayersClient
{
    /**
     * The signed-in account's player; it fails when none is signed in.
     */
    public Task<Player> getCurrentPlayer()
    {
        if (!PlayGames.s_signedIn)
        {
            return new Task<Player>().complete(null, new IllegalStateException("Not signed in"), false);
        }
        return new Task<Player>().complete(PlayGames.s_account, null, false);
    }
}
