/*
 * Exposes one permission name as a compile-time constant, read as Manifest.permission.C2D_MESSAGE.
 */
package com.elritia.rugbynations18;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE=
                "com.elritia.rugbynations18.permission.C2D_MESSAGE";
    }
}
