package com.elritia.phoenix;

import android.util.Log;

/**
 * Small helpers shared by the modules.
 */
public class DCMiscUtil
{
	public static void logMsg(String message)
	{
		// Logged at debug level under the tag "Phoenix", so filter logcat by that tag.
		Log.d("Phoenix", message);
	}
}
