package com.elritia.phoenix;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

//----------------------------------------------------------------------------------------------------------------------------------------------------

public class DMSocialServicesGoogle extends DMSocialServices implements GameServicesHelper.GameHelperListener {

	// Metadata tag name for the Google Play Games APP ID value.
	private static final String GOOGLE_PLAY_APP_ID_METADATA_NAME = "com.google.android.gms.games.APP_ID";
	// Identifier for the Google Play "connection fix" dialog.
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	// Keys for looking up values in the saved preferences.
	public static final String LAST_ID_KEY_NAME = "GameServices_LastID";
	// Client mode/type for the Google Play Games Helper
	public static final int CLIENT_GAMES = 1;
	// If the connectivity to Google Play Games fails, then we'll want to recheck the connection after a certain time has passed.
	private static final long CONNECTION_RECHECK_WAIT_TIME = 60 * 1000L; // 1 minute.

	private GameServicesHelper mHelper = null;
	private DTSocialScoresGoogle mDTSocialScores = null;

	private boolean mIsSigningIn = false;
	private boolean mIsSupported = false;
	private int mLastConnectionResult = 0;
	private long mLastCheckTime = 0L;

	// When a user successfully signs in to Google Play Games we want to track that, so that on the next call to update the sign-in callback can be made.
	private boolean mNotifySignInOnUpdate = false;

