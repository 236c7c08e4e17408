// Stand-in for Google Play services' advertising ID client (com.google.android.gms.ads), which can't be had here.
// The device's ID is a random UUID made once; limit-ad-tracking is off unless a test's call sets it.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient
{
	private static final String sId = UUID.randomUUID().toString();
	public static volatile boolean sLimitAdTracking = false;

	public static final class Info
	{
		private final String mId;
		private final boolean mLimitAdTracking;

		public Info(String id, boolean limitAdTracking)
		{
			mId = id;
			mLimitAdTracking = limitAdTracking;
		}

		public String getId()
		{
			return mId;
		}

		public boolean isLimitAdTrackingEnabled()
		{
			return mLimitAdTracking;
		}
	}

	public static Info getAdvertisingIdInfo(Context context)
			throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException
	{
		// There is no main-thread check here; the library throws IllegalStateException when called
		// on the main thread.
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (status != ConnectionResult.SUCCESS)
		{
			throw new GooglePlayServicesNotAvailableException(status);
		}
		return new Info(sId, sLimitAdTracking);
	}
}
