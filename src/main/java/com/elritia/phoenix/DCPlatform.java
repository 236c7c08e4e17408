package com.elritia.phoenix;

import android.content.SharedPreferences;
import android.os.Build;

import java.util.Locale;
import java.util.UUID;

/**
 * Handles information and functionality which is platform dependant.
 */
public class DCPlatform 
{
	// SharedPreferences key of the stored device UUID
	private final static String UUID_NAME = "UUID";	


	public DCPlatform() {
		buildInfo();
	}

	/**
	 * Gets the country code of the default locale.
	 * 
	 * @return The country code. 
	 */
	public String getCountryCode() {
		return Locale.getDefault().getCountry();
	}
	
	/**
	 * Gets the language code of the default locale.
	 * 
	 * @return Language code
	 */
	public String getLanguageCode() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Asks the core to do an update
	 */
	public void doUpdate() {
		DCCore.getInstance().doUpdate();
	}


	/**
	 * Passes the advertising id to the native side.
	 */
	public void enableAdvertisingID(String advertisingID) {
		nativeEnableAdvertisingID(advertisingID);
	}

	/**
	 * Clears any stored advertising ID on the native side.
     */
	public void disableAdvertisingID() {
		nativeDisableAdvertisingID();
	}

	private void buildInfo() {
		try {	
			String deviceName        = Build.MANUFACTURER + " " + Build.MODEL;
			String deviceMachineName = deviceName.replaceAll("", "");
			SharedPreferences settings = DCCore.getInstance().getSharedPreferences();
			String uuid = settings.getString(UUID_NAME, "");
			if(uuid.isEmpty()) {
				uuid = UUID.randomUUID().toString();
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(UUID_NAME, uuid);
				editor.commit(); 
			}
			String osVersion = Build.VERSION.RELEASE;
			nativeInit(deviceName, deviceMachineName, uuid, osVersion);
		} catch (Exception e) {
		}
	}
	
	
	private native void nativeInit(String deviceName, String deviceMachineName, String UUID, String osVersion);
	private native void nativeDisableAdvertisingID();
	private native void nativeEnableAdvertisingID(String id);
}
