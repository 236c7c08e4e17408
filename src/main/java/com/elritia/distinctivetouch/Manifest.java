/*
 * Holds a permission-name string constant for code that needs it by name.
 */
package com.elritia.distinctivetouch;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.elritia.rugbynations18.permission.C2D_MESSAGE";
  }
}
