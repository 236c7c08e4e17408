// Stand-in for Google Play services' GooglePlayServicesUtil (com.google.android.gms), which can't be had here.
// Play services counts as available when its package is installed and enabled on the device.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;

public class GooglePlayServicesUtil
{
	public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

	public static int isGooglePlayServicesAvailable(Context context)
	{
		try
		{
			// Unlike the library, this does no version or signature check.
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
			return info.enabled ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED;
		}
		catch (Exception e)
		{
			return ConnectionResult.SERVICE_MISSING;
		}
	}

	public static boolean showErrorDialogFragment(int errorCode, Activity activity, int requestCode)
	{
		new AlertDialog.Builder(activity)
				.setTitle("Google Play services")
				.setMessage("Google Play services is unavailable (error " + errorCode + ").")
				.setPositiveButton(android.R.string.ok, null)
				.show();
		return true;
	}
}
