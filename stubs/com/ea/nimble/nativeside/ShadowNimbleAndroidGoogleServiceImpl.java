/*
 * Stand-in for the game's native code behind NimbleAndroidGoogleServiceImpl.notifyStateChange():
 * a Robolectric shadow, named in src/test/resources/robolectric.properties, that logs under the
 * tag "Native" the component's state when the native side is told of a change.
 */
package com.ea.nimble.nativeside;

import android.util.Log;

import com.ea.nimble.NimbleAndroidGoogleServiceImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(NimbleAndroidGoogleServiceImpl.class)
public class ShadowNimbleAndroidGoogleServiceImpl
{
    @RealObject
    private NimbleAndroidGoogleServiceImpl m_component;

    @Implementation
    protected void notifyStateChange()
    {
        Log.i("Native", "GoogleService state: " + m_component.getState());
    }
}
