/*
 * Holds one permission name, reached as Manifest.permission.C2D_MESSAGE, which begins with a dot.
 */
package com.calromex.moabebe;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = ".permission.C2D_MESSAGE";
    }
}
