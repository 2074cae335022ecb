package com.ea.nimble;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

/**
 * Hands the game activity's lifecycle and events to the components that register for them.
 */
public interface IApplicationLifecycle
{
    /**
     * Android's seven activity lifecycle calls.
     */
    public interface ActivityLifecycleCallbacks extends Application.ActivityLifecycleCallbacks
    {
    }

    public interface ActivityEventCallbacks
    {
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

        public void onNewIntent(Activity activity, Intent intent);

        /**
         * Returns true when the activity may go back as usual.
         */
        public boolean onBackPressed();

        public void onWindowFocusChanged(boolean hasFocus);
    }

    public void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacks callbacks);

    public void unregisterActivityLifecycleCallbacks(ActivityLifecycleCallbacks callbacks);

    public void registerActivityEventCallbacks(ActivityEventCallbacks callbacks);

    public void unregisterActivityEventCallbacks(ActivityEventCallbacks callbacks);
}
