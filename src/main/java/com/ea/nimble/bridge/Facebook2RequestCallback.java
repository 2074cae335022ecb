/*
 * Relays a Facebook request's result and error to native code, keyed by the integer id given at
 * construction.
 */
package com.ea.nimble.bridge;

import com.ea.nimble.NimbleAndroidFacebookService;

import java.util.Map;

public class Facebook2RequestCallback implements NimbleAndroidFacebookService.RequestCallback
{
    private int m_id = 0;

    public Facebook2RequestCallback(int id)
    {
        m_id = id;
    };

    @Override
    public void callback(Map<String, Object> result, com.ea.nimble.Error error)
    {
        BaseNativeCallback.nativeCallback(m_id, result, error);
    }

    /**
     * Runs when the garbage collector reclaims this object, so the native side is told through the
     * same id.
     */
    @Override
    public void finalize() 
    {
        BaseNativeCallback.nativeFinalize(m_id);
    }
}
