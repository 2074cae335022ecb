package com.ea.nimble;

import java.util.ArrayList;
import java.util.Map;

/**
 * The Google Play Games sign-in component that the game's native code calls.
 */
public interface INimbleAndroidGoogleService
{
    public enum State
    {
        INITIALIZING,
        DISABLED,
        LOGGED_IN,
        LOGGED_OUT
    }

    public interface RequestCallback
    {
        /**
         * data holds the request's result; error is non-null when it failed.
         */
        public void callback(Map<String, Object> data, Error error);
    }

    public State getState();

    @Deprecated
    public void login(ArrayList<String> scopes, RequestCallback onCompletion);

    public void login(RequestCallback onCompletion);

    public void logout();

    public void requestUserInfo(RequestCallback onCompletion);

    public void requestServerAuthCode(String serverClientId, RequestCallback onCompletion);
}
