package com.elritia.phoenix;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Registers with Google Cloud Messaging and hands the registration ID to native code through
 * update().
 */
public class GoogleRemoteNotifications
{
	private static final String SENDER_ID_KEY = "com.elritia.phoenix.GoogleRemoteNotifications.SenderID";
	private static final String REGISTRATION_ID_NAME = "GCMRegistrationID";
	private static final String VERSION_CODE_NAME = "CurrentVersionCode";

	private static volatile GoogleRemoteNotifications sInstance = null;
	
	public static GoogleRemoteNotifications getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new GoogleRemoteNotifications();
		}

		return sInstance;
	}

	/**
	 * Skips everything when Play Services are missing, in which case mGCM stays null.
	 */
	private GoogleRemoteNotifications()
	{
		if (isSupported())
		{
			mGCM = GoogleCloudMessaging.getInstance(DCCore.getInstance().getActivity());
			if (getStoredRegistrationID().isEmpty())
			{
				// Not yet registered with Google to receive notifications
				doRegistration();
			}
			else
			{
				// Use the stored registration ID as the pending one
				mPendingRegistrationID = getStoredRegistrationID();
			}
		}
	}

	public void update()
	{
		// Stores the ID together with the current version code, so the stored ID is trusted only
		// until the app is updated.
		if (mPendingRegistrationID != null)
		{
			SharedPreferences prefs = DCCore.getInstance().getSharedPreferences();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(VERSION_CODE_NAME, getCurrentVersionCode());
			editor.putString(REGISTRATION_ID_NAME, mPendingRegistrationID);
			editor.commit();

			nativeProcessRegistrationID(mPendingRegistrationID);
			mPendingRegistrationID = null;
		}
	}
	
	private void doRegistration()
	{
		// Registration runs on a background thread through an AsyncTask started from the UI thread.
		DCCore.runOnUiThread(new Runnable()
	    {
			@Override
			public void run()
			{
				new AsyncTask<Void, Void, Void>()
				{
					@Override
					protected Void doInBackground(Void... params)
					{
						// Try and register with the service. The result is kept as pending
						// and passed to native code in update().
						try
						{
							String senderID = getSenderID();
							// Written from the background thread and read in update(). A failure
							// leaves it null, so nothing is stored or sent.
							mPendingRegistrationID = mGCM.register(senderID);
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
						return null;
					}
				}.execute();
			}
		});
	}

	private boolean isSupported()
	{
		// Check Google Play Services are available on the device
		Application app = DCCore.getInstance().getApplication();
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(app) == ConnectionResult.SUCCESS;
	}
	
	private String getSenderID()
	{
		Bundle metadata = DCCore.getInstance().getMetadataBundle();
		if (metadata == null)
			return "";
		else
			return metadata.getString(SENDER_ID_KEY);
	}

	private String getStoredRegistrationID()
	{
		SharedPreferences prefs = DCCore.getInstance().getSharedPreferences();

		// Check the stored version number of the app and the current one. If they are different
		// treat the registration ID as missing so a new one is requested.
		int currentVersionCode = prefs.getInt(VERSION_CODE_NAME, Integer.MIN_VALUE);
		if (currentVersionCode != getCurrentVersionCode())
		{
			return "";
		}

		// If the app version number matches then return the previously stored registration ID
		return prefs.getString(REGISTRATION_ID_NAME, "");
	}

	// Get the current app version number
	private int getCurrentVersionCode()
	{
		try
		{
			Activity activity = DCCore.getInstance().getActivity();
			PackageManager pm = activity.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(activity.getPackageName(), 0);
			return pi.versionCode;
		}
		catch (Exception e)
		{}

		return Integer.MIN_VALUE;
	}
	
	// The Google cloud messaging system
	private GoogleCloudMessaging mGCM = null;
	private volatile String mPendingRegistrationID = null;

	// Native methods
	private native void nativeProcessRegistrationID(String registrationID);
}
