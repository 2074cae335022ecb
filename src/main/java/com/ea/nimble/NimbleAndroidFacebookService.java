package com.ea.nimble;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is the main interface for the Nimble Facebook component.
 */
public interface NimbleAndroidFacebookService
{
    /**
     * Defines the possible state of the Facebook authentication service.
     */
    public enum State {
        /**
         * In this implementation, LOGGED_IN holds only while the active session is opened.
         */
        LOGGED_IN,
        LOGGED_OUT
    };

    // Component id.
    public static final String NIMBLE_ANDROID_FACEBOOK2_COMPONENT_ID = "com.ea.nimble.android.facebook2";

    // Constants for sending out a notification within the core layer.
    public static final String NIMBLE_FACEBOOK2_NOTIFICATION_STATE_CHANGED   = "com.ea.nimble.facebook2.notification.stateChanged";

    /**
     * A simple callback to alert listeners of a request status update.
     */
    public interface RequestCallback
    {
        /**
         * Graph requests pass the response data as values, while login and app requests always
         * pass null. error is non-null when a request or login fails.
         */
        public void callback(Map<String, Object> values, Error error);
    }

    /**
     * Returns the authentication state of the Facebook component.
     * @return the authentication state of the Facebook component.
     */
    public State getState();

    /**
     * Tells the Facebook component to log in using the given permissions, calling the callback with the result.
     */
    public void login(List<String> permissions, RequestCallback callback);

    /**
     * Tells the Facebook component to log out.
     */
    public void logout();

    /**
     * Returns the access token of the currently logged in user.
     * @return an access token of the user, if one exists. Otherwise null is returned.
     */
    public String getAccessToken();
    
    /**
     * Sends an app request to other users.
     */
    public void sendAppRequest(HashMap<String, String> params, String message, RequestCallback callback);

    /**
     * Requests the user data.
     */
    public void requestUserInfo(HashMap<String, String> params, RequestCallback callback);

    /**
     * Requests the friends of the currently logged in user.
     */
    public void requestFriends(HashMap<String, String> params, RequestCallback callback);
}
