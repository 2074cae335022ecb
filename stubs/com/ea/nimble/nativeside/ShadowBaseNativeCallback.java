/*
 * Stand-in for the game's native code behind com.ea.nimble.bridge.BaseNativeCallback: a
 * Robolectric shadow, named in src/test/resources/robolectric.properties, that logs under the tag
 * "Native" the id, the result and the error that the native side receives.
 */
package com.ea.nimble.nativeside;

import android.util.Log;

import com.ea.nimble.Error;
import com.ea.nimble.bridge.BaseNativeCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;

@Implements(BaseNativeCallback.class)
public class ShadowBaseNativeCallback
{
    @Implementation
    protected static void nativeCallback(int id, Map<String, Object> result, Error error)
    {
        Log.i("Native", "callback " + id + ": result " + result + ", error " + error);
    }

    @Implementation
    protected static void nativeFinalize(int id)
    {
        Log.i("Native", "finalize " + id);
    }
}
