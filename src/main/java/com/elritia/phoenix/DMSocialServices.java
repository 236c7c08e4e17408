/*
 * Base class for a scoring sign-in service bridged to native code. The constructor calls
 * nativeInit, so each subclass instance registers with native before its own constructor body
 * runs. Subclasses report sign-in and sign-out through the protected native callbacks.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;

public abstract class DMSocialServices
{
	public DMSocialServices()
	{
		nativeInit();
	}

	private native void nativeInit();
	
	protected native void nativeScoringSignedIn();	// logged in successfully
	protected native void nativeScoringSignedOut();	// logged out successfully
	public abstract boolean isScoringSupported();
	public abstract boolean isScoringSigningIn();
	public abstract boolean isScoringSignedIn();
	public abstract String getScoringCurrentPlayerID();
	public abstract String getScoringCurentPlayerDisplayName();
	public abstract String getScoringLastPlayerID();
	public abstract void scoringSignIn(boolean show);
	public abstract void scoringSignOut();
	
	/**
	 * These lifecycle hooks do nothing by default; subclasses override the ones they need.
	 */
	public void start(Activity activity) {}
	public void stop(Activity activity) {}
	public void pause(Activity activity) {}
	public void resume(Activity activity) {}
	public void update(Activity activity) {}
	public void destroy(Activity activity) {}
	public void activityResult(int requestCode, int responseCode, Intent intentData){}
}
