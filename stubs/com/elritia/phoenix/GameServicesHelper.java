// Stand-in for the Play Games sign-in helper (GameServicesHelper, after Google's GameHelper), which can't be had here.
// Signs the device's Play Games account (Games.setAccount) in and out of the in-memory service; each sign-in ends on the
// main looper and the listener hears how it went. Whether an automated sign-in may repeat the last one is kept in the
// app's preferences, as the real helper keeps its sign-in cancellations.
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

public class GameServicesHelper
{
	public interface GameHelperListener
	{
		void onSignInFailed();
		void onSignInSucceeded();
	}

	public static class SignInFailureReason
	{
		private final String mReason;

		SignInFailureReason(String reason)
		{
			mReason = reason;
		}

		@Override
		public String toString()
		{
			return "SignInFailureReason: " + mReason;
		}
	}

	private static final String PREFERENCES_NAME = "GameServicesHelper";
	// True after a sign-in, until a sign-out or a forced cancellation: an automated sign-in may then repeat it.
	private static final String AUTOMATED_KEY = "AutomatedSignIn";

	private final GoogleApiClient mClient = new GoogleApiClient();
	private Activity mActivity;
	private GameHelperListener mListener = null;
	private SignInFailureReason mSignInError = null;

	/**
	 * The clients argument is ignored here, whereas Google's GameHelper uses it to choose which
	 * APIs to connect.
	 */
	public GameServicesHelper(Activity activity, int clients)
	{
		mActivity = activity;
	}

	public void setup(GameHelperListener listener)
	{
		mListener = listener;
	}

	/** Connects again if the last sign-in may be repeated, as the helper does on each start. */
	public void onStart(Activity activity)
	{
		mActivity = activity;
		if (!mClient.isConnected() && preferences().getBoolean(AUTOMATED_KEY, false))
		{
			signIn(false);
		}
	}

	public void onStop()
	{
		mClient.disconnect();
	}

	public GoogleApiClient getApiClient()
	{
		return mClient;
	}

	public boolean isSignedIn()
	{
		return mClient.isConnected();
	}

	public void beginUserInitiatedSignIn()
	{
		signIn(true);
	}

	public void beginAutomatedSignIn()
	{
		signIn(false);
	}

	public void signOut()
	{
		mClient.disconnect();
		preferences().edit().putBoolean(AUTOMATED_KEY, false).apply();
	}

	public void disconnect()
	{
		mClient.disconnect();
	}

	public void forceSignInCancellations()
	{
		preferences().edit().putBoolean(AUTOMATED_KEY, false).apply();
	}

	public void onActivityResult(int requestCode, int responseCode, Intent data)
	{
		// The stand-in starts no sign-in screens of its own, so no result is for it.
	}

	public String getInvitationId()
	{
		// The in-memory service has no invitations.
		return null;
	}

	public void reconnectClient()
	{
		if (mClient.isConnected())
		{
			mClient.disconnect();
			signIn(false);
		}
	}

	public SignInFailureReason getSignInError()
	{
		return mSignInError;
	}

	public boolean hasSignInError()
	{
		return mSignInError != null;
	}

	private void signIn(final boolean userInitiated)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				Player account = Games.getAccount();
				if (account == null)
				{
					failed("no Play Games account on the device");
				}
				else if (!userInitiated && !preferences().getBoolean(AUTOMATED_KEY, false))
				{
					failed("automated sign-in needs an earlier sign-in that was neither signed out nor cancelled");
				}
				else
				{
					mClient.connect(account);
					mSignInError = null;
					preferences().edit().putBoolean(AUTOMATED_KEY, true).apply();
					mListener.onSignInSucceeded();
				}
			}
		});
	}

	private void failed(String reason)
	{
		mClient.disconnect();
		mSignInError = new SignInFailureReason(reason);
		mListener.onSignInFailed();
	}

	private SharedPreferences preferences()
	{
		return mActivity.getSharedPreferences(PREFERENCES_NAME, 0);
	}
}
