// Stand-in for the Facebook SDK's UiLifecycleHelper (com.facebook), which can't be had here.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper
{
	private final Session.StatusCallback mCallback;
	private FacebookDialog.PendingCall mPendingCall;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback)
	{
		if (activity == null)
		{
			throw new IllegalArgumentException("activity cannot be null");
		}
		mCallback = callback;
	}

	// Makes sure there is an active session, as the SDK does.
	public void onCreate(Bundle savedInstanceState)
	{
		Session session = Session.getActiveSession();
		if (session == null || session.isClosed())
		{
			Session.setActiveSession(new Session());
		}
	}

	// The helper's callback hears the active session's changes while the activity is resumed.
	public void onResume()
	{
		Session session = Session.getActiveSession();
		if (session != null && mCallback != null && session.mCallbacks.contains(mCallback) == false)
		{
			session.mCallbacks.add(mCallback);
		}
	}

	public void onPause()
	{
		Session session = Session.getActiveSession();
		if (session != null)
		{
			session.mCallbacks.remove(mCallback);
		}
	}

	public void onDestroy()
	{
		onPause();
	}

	public void onSaveInstanceState(Bundle outState)
	{
		// The stand-in's session and dialog call live in this process only: nothing to save.
	}

	public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall)
	{
		mPendingCall = pendingCall;
	}

	// Completes the tracked dialog call whose request code this is.
	public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback callback)
	{
		// Unlike the SDK, this does not pass the result on to the active session's
		// onActivityResult.
		FacebookDialog.PendingCall call = mPendingCall;
		if (call == null || call.getRequestCode() != requestCode)
		{
			return;
		}
		mPendingCall = null;
		Bundle extras = (data != null && data.getExtras() != null) ? data.getExtras() : new Bundle();
		if (resultCode == Activity.RESULT_OK)
		{
			callback.onComplete(call, extras);
		}
		else
		{
			callback.onError(call, new FacebookException("share dialog ended with result " + resultCode), extras);
		}
	}
}
