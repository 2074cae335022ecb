package com.ea.nimble.bridge;

import com.ea.nimble.Error;

import java.util.Map;

/**
 * The JNI boundary to the game's native code, which waits for the results of its requests by
 * callback id.
 */
public class BaseNativeCallback
{
    /**
     * Hands a request's result or error to the native callback with this id.
     */
    public static native void nativeCallback(int id, Map<String, Object> result, Error error);

    /**
     * Tells the native side that the callback with this id will receive nothing more.
     */
    public static native void nativeFinalize(int id);
}
