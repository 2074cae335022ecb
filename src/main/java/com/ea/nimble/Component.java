package com.ea.nimble;

/**
 * A part of the Nimble core that Base registers, starts and tears down. The hooks do nothing
 * unless a component overrides them.
 */
public abstract class Component
{
    public abstract String getComponentId();

    /**
     * Called once the component is registered, before restore().
     */
    protected void setup()
    {
    }

    /**
     * Called after every component's setup().
     */
    protected void restore()
    {
    }

    /**
     * Called when the app comes back to the foreground after a pause.
     */
    protected void resume()
    {
    }

    /**
     * Called when the app's activity is destroyed; the component is dropped afterwards.
     */
    protected void teardown()
    {
    }
}
