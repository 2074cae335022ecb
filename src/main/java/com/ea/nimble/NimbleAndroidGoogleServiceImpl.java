/*
 * Wraps Google Play Games v2 sign-in as a registered component that tracks a login state and the
 * current Player, persists an auto-login flag, and reports each state change through a native
 * notification run on a worker thread. restore and resume try a silent sign-in when the stored
 * flag is true, and login tries an interactive one after saving the caller's callback. Sign-in
 * chains isAuthenticated, an optional signIn and getCurrentPlayer, and each outcome reaches
 * handleSignInResult, which sets the flag, updates state and answers the pending login.
 * requestServerAuthCode works only while logged in and allows one request at a time.
 */
package com.ea.nimble;

import android.app.Activity;
import android.net.Uri;

import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;

public class NimbleAndroidGoogleServiceImpl extends Component implements INimbleAndroidGoogleService, LogSource
{
    /**
     * Key of a boolean that handleSignInResult sets to true after a successful sign-in and logout
     * overwrites with null; restore and resume read it to choose a silent sign-in.
     */
    private static final String PERSISTENCE_KEY_ENABLE_AUTO_LOGIN = "autoLogin";
    /**
     * Changed only inside updateState, together with mState, so the player and the state stay
     * consistent.
     */
    private Player mPlayer = null;
    /**
     * Pending login callback; handleSignInResult calls it once and then clears it, and a later
     * login call replaces it.
     */
    private RequestCallback mLoginCallback = null;
    /**
     * Non-null while a server auth code request is outstanding, which is what blocks a second
     * request; completeServerAuthCode clears it.
     */
    private RequestCallback mServerAuthCodeCallback = null;
    /**
     * Starts as INITIALIZING so restore can tell whether the APP_ID check has already decided the
     * state.
     */
    private State mState = State.INITIALIZING;

    /**
     * Private, so instances come only from initialize.
     */
    @SuppressWarnings("unused")
    private NimbleAndroidGoogleServiceImpl()
    {

    }

    /**
     * Registers one instance under the same id that getComponentId returns and getComponent looks
     * up.
     */
    @SuppressWarnings("unused")
    private static void initialize()
    {
        Base.registerComponent(new NimbleAndroidGoogleServiceImpl(),"com.ea.nimble.android.google");
    }

    @Override
    public String getComponentId()
    {
        return "com.ea.nimble.android.google";
    }

    public static NimbleAndroidGoogleServiceImpl getComponent()
    {
        // The cast holds because initialize registers this class under this id.
        return (NimbleAndroidGoogleServiceImpl) Base.getComponent("com.ea.nimble.android.google");
    }
    @Override
    public String getLogSourceTitle()
    {
        return "GoogleService";
    }

    @Override
    public void restore()
    {
        Log.Helper.LOGPUBLICFUNC(this);

        // If the app doesn't have the Google Games APP_ID embedded in the AndroidManifest, then this service can't be used.
        if (mState == State.INITIALIZING && !NimbleApplicationConfiguration.configValueExists("com.google.android.gms.games.APP_ID"))
        {
            Log.Helper.LOGV(this, "Feature disabled as Google Games APP_ID not found in the manifest.");
            updateState(State.DISABLED, null);
        }

        // Once DISABLED, restore does no persistence or sign-in work; otherwise it ends in a
        // silent sign-in attempt or in LOGGED_OUT.
        if (mState != State.DISABLED)
        {
            Persistence persistence = PersistenceService.getPersistenceForNimbleComponent(
                "com.ea.nimble.android.google", Persistence.Storage.DOCUMENT);

            // hasKey is checked first because the value may never have been written; a missing or
            // false flag leads to LOGGED_OUT. signIn(false) succeeds only when Games already
            // reports the user authenticated, and otherwise ends in LOGGED_OUT through
            // handleSignInError.
            if (persistence.hasKey(PERSISTENCE_KEY_ENABLE_AUTO_LOGIN) &&
                persistence.getBoolValue(PERSISTENCE_KEY_ENABLE_AUTO_LOGIN))
            {
                Log.Helper.LOGV(this, "Attempting silent auto-login at launch");
                signIn(false);
            }
            else
            {
                Log.Helper.LOGV(this, "Silent auto-login disabled, Updating state as LOGGED_OUT at launch");
                updateState(State.LOGGED_OUT, null);
            }
        }
    }

