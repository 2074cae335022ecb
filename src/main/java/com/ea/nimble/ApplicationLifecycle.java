/*
 * Holds a single instance with two registration lists. Lifecycle callbacks are recorded and also
 * registered with the Application that Base.attach supplied, so registering before attach, or
 * after detach, fails on the null m_application. Activity events passed in by MainActivity are
 * delivered in a loop to each event callback. detach() ends both kinds of registration.
 */
package com.ea.nimble;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Lifecycle callbacks are registered with the game's Application, which delivers them; the game's
 * activity hands its events here, and they go to every registered ActivityEventCallbacks.
 */
public class ApplicationLifecycle implements IApplicationLifecycle
{
    private static final ApplicationLifecycle s_instance = new ApplicationLifecycle();

    /**
     * With copy-on-write lists, a loop walks a snapshot of the list. That lets detach() remove
     * entries while it iterates, and lets a callback unregister itself during dispatch.
     */
    private final List<ActivityLifecycleCallbacks> m_lifecycleCallbacks = new CopyOnWriteArrayList<>();
    private final List<ActivityEventCallbacks> m_eventCallbacks = new CopyOnWriteArrayList<>();
    private Application m_application;

    public static ApplicationLifecycle getComponent()
    {
        return s_instance;
    }

    /**
     * Base attaches the game's Application when it starts.
     */
    void attach(Application application)
    {
        m_application = application;
    }

    /**
     * Base detaches when it tears down: every registration ends.
     */
    void detach()
    {
        // Each unregister call removes the entry from this list and from the Application, so the
        // list is empty when the loop ends.
        for (ActivityLifecycleCallbacks callbacks : m_lifecycleCallbacks)
        {
            unregisterActivityLifecycleCallbacks(callbacks);
        }
        m_eventCallbacks.clear();
        m_application = null;
    }

    @Override
    public void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacks callbacks)
    {
        m_lifecycleCallbacks.add(callbacks);
        // Each callback is also kept in this component's own list so that detach() can find and
        // unregister it later.
        m_application.registerActivityLifecycleCallbacks(callbacks);
    }

    @Override
    public void unregisterActivityLifecycleCallbacks(ActivityLifecycleCallbacks callbacks)
    {
        m_lifecycleCallbacks.remove(callbacks);
        m_application.unregisterActivityLifecycleCallbacks(callbacks);
    }

    @Override
    public void registerActivityEventCallbacks(ActivityEventCallbacks callbacks)
    {
        m_eventCallbacks.add(callbacks);
    }

    @Override
    public void unregisterActivityEventCallbacks(ActivityEventCallbacks callbacks)
    {
        m_eventCallbacks.remove(callbacks);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
        for (ActivityEventCallbacks callbacks : m_eventCallbacks)
        {
            callbacks.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Activity activity, Intent intent)
    {
        for (ActivityEventCallbacks callbacks : m_eventCallbacks)
        {
            callbacks.onNewIntent(activity, intent);
        }
    }

    /**
     * Returns true when every registered callback lets the activity go back as usual.
     */
    public boolean onBackPressed()
    {
        // With no event callbacks registered, this stays true and the activity goes back as usual.
        boolean goBack = true;
        for (ActivityEventCallbacks callbacks : m_eventCallbacks)
        {
            // The non-short-circuit &= lets every callback see the back press even after one has
            // refused. For example, answers of true, false, true give false.
            goBack &= callbacks.onBackPressed();
        }
        return goBack;
    }

    public void onWindowFocusChanged(boolean hasFocus)
    {
        for (ActivityEventCallbacks callbacks : m_eventCallbacks)
        {
            callbacks.onWindowFocusChanged(hasFocus);
        }
    }
}
