/*
 * Stand-in for Google Play Games' GamesSignInClient (a sign-in service, not served here), called
 * members only. Sign-in signs in the device's account that PlayGames holds.
 */
package com.google.android.gms.games;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

public class GamesSignInClient
{
    public Task<AuthenticationResult> isAuthenticated()
    {
        return new Task<AuthenticationResult>().complete(new AuthenticationResult(PlayGames.s_signedIn), null, false);
    }

    /**
     * Signs the device's account in; with no account on the device the user cancels.
     */
    public Task<AuthenticationResult> signIn()
    {
        if (PlayGames.s_account == null)
        {
            return new Task<AuthenticationResult>().complete(null, null, true);
        }
        PlayGames.s_signedIn = true;
        return new Task<AuthenticationResult>().complete(new AuthenticationResult(true), null, false);
    }

    /**
     * The server's answer, a code made from the client id and the signed-in player, arrives later
     * on the main thread.
     */
    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken)
    {
        Task<String> task = new Task<>();
        Player player = PlayGames.s_signedIn ? PlayGames.s_account : null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (player == null)
            {
                task.complete(null, new IllegalStateException("Not signed in"), false);
            }
            else
            {
                task.complete("code-" + serverClientId + "-" + player.getPlayerId(), null, false);
            }
        });
        return task;
    }
}
