/*
 * Stand-in for the Unity engine's UnityPlayer, which the engine provides on a device. It is no
 * engine: UnitySendMessage only logs, under the tag "Unity", what the named game object receives.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer
{
    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