    @Override
    public void resume()
    {
        Log.Helper.LOGPUBLICFUNC(this);
        
        // Repeats restore's auto-login choice on each resume but skips the APP_ID check, which
        // only restore performs while INITIALIZING.
        if (mState != State.DISABLED)
        {
            Persistence persistence = PersistenceService.getPersistenceForNimbleComponent(
                "com.ea.nimble.android.google", Persistence.Storage.DOCUMENT);

            if (persistence.hasKey(PERSISTENCE_KEY_ENABLE_AUTO_LOGIN) &&
                persistence.getBoolValue(PERSISTENCE_KEY_ENABLE_AUTO_LOGIN))
            {
                Log.Helper.LOGV(this, "Attempting silent auto-login at resume");
                signIn(false);
            }
            else
            {
                Log.Helper.LOGV(this, "Silent auto-login disabled, Updating state as LOGGED_OUT at resume");
                updateState(State.LOGGED_OUT, null);
            }
        }
    }

    /**
     * Notifies only on a real change. Example: LOGGED_OUT to LOGGED_IN as player "A" notifies
     * once; LOGGED_IN "A" to LOGGED_IN "A" does nothing and keeps the old Player object; LOGGED_IN
     * "A" to LOGGED_IN "B" takes the account-switch branch and sends a logout notification
     * followed by a login notification.
     */
    private void updateState(State newState, Player newPlayer)
    {
        Log.Helper.LOGFUNC(this);

        // An empty string stands for no player so that equals works when either side is null.
        String oldPlayerId = (mPlayer != null) ? mPlayer.getPlayerId() : "";
        String newPlayerId = (newPlayer != null) ? newPlayer.getPlayerId() : "";

        if(mState != newState)
        {
            Log.Helper.LOGV(this,"Internal state changed.");
            mPlayer = newPlayer;
            mState = newState;
            sendStateChange();
        }
        else if (newState == State.LOGGED_IN && !oldPlayerId.equals(newPlayerId))
        {
            Log.Helper.LOGV(this,"Account switch from %s to %s, logout first before login",oldPlayerId,newPlayerId);

            // Both fields change before the notification runs, so the native side reads LOGGED_OUT
            // with no player.
            mPlayer = null;
            mState = State.LOGGED_OUT;
            // The native side reads the state when its notification runs, so the login waits
            // until the logout has been seen.
            FutureTask<Void> logoutSeen = new FutureTask<>(this::notifyStateChange, null);
            Utility.runOnWorkerThread(logoutSeen);
            try
            {
                // Blocks the calling thread until the logout notification has run; if it throws,
                // the error is logged and the switch to the new player still goes ahead.
                logoutSeen.get();
            }
            catch (Exception e)
            {
                Log.Helper.LOGW(this, "Logout notification failed: %s", e);
            }

            Log.Helper.LOGV(this,"Account switch login");
            mPlayer = newPlayer;
            mState = State.LOGGED_IN;
            sendStateChange();
        }
    }
    private void sendStateChange()
    {
        // Does not wait, so the native side reads whatever state is current when the worker runs.
        Utility.runOnWorkerThread(() -> notifyStateChange());
    }
    @Override
    public State getState()
    {
        Log.Helper.LOGPUBLICFUNC(this);
        return mState;
    }

