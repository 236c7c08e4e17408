// Stand-in for the Facebook SDK's AppEventsLogger (com.facebook), which can't be had here.
package com.facebook;

import android.content.Context;

public class AppEventsLogger
{
	public static void activateApp(Context context)
	{
		// App events go to Facebook's servers, which are not rebuilt: the activation is dropped.
	}
}
