/*
 * Stand-in for the Facebook SDK's GraphObject (a sign-in service), called members only: an object
 * of the Graph, as a map.
 */
package com.facebook.model;

import java.util.Map;

public class GraphObject
{
    private final Map<String, Object> m_map;

    public GraphObject(Map<String, Object> map)
    {
        m_map = map;
    }

    public Map<String, Object> asMap()
    {
        return m_map;
    }
}
