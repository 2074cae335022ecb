package com.ea.nimble;

import android.app.Activity;

/**
 * What Nimble knows of the game's app.
 */
public class ApplicationEnvironment
{
    private static Activity s_currentActivity;

    public static Activity getCurrentActivity()
    {
        return s_currentActivity;
    }

    /**
     * The game's activity sets itself here when it is created.
     */
    public static void setCurrentActivity(Activity activity)
    {
        s_currentActivity = activity;
    }
}
