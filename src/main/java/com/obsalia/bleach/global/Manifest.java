/*
 * Declares a constant holding a permission name string, nested under a holder class.
 */
package com.obsalia.bleach.global;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE=
                "com.obsalia.bleach.global.permission.C2D_MESSAGE";
    }
}
