/*
 * Declares one custom permission name as a compile-time string constant.
 */
package com.ea.pvzheroes.pushnotes;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.ea.gp.pvzheroes.permission.C2D_MESSAGE";
    }
}
