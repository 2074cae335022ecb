package com.ea.gp.pvzheroes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ea.localnotificationscheduler.LocalNotificationScheduler;
import com.ea.nimble.ApplicationEnvironment;
import com.ea.nimble.ApplicationLifecycle;
import com.ea.nimble.Base;

/**
 * The game's launcher activity. It starts the Nimble core and hands it its lifecycle and events;
 * the local-notification plug-in needs its resume and pause to know whether the app is in the
 * foreground.
 */
public class MainActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The core starts before this activity's creation is dispatched, so the components that
        // register in restore() receive it.
        ApplicationEnvironment.setCurrentActivity(this);
        Base.start();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        LocalNotificationScheduler.ActivityResumed();
        Base.onResume();
    }

    @Override
    protected void onPause()
    {
        LocalNotificationScheduler.ActivityPaused();
        Base.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Base.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        ApplicationLifecycle.getComponent().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        ApplicationLifecycle.getComponent().onNewIntent(this, intent);
    }

    @Override
    public void onBackPressed()
    {
        if (ApplicationLifecycle.getComponent().onBackPressed())
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        ApplicationLifecycle.getComponent().onWindowFocusChanged(hasFocus);
    }
}