    @Override
    @Deprecated
    public void login(ArrayList<String> scopes, RequestCallback onCompletion)
    {
        Log.Helper.LOGPUBLICFUNC(this);

        // Scopes only cause a warning; the call behaves exactly like login(callback).
        if (scopes != null && !scopes.isEmpty()) {
            Log.Helper.LOGW(this, "login(scopes, callback) is deprecated. Scopes are ignored for authentication in Play Games v2. Use login(callback) instead.");
        }
        
        login(onCompletion);
    }

    @Override
    public void login(RequestCallback onCompletion)
    {
        Log.Helper.LOGPUBLICFUNC(this);

        // An existing session answers at once with ACCOUNT_ALREADY_LOGGED_IN and does not touch
        // mLoginCallback.
        if (mState == State.LOGGED_IN)
        {
            Log.Helper.LOGW(this, "Already logged-in, return with no operation.");
            onCompletion.callback(null, new NimbleGoogleError(
                NimbleGoogleError.Code.ACCOUNT_ALREADY_LOGGED_IN, "Already logged-in, return with no operation."));
            return;
        }

        // Saved before signIn because the result arrives later in a task listener; on success the
        // callback receives null data and a null error, so user details must be fetched through
        // requestUserInfo.
        mLoginCallback = onCompletion;
        signIn(true);
    }

    @Override
    public void logout()
    {
        Log.Helper.LOGPUBLICFUNC(this);

        Persistence persistence = PersistenceService.getPersistenceForNimbleComponent(
            "com.ea.nimble.android.google", Persistence.Storage.DOCUMENT);
        // Overwriting the flag with null removes the stored true, so the next restore or resume
        // moves to LOGGED_OUT instead of trying silent sign-in.
        persistence.setValue(PERSISTENCE_KEY_ENABLE_AUTO_LOGIN, null);
        persistence.synchronize();

        // Only local state changes; the Games client is not signed out, so a later login may
        // succeed without any UI if isAuthenticated still reports true.
        updateState(State.LOGGED_OUT, null);
    }

    @Override
    public void requestUserInfo(RequestCallback onCompletion)
    {
        Log.Helper.LOGPUBLICFUNC(this);

        // Depends on mPlayer rather than mState; the two are set together in updateState.
        if (mPlayer != null)
        {
            // displayName is always present (possibly empty after safeString), while iconImageUri
            // and title are added only when available.
            Map<String, Object> userInfo = new HashMap<>();

            String playerId = mPlayer.getPlayerId();
            if (Utility.validString(playerId))
            {
                userInfo.put("playerId",playerId);
                userInfo.put("displayName", Utility.safeString(mPlayer.getDisplayName()));

                Uri iconImageUri = mPlayer.getIconImageUri();
                if (iconImageUri != null) {
                    userInfo.put("iconImageUri", iconImageUri.toString());
                }

                String title = mPlayer.getTitle();
                if (Utility.validString(title))
                {
                    userInfo.put("title", title);
                }

                onCompletion.callback(userInfo, null);
            }
            else
            {
                // this is an invalid player object
                onCompletion.callback(null, new NimbleGoogleError(
                    NimbleGoogleError.Code.INVALID_PLAYER_ID_FROM_GOOGLE, "PlayerId from google is invalid."));
            }
        }
        else
        {
            onCompletion.callback(null, new NimbleGoogleError(NimbleGoogleError.Code.ACCOUNT_LOGIN_REQUIRED,
                "User info not available."));
        }
    }

