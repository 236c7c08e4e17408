/*
 * Declares the same permission constant under the resources package; both Manifest classes hold an
 * identical string value.
 */
package com.elritia.rugbynations18.resources;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE=
                "com.elritia.rugbynations18.permission.C2D_MESSAGE";
    }
}
