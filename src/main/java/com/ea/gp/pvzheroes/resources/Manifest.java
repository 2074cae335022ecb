package com.ea.gp.pvzheroes.resources;

/**
 * Holds the same permission string as the other two Manifest classes.
 */
public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.ea.gp.pvzheroes.permission.C2D_MESSAGE";
    };
};
