/*
 * Manages a Facebook login session for the component framework and answers callers through
 * RequestCallback. Nearly every method works on the Facebook SDK's static active session. setup
 * reopens a cached session without showing login UI, restore subscribes to activity events, and
 * the activity callbacks forward into a UiLifecycleHelper so that login results from Facebook
 * activities reach the session. login stores one pending callback, which the shared
 * SessionStatusChangeHandler answers when the session opens or fails; the handler also broadcasts
 * loggedIn or loggedOut notifications. Graph requests and app-request dialogs run on the main or
 * UI thread and answer their callbacks from SDK completion listeners.
 */
package com.ea.nimble;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.WebDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The implementation of the NimbleAndroidFacebookService interface.
 */
public class NimbleAndroidFacebook extends Component implements NimbleAndroidFacebookService, LogSource, IApplicationLifecycle.ActivityLifecycleCallbacks, IApplicationLifecycle.ActivityEventCallbacks
{
    /**
     * Used both as this component's log source title and as the tag for some static log calls in
     * the status handler.
     */
    private static final String TAG = "FBAuth2";
    /**
     * One handler instance, created in the constructor, is passed to every session open and to the
     * UiLifecycleHelper, so all session state changes go through the same code.
     */
    private Session.StatusCallback m_sessionStateChangeCallback;
    /**
     * Holds at most one pending login callback. A second login made while one is pending replaces
     * it, and the replaced callback is not called. It is read and cleared only while holding this
     * object's lock.
     */
    private RequestCallback m_loginCallback;
    /**
     * Stays null until the first onActivityCreated. Until then the other lifecycle forwards do
     * nothing.
     */
    private UiLifecycleHelper m_uiHelper;

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
        // Passes the result on so that a login finished in a Facebook activity can complete the
        // active session and reach the status handler.
        if (m_uiHelper != null)
        {
            m_uiHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onBackPressed()
    {
        return true;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
        // The helper is built once, bound to the first activity created, and that same instance is
        // reused for every later activity.
        if (m_uiHelper == null)
        {
            m_uiHelper = new UiLifecycleHelper(activity, m_sessionStateChangeCallback);
        }

        // Runs on each activity creation, including the first, so the saved session state in the
        // bundle is restored every time.
        m_uiHelper.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        if (m_uiHelper != null)
        {
            m_uiHelper.onDestroy();
        }
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        if (m_uiHelper != null)
        {
            m_uiHelper.onPause();
        }
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        if (m_uiHelper != null)
        {
            m_uiHelper.onResume();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
        if (m_uiHelper != null)
        {
            m_uiHelper.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    private static void initialize()
    {
        // Registers a new instance under the same id that getComponent looks up, so both must keep
        // using NIMBLE_ANDROID_FACEBOOK2_COMPONENT_ID.
        Base.registerComponent(new NimbleAndroidFacebook(), NIMBLE_ANDROID_FACEBOOK2_COMPONENT_ID);
    }

    public static NimbleAndroidFacebookService getComponent()
    {
        return (NimbleAndroidFacebookService)Base.getComponent(NIMBLE_ANDROID_FACEBOOK2_COMPONENT_ID);
    }

    public NimbleAndroidFacebook()
    {
        // The status handler must exist before setup, login or onActivityCreated pass it to the
        // SDK.
        m_sessionStateChangeCallback = new SessionStatusChangeHandler();
        m_loginCallback = null;
        m_uiHelper = null;
    }

    @Override
    public String getLogSourceTitle()
    {
        return TAG;
    }

    @Override
    public String getComponentId()
    {
        return NIMBLE_ANDROID_FACEBOOK2_COMPONENT_ID;
    }

    @Override
    public void setup()
    {
        // Log the version of the Facebook SDK being used.
        Log.Helper.LOGV(this, "Using Facebook SDK version " + Settings.getSdkVersion() + ".");

        // Restore the facebook connection using the current session if we are connected.
        Activity activity = ApplicationEnvironment.getCurrentActivity();
        // With the login-UI flag false, the SDK opens a session only from a cached token and shows
        // no login screen. If it opens, the handler broadcasts loggedIn.
        Session.openActiveSession(activity, false, m_sessionStateChangeCallback);
    }

    @Override
    public void restore()
    {
        // Without these registrations, the activity results and lifecycle events above are never
        // forwarded to the SDK helper.
        ApplicationLifecycle.getComponent().registerActivityEventCallbacks(this);
        ApplicationLifecycle.getComponent().registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void teardown()
    {
        Session session = Session.getActiveSession();
        if (session != null)
        {
            // A plain close keeps the cached token, unlike logout, so a later setup can restore
            // the session silently.
            session.close();
        }
    }

    @Override
    public State getState()
    {
        Session session = Session.getActiveSession();
        // A session that exists but is not opened, for example one that has only loaded a token,
        // counts as LOGGED_OUT.
        if (session == null || !session.isOpened())
        {
            return State.LOGGED_OUT;
        }
        else
        {
            return State.LOGGED_IN;
        }
    }

    @Override
    public void login(List<String> permissions, final RequestCallback callback)
    {
        Log.Helper.LOGV(this, "Called login...");

        // This lock is the same one the status handler takes, so storing m_loginCallback cannot
        // interleave with the handler answering and clearing it.
        synchronized(this)
        {
            // Open the active session, creating a new session if one isn't open.
            Session session = Session.getActiveSession();
            // If a session is already open no login is started, and this callback is answered at once.
            if (session == null || !session.isOpened())
            {
                if (session != null)
                {
                    // Detaches the shared handler from the stale session so that its later state
                    // changes cannot answer the callback stored next.
                    session.removeCallback(m_sessionStateChangeCallback);
                }

                // Stored before the open call, because the handler may be called during
                // openActiveSession itself.
                m_loginCallback = callback;

                Activity activity = ApplicationEnvironment.getCurrentActivity();
                // Here the login-UI flag is true, so the user may be shown a Facebook login with
                // the requested permissions. The result arrives later through the handler.
                Session.openActiveSession(activity, true, permissions, m_sessionStateChangeCallback);
            }
            else if (callback != null)
            {
                callback.callback(null, null);
            }
        }
    }

    @Override
    public void logout()
    {
        Log.Helper.LOGV(this, "Called logout...");

        synchronized(this)
        {
            // Destroy the active session if one exists.
            Session session = Session.getActiveSession();
            if (session != null)
            {
                Log.Helper.LOGVS("Facebook2", "Found a non-null session we are logging out of.");
                // Also clears the cached token, so setup's silent reopen will not find a session
                // afterwards. The close may fire a CLOSED state change that broadcasts loggedOut.
                session.closeAndClearTokenInformation();
                // Once this is null, getState reports LOGGED_OUT and getAccessToken returns null.
                Session.setActiveSession(null);
            }
        }
    }

    @Override
    public String getAccessToken()
    {
        Log.Helper.LOGV(this, "Called getAccessToken...");

        // Access the active session and return the access token.
        Session session = Session.getActiveSession();
        // Returns whatever the active session holds, even when getState reports LOGGED_OUT. It is
        // null when there is no active session.
        return session != null? session.getAccessToken() : null;
    }

    @Override
    public void sendAppRequest(final HashMap<String, String> params, final String message, final RequestCallback callback)
    {
        Log.Helper.LOGV(this, "Called sendAppRequest...");

        // Send the app request on the UI thread.
        ApplicationEnvironment.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	// Only allow sending of app requests if a session is currently open.
            	Session session = Session.getActiveSession();
                Activity activity = ApplicationEnvironment.getCurrentActivity();
            	// The state is checked when the runnable runs, not when sendAppRequest is called.
            	// If it is LOGGED_OUT, only a warning is logged and the callback is never called.
            	if (getState() == State.LOGGED_IN)
            	{
            		// Add parameters given by custom dictionary params.
            		Bundle parameters = new Bundle();
            		// Caller entries are copied first, then "message" is written. So if params
            		// contains a "message" key, the message argument replaces its value.
            		for (Map.Entry<String, String> entry : params.entrySet())
            		{
            			parameters.putString(entry.getKey(), entry.getValue());
            		}

            		// Add the message to the dialog.
                    parameters.putString("message", message);

                    // Display the app request dialog.
                    WebDialog.Builder builder = new WebDialog.Builder(activity, session, "apprequests", parameters);

                    // Check if we should call the callback on dismiss of the dialog.
                    if (callback != null)
                    {
                        // With no callback, the dialog is shown without a completion listener.
                        builder.setOnCompleteListener(new WebDialog.OnCompleteListener() {

                            @Override
                            public void onComplete(Bundle values, FacebookException error) {

                                // Check for errors.
                                Error nimbleError = null;
                                // An SDK exception takes priority. Otherwise a null or empty
                                // result bundle is also reported as an error. The values
                                // themselves are never passed on, because the callback always
                                // receives null values.
                                if (error != null)
                                {
                                    nimbleError = new Error(Error.Code.UNKNOWN, "Request failed", error);
                                }
                                else if (values == null || values.size() == 0)
                                {
                                    // Empty response.
                                    nimbleError = new Error(Error.Code.UNKNOWN, "Empty response");
                                }

                                // Call our callback.
                                callback.callback(null, nimbleError);
                            }
                        });
                    }

                    WebDialog dialog = builder.build();
                    Window dialog_window = dialog.getWindow();
                    // The fullscreen flag is set on the dialog's window after build and before
                    // show.
                    dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    dialog.show();
            	}
            	else
            	{
            		// Reached when the session is not open. No callback is made on this path.
            		Log.Helper.LOGW(this, "Unable to present app request dialog as there is no currently active session.");
            	}
            }
        });
    }

    @Override
    public void requestUserInfo(HashMap<String, String> params, RequestCallback callback)
    {
        Log.Helper.LOGV(this, "Called getUserInfo...");

        // Send the request.
        sendGraphRequest("/me", params, "GET", callback);
    }

    @Override
    public void requestFriends(HashMap<String, String> params, RequestCallback callback)
    {
        Log.Helper.LOGV(this, "Called getFriends...");

        // Send the request.
        sendGraphRequest("/me/friends", params, "GET", callback);
    }

    /**
     * The caller's thread checks the session state, then the request is built and run on the main
     * thread. params must be non-null, because its entries are iterated there. httpMethod is
     * compared case-sensitively.
     */
    private void sendGraphRequest(final String path, final HashMap<String, String> params, final String httpMethod, final RequestCallback callback)
    {
        // Ensure we have active session to send the request from.
    	if (getState() == State.LOGGED_OUT)
    	{
            // On this path the callback runs synchronously on the caller's thread, with null data.
            Log.Helper.LOGD(this, "Unable to send FB Graph request to " + path + " as there is no currently active session.");

            // Call our callback if one was given.
            if (callback != null)
            {
                callback.callback(null, new Error(Error.Code.UNKNOWN, "Request failed as there is no active session."));
            }
    	}
    	else
    	{
            // Handle request on the main thread.
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    // Access the active session.
                    // NOTE: This assumes we're logged in correctly - which an outside caller should ensure.
                    Session session = Session.getActiveSession();

                    // Create the request.
                    Request request = Request.newGraphPathRequest(session,
                        path, new Request.Callback() {

                            @Override
                            public void onCompleted(Response response) {

                                // Was there an error?
                                Error nimbleError = null;
                                // Stays null unless the response carries no error. A null response
                                // therefore gives the callback null data and a null error.
                                Map<String, Object> data = null;
                                if (response != null)
                                {
                                    if (response.getError() != null)
                                    {
                                        // The SDK's exception is kept as the cause of the error
                                        // that is passed to the callback.
                                        nimbleError = new Error(Error.Code.UNKNOWN, "Request failed.", response.getError().getException());

                                        Log.Helper.LOGDS("Facebook2", "Response of FB Graph request to " + path + " failed due to error: " + nimbleError.getMessage());
                                    }
                                    else
                                    {
                                        // The graph object is flattened into a map, which becomes
                                        // the callback's values argument.
                                        data = response.getGraphObject().asMap();

                                        Log.Helper.LOGDS("Facebook2", "Response of FB Graph request " + path + " returned with data: " + data.toString());
                                    }
                                }

                                // Call our callback if one was given.
                                if (callback != null)
                                {
                                    callback.callback(data, nimbleError);
                                }
                            }
                    });

                    // Attach parameters.
                    Bundle parameters = new Bundle();
                    // Every parameter is sent as a string in the request bundle.
                    for (Map.Entry<String, String> entry : params.entrySet())
                    {
                        parameters.putString(entry.getKey(), entry.getValue());
                    }
                    // The parameters are attached after the request is built, and before the HTTP
                    // method is chosen and the request sent.
                    request.setParameters(parameters);

                    // Add the HTTP method type to be used for the request.
                    if (httpMethod.equals("GET"))
                    {
                        // For example, requestUserInfo passes "GET", so /me is fetched with an
                        // HTTP GET.
                        request.setHttpMethod(HttpMethod.GET);
                    }
                    else if (httpMethod.equals("POST"))
                    {
                        request.setHttpMethod(HttpMethod.POST);
                    }
                    else if (httpMethod.equals("DELETE"))
                    {
                        request.setHttpMethod(HttpMethod.DELETE);
                    }
                    else
                    {
                        Log.Helper.LOGWS("Facebook2", "Unable to send FB Graph request to " + path + " due to an invalid HTTP method type.");
                        // Returns before executeAsync, so an unrecognised method such as "get" or
                        // "PUT" sends nothing and the callback is never called.
                        return;
                    }

                    // Send the request.
                    request.executeAsync();
                }
            });
    	}
    }

    // This is a simple call handler for the change in status of the current open Facebook session.
    private class SessionStatusChangeHandler implements Session.StatusCallback
    {
        @Override
        public void call(Session session, SessionState state, Exception exception)
        {
            // The component's lock, which login and logout also hold around the login callback.
            synchronized(NimbleAndroidFacebook.this)
            {
                // Runs for every state change of any session this handler is attached to,
                // including silent reopens from setup.
                Log.Helper.LOGVS("Facebook2", "Detected a session status change to " + state);

                // Build the notification that we're going to broadcast.
                HashMap<String, String> userInfo = new HashMap<String, String>();
                // Set only for the open and closed states, so CLOSED_LOGIN_FAILED answers the
                // login callback but broadcasts nothing.
                boolean doBroadcast = false;

                // Handle the state.
                switch (state)
                {
                    // A token refresh is reported the same way as a fresh login.
                    case OPENED:
                    case OPENED_TOKEN_UPDATED:
                        Log.Helper.LOGVS(TAG, "User has logged in to FB.");
                        userInfo.put("status", "loggedIn");
                        doBroadcast = true;
                        break;

                    // Reached both by logout and by teardown closing the session.
                    case CLOSED:
                        Log.Helper.LOGVS(TAG, "User has logged out of FB.");
                        userInfo.put("status", "loggedOut");
                        doBroadcast = true;
                        break;

                    // Falls through to the callback step with no status set, and the error is
                    // forced below.
                    case CLOSED_LOGIN_FAILED:
                        break;

                    // Intermediate states such as opening return here without answering the
                    // pending login callback, which waits for a later open or failed state.
                    default:
                        return;
                }

                // Perform the callback.
                if (m_loginCallback != null)
                {
                    Error error = null;
                    // For example, an OPENED state arriving with an exception is still reported as
                    // a failed login.
                    if (exception != null || state == SessionState.CLOSED_LOGIN_FAILED)
                    {
                        error = new Error(Error.Code.UNKNOWN, "Login failed", exception);
                    }

                    m_loginCallback.callback(null, error);
                    // Clearing the callback here means each stored login callback is called at
                    // most once.
                    m_loginCallback = null;
                }

                // If something happened, then broadcast out a notification so others are aware of the change.
                if (doBroadcast)
                {
                    // userInfo carries a single "status" key, with the value loggedIn or
                    // loggedOut.
                    Utility.sendBroadcast(NIMBLE_FACEBOOK2_NOTIFICATION_STATE_CHANGED, userInfo);
                }

                // Display additional information depending on the state change.
                if (state == SessionState.OPENED || state == SessionState.CLOSED || state == SessionState.OPENED_TOKEN_UPDATED)
                {
                    // This runs after the broadcast has been sent, so these writes do not change
                    // the notification already sent.
                    if (state == SessionState.OPENED)
                    {
                        Log.Helper.LOGDS(TAG, "User has logged in to FB successfully.");
                        userInfo.put("status", "loggedIn");
                    }
                    else if (state == SessionState.CLOSED)
                    {
                        Log.Helper.LOGDS(TAG, "User has logged out of FB successfully.");
                        userInfo.put("status", "loggedOut");
                    }
                }
            }
        }
    }
}
