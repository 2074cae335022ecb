package com.ea.nimble;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Nimble core's start. Each component class registers itself from a private static
 * initialize(), which the start calls by reflection.
 */
public class Base
{
    private static final Class<?>[] COMPONENT_CLASSES = {
        NimbleAndroidGoogleServiceImpl.class,
        NimbleAndroidFacebook.class,
    };

    private static final Map<String, Component> s_components = new LinkedHashMap<>();
    private static boolean s_started = false;
    private static boolean s_paused = false;

    public static void registerComponent(Component component, String componentId)
    {
        s_components.put(componentId, component);
    }

    public static Component getComponent(String componentId)
    {
        return s_components.get(componentId);
    }

    /**
     * Starts the core for ApplicationEnvironment's current activity: registers the components,
     * then calls setup() and restore() of each.
     */
    public static void start()
    {
        if (s_started)
        {
            return;
        }
        s_started = true;
        s_paused = false;
        ApplicationLifecycle.getComponent().attach(ApplicationEnvironment.getCurrentActivity().getApplication());

        for (Class<?> componentClass : COMPONENT_CLASSES)
        {
            try
            {
                Method initialize = componentClass.getDeclaredMethod("initialize");
                initialize.setAccessible(true);
                initialize.invoke(null);
            }
            catch (ReflectiveOperationException e)
            {
                throw new IllegalStateException("Unable to initialize " + componentClass.getName(), e);
            }
        }

        List<Component> components = new ArrayList<>(s_components.values());
        for (Component component : components)
        {
            component.setup();
        }
        for (Component component : components)
        {
            component.restore();
        }
    }

    /**
     * The app's activity resumed: the components resume when it comes back after a pause.
     */
    public static void onResume()
    {
        if (s_paused)
        {
            s_paused = false;
            for (Component component : new ArrayList<>(s_components.values()))
            {
                component.resume();
            }
        }
    }

    public static void onPause()
    {
        s_paused = true;
    }

    /**
     * The app's activity was destroyed: the components tear down and are dropped, so the next
     * start registers fresh ones.
     */
    public static void onDestroy()
    {
        for (Component component : new ArrayList<>(s_components.values()))
        {
            component.teardown();
        }
        s_components.clear();
        ApplicationLifecycle.getComponent().detach();
        s_started = false;
    }
}
