/*
 * Declares one permission-name string constant, C2D_MESSAGE, inside a nested permission class.
 */
package com.elritia.phoenix;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "com.elritia.rugbynations18.permission.C2D_MESSAGE";
	}
}
