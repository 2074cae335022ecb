/*
 * Stand-in for the Facebook SDK's Session (the old Session API of a sign-in service), called
 * members only. A login starts a login activity for result; its result, handed over by
 * UiLifecycleHelper, opens the session with the access token that it carries (RESULT_OK) or fails
 * the login. The token is cached in the app's preferences, so that a session reopens from it
 * without UI, until closeAndClearTokenInformation().
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class Session
{
    public interface StatusCallback
    {
        public void call(Session session, SessionState state, Exception exception);
    }

    /**
     * The login activity: its request code, its action and the token extra of its result.
     */
    public static final int LOGIN_REQUEST_CODE = 0xfb01;
    public static final String LOGIN_ACTION = "com.facebook.LOGIN";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";

    private static final String CACHE_NAME = "com.facebook.stand-in.session";
    private static final String CACHE_TOKEN = "accessToken";

    private static Session s_activeSession;

    private final Context m_context;
    private final List<StatusCallback> m_callbacks = new ArrayList<>();
    private SessionState m_state = SessionState.CREATED;
    private String m_accessToken;

    private Session(Context context)
    {
        m_context = context.getApplicationContext();
    }

    public static Session getActiveSession()
    {
        return s_activeSession;
    }

    public static void setActiveSession(Session session)
    {
        s_activeSession = session;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback)
    {
        return openActiveSession(activity, allowLoginUI, new ArrayList<String>(), callback);
    }

    /**
     * Opens a new active session from the cached token; without one, it starts the login activity
     * when allowLoginUI, and otherwise opens nothing and returns null.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions,
                                            StatusCallback callback)
    {
        String cachedToken = cache(activity).getString(CACHE_TOKEN, null);
        if (cachedToken == null && !allowLoginUI)
        {
            return null;
        }
        Session session = new Session(activity);
        setActiveSession(session);
        session.addCallback(callback);
        if (cachedToken != null)
        {
            session.m_accessToken = cachedToken;
            session.changeState(SessionState.OPENED, null);
        }
        else
        {
            session.changeState(SessionState.OPENING, null);
            Intent login = new Intent(LOGIN_ACTION).putStringArrayListExtra("permissions", new ArrayList<>(permissions));
            activity.startActivityForResult(login, LOGIN_REQUEST_CODE);
        }
        return session;
    }

    /**
     * Takes the login activity's result; returns whether it was the login's.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
        if (requestCode != LOGIN_REQUEST_CODE || m_state != SessionState.OPENING)
        {
            return false;
        }
        String token = data != null ? data.getStringExtra(EXTRA_ACCESS_TOKEN) : null;
        if (resultCode == Activity.RESULT_OK && token != null)
        {
            m_accessToken = token;
            cache(m_context).edit().putString(CACHE_TOKEN, token).apply();
            changeState(SessionState.OPENED, null);
        }
        else
        {
            changeState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException(
                resultCode == Activity.RESULT_OK ? "No access token" : "Login cancelled"));
        }
        return true;
    }

    public boolean isOpened()
    {
        return m_state == SessionState.OPENED || m_state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public String getAccessToken()
    {
        return m_accessToken;
    }

    public void addCallback(StatusCallback callback)
    {
        if (!m_callbacks.contains(callback))
        {
            m_callbacks.add(callback);
        }
    }

    public void removeCallback(StatusCallback callback)
    {
        m_callbacks.remove(callback);
    }

    /**
     * Closes the session; the cached token stays for the next open.
     */
    public void close()
    {
        if (m_state == SessionState.OPENING || isOpened())
        {
            changeState(SessionState.CLOSED, null);
        }
    }

    public void closeAndClearTokenInformation()
    {
        cache(m_context).edit().remove(CACHE_TOKEN).apply();
        m_accessToken = null;
        close();
    }

    private void changeState(SessionState state, Exception exception)
    {
        m_state = state;
        for (StatusCallback callback : new ArrayList<>(m_callbacks))
        {
            callback.call(this, state, exception);
        }
    }

    private static SharedPreferences cache(Context context)
    {
        return context.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE);
    }
}
