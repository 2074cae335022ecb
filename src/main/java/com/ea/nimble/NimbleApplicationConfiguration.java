/*
 * Tells whether the app's manifest carries a meta-data entry with the given key in its application
 * element. It reads the package through ApplicationEnvironment's current activity, so that
 * activity must already be set. Missing meta-data or a package that is not found gives false.
 */
package com.ea.nimble;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * The app's configuration: the meta-data of its manifest's application element.
 */
public class NimbleApplicationConfiguration
{
    public static boolean configValueExists(String key)
    {
        Activity activity = ApplicationEnvironment.getCurrentActivity();
        try
        {
            ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                PackageManager.GET_META_DATA);
            return info.metaData != null && info.metaData.containsKey(key);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }
}