	//----------------------------------------------------------------------------------------------------------------------------------------------------
	public DMSocialServicesGoogle() {
		// Runs before mDTSocialScores exists. That is fine only because setup() does not call back
		// into the sign-in listeners synchronously.
		recheckForSupport();
		mDTSocialScores = new DTSocialScoresGoogle(this);
	}
	//----------------------------------------------------------------------------------------------------------------------------------------------------
	// PUBLIC METHODS
	//----------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void resume(Activity activity) {
		super.resume(activity);
		// Resuming can follow the user installing or updating Play Services. Rechecking here picks
		// that up without waiting for the one-minute timer.
		recheckForSupport(); //Recheck that this API is usable.
	}

	@Override
	public void start(Activity activity) {
		super.start(activity);
		if (mHelper != null) {
			mHelper.onStart(activity);
		}
	}

	@Override
	public void stop(Activity activity) {
		super.stop(activity);
		if (mHelper != null) {
			mHelper.onStop();
		}
	}

	@Override
	public void update(Activity activity) {
		super.update(activity);
		//When a user signs in use the update method to let the native code know about the signed in state.
		if (mNotifySignInOnUpdate) {
			mNotifySignInOnUpdate = false;
			nativeScoringSignedIn();
		}
		// A check to try and spot new connectivity of the Google Play Games service (if it wasn't available previously).
		long tCurrentTime = System.currentTimeMillis();
		// Elapsed wall-clock time since the last check. If the clock is set backwards the
		// difference goes negative and no recheck happens until the clock catches up.
		// mLastCheckTime starts at 0, so the first update after construction always rechecks
		// unless the constructor already stamped it.
		if ((tCurrentTime - mLastCheckTime) >= CONNECTION_RECHECK_WAIT_TIME) {
			recheckForSupport();
		}
	}

	@Override
	public void activityResult(int requestCode, int responseCode, Intent data) {
		super.activityResult(requestCode, responseCode, data);
		if (mHelper != null) {
			// When the Google+ library sign out is called a result value of 10001 is supposed to be returned.
			final int EXTERNAL_GOOGLE_SIGN_OUT_RESULT = 10001;
			// Only request code 9002 with the 10001 result is treated as an external sign-out.
			// Every other result is passed on to the helper.
			if (requestCode == 9002 &&
				responseCode == EXTERNAL_GOOGLE_SIGN_OUT_RESULT
			) {
				mHelper.disconnect();
				// The disconnect is followed by forcing sign-in cancellations, so that automated
				// sign-in is presumably not retried straight after the user signed out elsewhere.
				mHelper.forceSignInCancellations();
				// This needs to signal that the user is no longer signed in.
				nativeScoringSignedOut();
			} else {
				mHelper.onActivityResult(requestCode, responseCode, data);
			}
		}
	}

	// GETTERS / SETTERS
	/**
	 * Return the underlying GoogleApiClient.
	 *
	 * @return the underlying GoogleApiClient, or null if it has not been created.
	 */
	public GoogleApiClient getClient() {
		try {
			//Null is returned if a GameServicesHelper has not been instantiated, or when an exception occurs.
			if (mHelper != null) {
				// Any exception from the helper is swallowed and reported as a null client.
				return mHelper.getApiClient();
			}
		} catch (Exception e) {
			// Ignored
		}
		return null;
	}

	/**
	 * Return the currently signed in player.
	 *
	 * @return the currently signed in player.
	 */
	public Player getCurrentPlayer() {
		try {
			GoogleApiClient client = getClient();
			//Null is returned if there is no client, or when an exception occurs.
			if (client != null) {
				// The lookup can throw when the client is not connected. That case is folded into
				// the null return.
				return Games.Players.getCurrentPlayer(client);
			}
		} catch (Exception e) {
			// Ignored
		}
		return null;
	}

	@Override
	public String getScoringCurentPlayerDisplayName() {
		Player player = getCurrentPlayer();
		// An empty string, not null, is returned when no player is signed in.
		return (player != null) ? player.getDisplayName() : "";
	}

	@Override
	public String getScoringCurrentPlayerID() {
		Player player = getCurrentPlayer();
		// A stored ID from an earlier successful sign-in is returned when nobody is currently
		// signed in. If there was none, the result is "".
		return (player != null) ? player.getPlayerId() : getScoringLastPlayerID();
	}

	@Override
	public String getScoringLastPlayerID() {
		SharedPreferences preferences = DCCore.getInstance().getSharedPreferences();
		return preferences.getString(LAST_ID_KEY_NAME, "");
	}

	@Override
	public boolean isScoringSupported() {
		return mIsSupported;
	}

	@Override
	public boolean isScoringSignedIn() {
		return mHelper != null && mHelper.isSignedIn();
	}

	@Override
	public boolean isScoringSigningIn() {
		return mIsSigningIn;
	}

	@Override
	public void scoringSignIn(boolean show) {
		if (mHelper != null) {
			// mIsSigningIn is only cleared by the helper's success or failure callbacks. If
			// neither arrives, it stays true.
			mIsSigningIn = true;
			if (show) {
				mHelper.beginUserInitiatedSignIn();
			} else {
				mHelper.beginAutomatedSignIn();
			}
		}
	}

	@Override
	public void scoringSignOut() {
		if (mHelper != null) {
			mHelper.signOut();
		}
	}

	/**
	 * Get the invitation ID as cached by the helper from an invitation received callback.
	 *
	 * @return the invitation ID if once is available, or null if there isn't one.
	 */
	public String getInvitationId() {
		return (mHelper != null) ? mHelper.getInvitationId() : null;
	}

	/**
	 * Request that the underlying client re-connect so that new invitations will be received.
	 */
	public void reconnectClient() {
		if (mHelper != null) {
			mHelper.reconnectClient();
		}
	}

	/**
	 * Get the cause of a signIn error.
	 *
	 * @return information regarding the signIn error, or null if there wasn't one.
	 */
	public GameServicesHelper.SignInFailureReason getSignInError() {
		return (mHelper != null) ? mHelper.getSignInError() : null;
	}

	/**
	 * Test whether or not a SignIn error has occurred.
	 *
	 * @return true if a SignIn error occured or there is no helper, otherwise false.
	 */
	public boolean hasSignInError() {
		// A missing helper counts as an error, so callers treat "no service" and "failed sign-in"
		// alike.
		return (mHelper != null) ? mHelper.hasSignInError() : true;
	}

	//----------------------------------------------------------------------------------------------------------------------------------------------------
	// LISTENER CALLBACKS AND PRIVATE METHODS
	//----------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onSignInFailed() {
		mDTSocialScores.onSignInFailed();
		mIsSigningIn = false;
	}

	@Override
	public void onSignInSucceeded() {
		mDTSocialScores.onSignInSucceeded();
		mIsSigningIn = false;
		//This will be set back to false in the update() call to allow the native code to see it (only once).
		mNotifySignInOnUpdate = true;
		//Store the last ID we used to successfully sign in (so this state can be retrieved even when the user was previously signed out).
		SharedPreferences preferences = DCCore.getInstance().getSharedPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		// getScoringCurrentPlayerID falls back to the stored ID when no player is available. In
		// that case this rewrites the previous ID, or "" if none was stored.
		editor.putString(LAST_ID_KEY_NAME, getScoringCurrentPlayerID());
		// apply() writes asynchronously. A read straight afterwards from the same
		// SharedPreferences instance still sees the new value.
		editor.apply();
	}

	/**
	 * Check if Google Play game services is available on the running Android device.
	 *
	 * This method also creates the helper if the service is available, so is especially useful when the app is resumed.
	 */
	private void recheckForSupport() {

		final Application application = DCCore.getInstance().getApplication();
		final Activity activity = DCCore.getInstance().getActivity();
		final Bundle metadata = DCCore.getInstance().getMetadataBundle();

		// Query the AndroidManifest data for the meta-data tag containing the app ID that was generated in the Google Play Developer Console, getString() will return default value if tag not found.
		if (metadata == null) {
			Log.e("Google Play Games", "Cannot query manifest meta-data which is required for Google Play Games integration.");
			mIsSupported = false;
			mLastCheckTime = System.currentTimeMillis();
			// SERVICE_INVALID is stored so that a later real SERVICE_INVALID from Play Services is
			// treated as already seen and shows no dialog.
			mLastConnectionResult = ConnectionResult.SERVICE_INVALID;
		} else {
			String googlePlayGamesServicesAppID = metadata.getString(GOOGLE_PLAY_APP_ID_METADATA_NAME, "");
			if (googlePlayGamesServicesAppID.isEmpty()) {
				Log.e("Google Play Games", "Expected a meta-data tag called \"" + GOOGLE_PLAY_APP_ID_METADATA_NAME + "\" in manifest data, but could not be found; Google Play Games support will be disabled until this is defined.");
				mIsSupported = false;
				mLastCheckTime = System.currentTimeMillis();
				mLastConnectionResult = ConnectionResult.SERVICE_INVALID;
			} else {
				// Check the current state of Google Play Services.
				int connectionResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(application);
				if (connectionResult != ConnectionResult.SUCCESS) {
					mIsSupported = false;
					//Put the "fix" dialog up only the first time this result is seen (new value only), and after that allow the update method to keep rechecking.
					if (mLastConnectionResult != connectionResult) {
						GooglePlayServicesUtil.showErrorDialogFragment(connectionResult, activity, CONNECTION_FAILURE_RESOLUTION_REQUEST);
						// Report the details of the failure rather than just the integer value.
						String errorCode;
						String errorDescription;
						switch (connectionResult) {
							case ConnectionResult.SERVICE_DISABLED:
								errorCode = "ConnectionResult.SERVICE_DISABLED (" + connectionResult + ")";
								errorDescription = "Google Play Services has been disabled and will need re-enabling in order for Google Play Games to work.";
								break;
							case ConnectionResult.SERVICE_INVALID:
								errorCode = "ConnectionResult.SERVICE_INVALID (" + connectionResult + ")";
								errorDescription = "Google Play Services is not authentic / invalid, and will need rectifying to an authentic / valid version in order for Google Play Games to work.";
								break;
							case ConnectionResult.SERVICE_MISSING:
								errorCode = "ConnectionResult.SERVICE_MISSING (" + connectionResult + ")";
								errorDescription = "Google Play Services is missing on the device and needs installing in order for Google Play Games to work.";
								break;
							case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
								errorCode = "ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED (" + connectionResult + ")";
								errorDescription = "Google Play Services is old and an update is required before Google Play Games will work.";
								break;
							default:
								errorCode = "<<UNKNOWN>> (" + connectionResult + ")";
								errorDescription = "Error code returned by GooglePlayServicesUtil.isGooglePlayServicesAvailable() is not known to the SDK!!";
								break;
						}
						DCCore.getInstance().sendErrorReport(errorCode, errorDescription);
					}
				} else {
					mIsSupported = true;
					// Check that the helper wasn't previously created, then create it (this should only ever be created once).
					if (mHelper == null) {
						// The helper is bound to whichever activity DCCore held at the first
						// successful check.
						mHelper = new GameServicesHelper(activity, CLIENT_GAMES);
						mHelper.setup(this);
					}
				}
				mLastCheckTime = System.currentTimeMillis();
				// Recorded on both the success and failure paths so the next comparison at the
				// dialog check sees the latest state. Recording SUCCESS here means a later failure
				// will show the dialog again.
				mLastConnectionResult = connectionResult;
			}
		}
	}
	//----------------------------------------------------------------------------------------------------------------------------------------------------
}
