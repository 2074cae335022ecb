/*
 * Stand-in for the Facebook SDK's Request (a sign-in service), called members only. The Graph is
 * the objects that the example or a test puts at their paths with putGraphObject(); a request
 * answers, on the main thread, with the object at its path whatever its parameters and method,
 * or with an error when there is none or the session is not open.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;

import java.util.HashMap;
import java.util.Map;

public class Request
{
    public interface Callback
    {
        public void onCompleted(Response response);
    }

    private static final Map<String, GraphObject> s_graph = new HashMap<>();

    private final Session m_session;
    private final String m_graphPath;
    private final Callback m_callback;

    /**
     * Puts an object at a path of the Graph; null removes it.
     */
    public static void putGraphObject(String graphPath, GraphObject object)
    {
        if (object == null)
        {
            s_graph.remove(graphPath);
        }
        else
        {
            s_graph.put(graphPath, object);
        }
    }

    private Request(Session session, String graphPath, Callback callback)
    {
        m_session = session;
        m_graphPath = graphPath;
        m_callback = callback;
    }

    public static Request newGraphPathRequest(Session session, String graphPath, Callback callback)
    {
        return new Request(session, graphPath, callback);
    }

    public void setParameters(Bundle parameters)
    {
    }

    public void setHttpMethod(HttpMethod httpMethod)
    {
    }

    public void executeAsync()
    {
        new Handler(Looper.getMainLooper()).post(() -> m_callback.onCompleted(execute()));
    }

    private Response execute()
    {
        if (m_session == null || !m_session.isOpened())
        {
            return new Response(null, new FacebookRequestError("An open session is required"));
        }
        GraphObject object = s_graph.get(m_graphPath);
        if (object == null)
        {
            return new Response(null, new FacebookRequestError("Unknown path " + m_graphPath));
        }
        return new Response(object, null);
    }
}
