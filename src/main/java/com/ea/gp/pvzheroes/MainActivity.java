package com.ea.gp.pvzheroes;

import android.app.Activity;

import com.ea.localnotificationscheduler.LocalNotificationScheduler;

/**
 * The game's launcher activity. The local-notification plug-in needs its resume and pause to know
 * whether the app is in the foreground.
 */
public class MainActivity extends Activity
{
    @Override
    protected void onResume()
    {
        super.onResume();
        LocalNotificationScheduler.ActivityResumed();
    }

    @Override
    protected void onPause()
    {
        LocalNotificationScheduler.ActivityPaused();
        super.onPause();
    }
}