    @Override
    public void requestServerAuthCode(String serverClientId, RequestCallback onCompletion)
    {
        Log.Helper.LOGPUBLICFUNC(this);

        // Checks run in this order: login state, client id, request already in progress, then
        // activity; each early exit answers the caller directly.
        if (mState != State.LOGGED_IN)
        {
            Log.Helper.LOGV(this, "requestServerAuthCode, User is not logged in");
            onCompletion.callback(null, new NimbleGoogleError(NimbleGoogleError.Code.ACCOUNT_LOGIN_REQUIRED,
                "User is not logged in"));
            return;
        }

        if (serverClientId == null || serverClientId.isEmpty())
        {
            onCompletion.callback(null, new NimbleGoogleError(NimbleGoogleError.Code.GET_SERVER_AUTH_CODE_FAIL, "Invalid server client ID"));
            return;
        }

        if (mServerAuthCodeCallback != null)
        {
            onCompletion.callback(null, new NimbleGoogleError(NimbleGoogleError.Code.ACCOUNT_LOGIN_FAILED,
                "Server auth code request already in progress"));
            return;
        }

        // Set before the activity check so that even that failure goes through
        // completeServerAuthCode, which clears the guard.
        mServerAuthCodeCallback = onCompletion;

        Activity currentActivity = ApplicationEnvironment.getCurrentActivity();
        if (currentActivity == null)
        {
            Log.Helper.LOGW(this, "requestServerAuthCode() failed: no current activity");
            completeServerAuthCode(null, new NimbleGoogleError(NimbleGoogleError.Code.ACCOUNT_LOGIN_FAILED,
                "No activity available"));
            return;
        }

        GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(currentActivity);

        Log.Helper.LOGV(this, "Requesting server auth code with server client ID");
        // The false argument asks Play Games not to force a refresh token; a successful task whose
        // result is null is treated as a failure.
        gamesSignInClient.requestServerSideAccess(serverClientId, false).addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null)
            {
                Map<String, Object> authCode = new HashMap<>();
                authCode.put("serverAuthCode", task.getResult());
                completeServerAuthCode(authCode, null);
            }
            else
            {
                Exception ex = task.getException();
                String errorMsg = ex != null ?
                    "Failed to retrieve server auth code: " + ex.getMessage() :
                    "Failed to retrieve server auth code";
                completeServerAuthCode(null, new NimbleGoogleError(
                    NimbleGoogleError.Code.GET_SERVER_AUTH_CODE_FAIL, errorMsg));
            }
        });
    }

    /**
     * isInteractive true lets the user see the Play Games sign-in UI; false ends in failure
     * whenever the user is not already authenticated.
     */
    private void signIn(boolean isInteractive)
    {
        Activity currentActivity = ApplicationEnvironment.getCurrentActivity();
        if (currentActivity == null)
        {
            Log.Helper.LOGW(this, "signIn() failed: no current activity");
            handleSignInError(new NimbleGoogleError(NimbleGoogleError.Code.ACCOUNT_LOGIN_FAILED,
                "No activity available for sign-in"));
            return;
        }

        // Initializes the SDK with the application context before any client is created, on every
        // sign-in attempt.
        PlayGamesSdk.initialize(currentActivity.getApplicationContext());
        GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(currentActivity);

        // Asking isAuthenticated first lets an existing session go straight to loading the player
        // with no UI.
        gamesSignInClient.isAuthenticated().addOnCompleteListener(isAuthenticatedTask-> {
            if (isTaskAuthenticated(isAuthenticatedTask))
            {
                Log.Helper.LOGV(this, "Already authenticated, fetching player details");
                
                handleSignInSuccess(currentActivity);
            }
            else if (isInteractive)
            {
                Log.Helper.LOGV(this, "Not authed attempting interactive sign-in");
                gamesSignInClient.signIn().addOnCompleteListener(signInTask -> {
                    if (isTaskAuthenticated(signInTask))
                    {
                        Log.Helper.LOGV(this, "Interactive sign-in successful");

                        handleSignInSuccess(currentActivity);
                    }
                    else
                    {
                        // A cancelled task becomes ACCOUNT_LOGIN_CANCELLED; any other failure
                        // becomes ACCOUNT_LOGIN_FAILED, with the exception message when there is
                        // one.
                        if (signInTask.isCanceled()) {
                            handleSignInError(new NimbleGoogleError(
                                NimbleGoogleError.Code.ACCOUNT_LOGIN_CANCELLED, "User cancelled sign-in"));
                        } else {
                            Exception ex = signInTask.getException();
                            String errorMsg = ex != null ? 
                                "Interactive sign-in failed: " + ex.getMessage() :
                                "Interactive sign-in failed";
                            handleSignInError(new NimbleGoogleError(
                                NimbleGoogleError.Code.ACCOUNT_LOGIN_FAILED, errorMsg));
                        }
                    }
                });
            }
            else
            {
                Log.Helper.LOGV(this, "Cannot perform silent sign-in, interactive sign-in disabled");
                handleSignInError(new NimbleGoogleError(
                    NimbleGoogleError.Code.ACCOUNT_LOGIN_FAILED, "Unable to perform silent sign-in"));
            }
        });
    }

    /**
     * Helper to fetch current player and update state on successful sign-in.
     */
    private void handleSignInSuccess(Activity activity)
    {
        // A null client is reported as a sign-in failure rather than followed by a listener.
        PlayersClient playersClient = PlayGames.getPlayersClient(activity);
        if (playersClient == null) {
            handleSignInError(new NimbleGoogleError(
                NimbleGoogleError.Code.ACCOUNT_LOGIN_FAILED, "PlayersClient is null"));
            return;
        }

        playersClient.getCurrentPlayer().addOnCompleteListener(playerTask -> {
            if (playerTask.isSuccessful()) {
                handleSignInResult(playerTask.getResult(), null);
            } else {
                Exception ex = playerTask.getException();
                String errorMsg = ex != null ?
                    "Failed to load Player object: " + ex.getMessage() :
                    "Failed to load Player object";
                handleSignInError(new NimbleGoogleError(
                    NimbleGoogleError.Code.ACCOUNT_LOGIN_FAILED, errorMsg));
            }
        });
    }

    /**
     * Helper to handle sign-in error.
     */
    private void handleSignInError(Error error)
    {
        handleSignInResult(null, error);
    }

    /**
     * Success needs a non-null player with a valid id; then the auto-login flag is stored as true
     * and synchronized before the state changes. Any other case ends in LOGGED_OUT, and the
     * pending login callback receives the error, or null on success.
     */
    private void handleSignInResult(Player player, Error error) {

        Log.Helper.LOGFUNC(this);

        if (player != null && Utility.validString(player.getPlayerId())) {
            Log.Helper.LOGV(this, "Login successful");

            Persistence persistence = PersistenceService.getPersistenceForNimbleComponent(
                "com.ea.nimble.android.google", Persistence.Storage.DOCUMENT);
            persistence.setValue(PERSISTENCE_KEY_ENABLE_AUTO_LOGIN, true);
            persistence.synchronize();

            updateState(State.LOGGED_IN, player);
        }
        else {
            // If this is not populated the login didn't actually succeed
            if (error == null) {
                Log.Helper.LOGV(this, "Login succeeded without valid player data");
                error = new NimbleGoogleError(NimbleGoogleError.Code.ACCOUNT_LOGIN_FAILED,
                    "Login succeeded without valid player data");
            }

            Log.Helper.LOGW(this, "Login Error: " + error.toString());
            updateState(State.LOGGED_OUT, null);
        }

        if (mLoginCallback != null) {
            mLoginCallback.callback(null, error);
            mLoginCallback = null;
        }
    }
    /**
     * The field is cleared before the callback runs, so the callback can start a new request
     * without hitting the in-progress guard.
     */
    private void completeServerAuthCode(Map<String, Object> data, Error error)
    {
        RequestCallback callback = mServerAuthCodeCallback;
        mServerAuthCodeCallback = null;

        if (callback != null)
        {
            callback.callback(data, error);
        }
    }

    private boolean isTaskAuthenticated(Task<AuthenticationResult> task)
    {
        // Counts as authenticated only when the task succeeded, returned a result, and that result
        // reports isAuthenticated.
        return task.isSuccessful() && task.getResult() != null && task.getResult().isAuthenticated();
    }

    /**
     * Implemented in native code; called only from worker threads through sendStateChange and the
     * account-switch path in updateState.
     */
    private native void notifyStateChange();
}
