/*
 * Wraps the Facebook Android SDK behind IFacebook: login and logout through LoginManager, Graph
 * API queries, app invite dialogs, and reads of the current access token and profile. restore
 * registers the component for activity lifecycle and activity result events. onActivityCreated
 * then initializes the SDK and creates the CallbackManager that login and invite dialog results
 * are routed through, and onActivityResult forwards results to it. One pending login callback is
 * held in a field and cleared once the login outcome is delivered, and login state changes are
 * announced by broadcasting a status map. Graph requests are built on the main looper, and their
 * results reach callers on an AsyncTask background thread.
 */
package com.ea.nimble;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FacebookImpl extends Component implements IFacebook, LogSource, IApplicationLifecycle.ActivityLifecycleCallbacks, IApplicationLifecycle.ActivityEventCallbacks
{
    /**
     * Created anew on each onActivityCreated and null until then, so onActivityResult drops
     * results that arrive before any activity has been created; invite dialogs also register with
     * it.
     */
    private CallbackManager m_callbackManager = null;
    /**
     * Pending login callback, set by login and invoked at most once by the registered login
     * callback before being cleared, so a later login result never reaches an earlier caller; a
     * second login before the result arrives replaces it.
     */
    private RequestCallback m_loginCallback = null;

    @Override
    public String getLogSourceTitle()
    {
        return "FB-Android";
    }

    @Override
    public String getComponentId()
    {
        return "com.ea.nimble.facebook";
    }
    
    @Override
    protected void setup()
    {
        Log.Helper.LOGV(this, "Using Facebook SDK version "+FacebookSdk.getSdkVersion()+".");
    }
    
    @Override
    public void restore()
    {
        // Registering for both event kinds is what delivers onActivityCreated and onActivityResult
        // to this component; cleanup removes both registrations.
        ApplicationLifecycle.getComponent().registerActivityEventCallbacks(this);
        ApplicationLifecycle.getComponent().registerActivityLifecycleCallbacks(this);
    }

    @Override
    protected void cleanup()
    {
        ApplicationLifecycle.getComponent().unregisterActivityLifecycleCallbacks(this);
        ApplicationLifecycle.getComponent().unregisterActivityEventCallbacks(this);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
        if(m_callbackManager != null)
        {
            m_callbackManager.onActivityResult( requestCode, resultCode, data );
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
        // Initialization must come before creating the CallbackManager and using LoginManager;
        // login polls FacebookSdk.isInitialized, which can only become true once this has run.
        FacebookSdk.sdkInitialize(activity.getApplicationContext());

        // Each created activity gets a fresh manager, and re-registering on the LoginManager
        // singleton points login results at the newest one.
        m_callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(m_callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.Helper.LOGV(this, "Login success");
                        // Locks the outer instance, the same monitor login and logout use, so
                        // delivering and clearing the pending callback does not interleave with a
                        // logout broadcast or a new login request.
                        synchronized (FacebookImpl.this)
                        {
                            HashMap<String, String> userInfo = new HashMap<String, String>();
                            userInfo.put("status", "loggedIn");

                            // Listeners see "loggedIn" here; logout sends the same notification
                            // name with "loggedOut".
                            Utility.sendBroadcast("nimble.notification.facebook.statuschanged", userInfo);

                            if (m_loginCallback != null) {
                                // Success carries no payload; callers read the new session through
                                // getAccessToken, hasOpenSession or getGraphUser.
                                m_loginCallback.callback(null, null);
                                m_loginCallback = null;
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                        synchronized (FacebookImpl.this) {
                            Log.Helper.LOGV(this, "Login canceled");
                            if (m_loginCallback != null) {
                                // Cancellation is reported with NETWORK_OPERATION_CANCELLED rather
                                // than UNKNOWN, so callers can tell a user cancel from a failure.
                                Error err = new Error(Error.Code.NETWORK_OPERATION_CANCELLED, "User canceled", null);
                                m_loginCallback.callback(null, err);
                                m_loginCallback = null;
                            }
                        }
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Log.Helper.LOGV(this, "Login failed");
                        synchronized (FacebookImpl.this)
                        {
                            if (m_loginCallback != null) {
                                // The SDK exception is kept as the cause so callers can inspect
                                // the underlying failure.
                                Error err = new Error(Error.Code.UNKNOWN, "Login failed", e);
                                m_loginCallback.callback(null, err);
                                m_loginCallback = null;
                            }
                        }
                    }
                });
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent)
    {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
    }

    @Override
    public boolean onBackPressed()
    {
        return true;
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
    }

    @Override
    public void login(List<String> permissions, RequestCallback callback)
    {
        Log.Helper.LOGV(this, "Called login...");
        // Stored before the SDK is ready; the outcome comes back later through the login callback
        // registered in onActivityCreated.
        m_loginCallback = callback;

        // Polls every 10 ms until onActivityCreated has initialized the SDK, blocking the calling
        // thread meanwhile; an interrupt is swallowed and polling continues.
        while (!FacebookSdk.isInitialized())
        {
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
            }
        }

        synchronized (this)
        {
            // Opens the login UI on the current activity; its result returns through
            // onActivityResult into m_callbackManager.
            LoginManager.getInstance().logInWithReadPermissions(ApplicationEnvironment.getCurrentActivity(), permissions);
        }
    }

    @Override
    public void logout()
    {
        Log.Helper.LOGV(this, "Called logout...");
        synchronized (this)
        {
            // Clearing the token and profile as well makes hasOpenSession false and getGraphUser
            // return null immediately after this call.
            LoginManager.getInstance().logOut();
            AccessToken.setCurrentAccessToken(null);
            Profile.setCurrentProfile(null);

            HashMap<String, String> userInfo = new HashMap<String, String>();
            userInfo.put("status", "loggedOut");

            Utility.sendBroadcast("nimble.notification.facebook.statuschanged", userInfo);
        }
    }

    /**
     * Checks the session on the calling thread, then posts construction of the Graph request to
     * the main looper; the callback may be null, in which case results are only logged.
     */
    private void sendGraphRequest(final String path, final HashMap<String, String> params,
            final String httpMethod,
            final RequestCallback callback)
    {
        // Without a valid token the request is never built and the callback runs synchronously on
        // the caller's thread with an UNKNOWN error.
        if (!hasOpenSession())
        {
            Log.Helper.LOGD(this, "Unable to send FB Graph request to " + path + " as there is no currently active session.");

            if (callback != null)
                callback.callback(null, new Error(Error.Code.UNKNOWN, "Request failed as there is no active session."));
        }
        else
        {
            Handler mainHandler = new Handler(Looper.getMainLooper());

            mainHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    // Copies each string parameter into the Bundle the SDK expects; a null map
                    // yields an empty Bundle, and a map {"limit":"25"} yields a Bundle with limit
                    // set to "25".
                    Bundle parameters = new Bundle();
                    if (params != null)
                    {
                        for (Map.Entry<String, String> entry : params.entrySet())
                        {
                            parameters.putString(entry.getKey(), entry.getValue());
                        }
                    }

                    // The access token is read when the posted task runs on the main thread, not
                    // when sendGraphRequest was called.
                    GraphRequest request = new GraphRequest(
                            AccessToken.getCurrentAccessToken(),
                            path,
                            parameters,
                            HttpMethod.GET, // Query calls are made by GET
                            new GraphRequest.Callback() {
                                @Override
                                public void onCompleted(GraphResponse response)
                                {
                                    Error error = null;
                                    // A Graph error becomes an UNKNOWN error carrying the SDK
                                    // exception as its cause; a successful response is only logged
                                    // here.
                                    if (response != null)
                                    {
                                        if (response.getError() != null)
                                        {
                                            error = new Error(Error.Code.UNKNOWN, "Request failed.",
                                                    response.getError().getException());
                                            Log.Helper.LOGDS("Facebook", "Response of FB Graph request to " + path + " failed due to error: "
                                                    + error.getMessage());
                                        }
                                        else
                                        {
                                            Log.Helper.LOGDS("Facebook", "Response of FB Graph request " + path
                                                    + " returned with data: " + response.getJSONObject());
                                        }
                                    }

                                    if (callback != null) {
                                        final Error finalError = error;
                                        // The caller's callback runs on an AsyncTask background
                                        // thread rather than the main thread, so it must not touch
                                        // UI directly; it receives the raw response text, with a
                                        // null error on success.
                                        AsyncTask.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                callback.callback(response.getRawResponse(), finalError);
                                            }
                                        });
                                    }
                                }
                            }
                    );

                    // Sends the request without blocking the main thread; onCompleted above runs
                    // when the response arrives.
                    request.executeAsync();
                }
            });
        }
    }

    @Override
    public void requestUserInfo(HashMap<String, String> queryParams, final RequestCallback callback)
    {
        Log.Helper.LOGV(this, "Called getUserInfo...");

        HashMap<String, String> params = queryParams;
        // Set default field query, keeping the caller's other parameters
        if (queryParams == null || !queryParams.containsKey("fields"))
        {
            // Copies rather than edits the caller's map, so their map is unchanged; for example
            // {"locale":"en_US"} becomes a new map holding locale plus the default fields, while a
            // caller that supplies "fields" has its map passed through as is.
            params = queryParams == null ? new HashMap<String, String>() : new HashMap<String, String>(queryParams);
            params.put("fields", "id, email, name, first_name, last_name, gender, link, locale, timezone, updated_time, verified");
        }

        sendGraphRequest("/me", params, "GET", callback);
    }

    @Override
    public void requestFriends(HashMap<String, String> params, RequestCallback callback)
    {
        Log.Helper.LOGV(this, "Called getFriends...");
        // Parameters go through unchanged; null means no query parameters at all.
        sendGraphRequest("/me/friends", params, "GET", callback);
    }

    @Override
    public void sendAppRequest(final HashMap<String, String> params, String message, final RequestCallback callback)
    {
        Log.Helper.LOGV(this, "Called sendAppRequest...");
        // The dialog has to be created and shown on the UI thread, so the session check also runs
        // there and even the no-session error reaches the callback on the UI thread.
        ApplicationEnvironment.getCurrentActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (hasOpenSession()) {
                    AppInviteDialog requestDialog = new AppInviteDialog(ApplicationEnvironment.getCurrentActivity());
                    // Registering with m_callbackManager lets the dialog's result arrive through
                    // onActivityResult like a login result.
                    requestDialog.registerCallback(
                            m_callbackManager,
                            new FacebookCallback<AppInviteDialog.Result>() {

                                @Override
                                public void onSuccess(AppInviteDialog.Result result) {
                                    if (callback != null)
                                        callback.callback(null, null);
                                }

                                @Override
                                public void onCancel() {
                                    if (callback != null) {
                                        // Unlike login, a cancelled invite is reported with
                                        // UNKNOWN rather than a cancellation code.
                                        Error err = new Error(Error.Code.UNKNOWN, "User canceled request", null);
                                        callback.callback(null, err);
                                    }
                                }

                                @Override
                                public void onError(FacebookException e) {
                                    if (callback != null) {
                                        Error err = null;
                                        // With a null exception err stays null, so the caller
                                        // receives (null, null), the same as a success.
                                        if (e != null) {
                                            err = new Error(Error.Code.UNKNOWN, "Request failed", e);
                                        }
                                        callback.callback(null, err);
                                    }
                                }
                            }
                    );

                    String appLink;
                    // params is read without a null check and must not be null. "appLinkURL"
                    // overrides the link. Otherwise the link is a store page URL built from the
                    // app's package name.
                    if (params.containsKey("appLinkURL")) {
                        appLink = params.get("appLinkURL");
                    } else {
                        appLink = "http://play.google.com/store/apps/details?id=" + ApplicationEnvironment.getCurrentActivity().getPackageName();
                    }

                    // The preview image comes from "appInvitePreviewImageURL"; when that key is
                    // absent the builder is given null.
                    AppInviteContent content =
                            new AppInviteContent.Builder()
                                    .setApplinkUrl(appLink)
                                    .setPreviewImageUrl(params.get("appInvitePreviewImageURL"))
                                    .build();

                    requestDialog.show(content);
                } else {
                    Log.Helper.LOGW(this, "Unable to send FB App Request as there is no currently active session.");

                    if (callback != null)
                        callback.callback(null, new Error(Error.Code.UNKNOWN, "Request failed as there is no active session.", null));
                }
            }
        });
    }

    @Override
    public boolean hasOpenSession()
    {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // An expired token counts as no session; Graph requests and invites are both gated on this
        // check.
        return (accessToken != null && !accessToken.isExpired());
    }

    @Override
    public String getAccessToken()
    {
        Log.Helper.LOGV(this, "Called getAccessToken...");
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Returns null when no token exists, e.g. before login or after logout; the two getters
        // below follow the same rule.
        return accessToken != null ? accessToken.getToken() : null;
    }

    @Override
    public Date getTokenExpirationDate()
    {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null ? accessToken.getExpires() : null;
    }

    @Override
    public String getApplicationId()
    {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null ? accessToken.getApplicationId() : null;
    }

    @Override
    public void refreshToken()
    {
        // Starts an asynchronous refresh and returns at once; the refreshed token shows up in the
        // getters only after the SDK completes it.
        AccessToken.refreshCurrentAccessTokenAsync();
    }

    @Override
    public Map<String, Object> getGraphUser()
    {
        // Built from the SDK's cached profile without any network call; returns null when no
        // profile is set, as after logout.
        Profile profile = Profile.getCurrentProfile();
        Map<String, Object> profileMap = null;

        if(profile != null)
        {
            profileMap = new HashMap<String, Object>();
            profileMap.put("first_name", profile.getFirstName());
            profileMap.put("last_name", profile.getLastName());
            profileMap.put("link", profile.getLinkUri());
            // The avatar is a picture path on the Graph host built from the profile id, so id
            // "1234" gives a path ending in "/1234/picture".
            profileMap.put("avatar", "https://graph.facebook.com/" + profile.getId() + "/picture");
            profileMap.put("id", profile.getId());
        }

        return profileMap;
    }

    @Override
    public void retrieveFriends(final int offset, final int limit, final FacebookFriendsCallback callback)
    {
        // Offset and limit are sent as decimal strings; offset 20 with limit 10 asks for up to 10
        // friends after the first 20.
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("offset", "" + offset);
        param.put("limit", "" + limit);
        param.put("fields", "name, id, picture.type(normal)");

        // Goes through the same session check as other Graph calls; without a session the error
        // branch below receives that failure.
        sendGraphRequest("/me/friends", param, "GET", 
                new IFacebook.RequestCallback()
                {
                    @Override
                    public void callback(String response, Error error)
                    {
                        JSONArray friendsList = null;
                        Error nimError = null;
                        if(error != null)
                        {
                            // Every error from sendGraphRequest, including the no-session case, is
                            // mapped to FBSERVER_ERROR with the original error's text.
                            nimError = new NimbleFacebookError(NimbleFacebookError.Code.FBSERVER_ERROR,
                                    error.toString());
                        }
                        else
                        {
                            try
                            {
                                // Expects a top-level object holding a "data" array; malformed
                                // text or a missing key yields RESPONSE_PARSE_ERROR and a null
                                // list.
                                JSONObject data = new JSONObject(response);
                                friendsList = data.getJSONArray("data");
                            } 
                            catch (JSONException e)
                            {
                                Log.Helper.LOGE(this, "JSON Exception encountered when parsing the facebook FQL query");
                                nimError = new NimbleFacebookError(NimbleFacebookError.Code.RESPONSE_PARSE_ERROR, e.toString());
                            }
                        }

                        // Called exactly once with either the list or an error, never both; the
                        // callback is invoked directly and must not be null.
                        callback.callback(Facebook.getComponent(), friendsList, nimError);
                    }
                }
        );
    }
}
