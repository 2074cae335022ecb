/*
 * Stand-in for the Facebook SDK's UiLifecycleHelper (a sign-in service), called members only. It
 * hands the login activity's result to the active session, and adds its callback to the active
 * session when the activity is created or resumed; the rest of the lifecycle has nothing to do in
 * the stand-in.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper
{
    private final Activity m_activity;
    private final Session.StatusCallback m_callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback)
    {
        m_activity = activity;
        m_callback = callback;
    }

    public void onCreate(Bundle savedInstanceState)
    {
        addCallbackToActiveSession();
    }

    public void onResume()
    {
        addCallbackToActiveSession();
    }

    public void onPause()
    {
    }

    public void onDestroy()
    {
    }

    public void onSaveInstanceState(Bundle outState)
    {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Session session = Session.getActiveSession();
        if (session != null)
        {
            session.onActivityResult(m_activity, requestCode, resultCode, data);
        }
    }

    private void addCallbackToActiveSession()
    {
        Session session = Session.getActiveSession();
        if (session != null)
        {
            session.addCallback(m_callback);
        }
    }
}
