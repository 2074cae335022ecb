package com.ea.nimble;

/**
 * A source of Nimble logs; its title tags them.
 */
public interface LogSource
{
    public String getLogSourceTitle();
}
