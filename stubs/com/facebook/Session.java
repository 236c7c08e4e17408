// Stand-in for the Facebook SDK's Session (com.facebook), which can't be had here.
// The account that logs in, and its friends, come from setAccount; a login is cached until a new account is set.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Session
{
	public interface StatusCallback
	{
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest
	{
		final List<String> mPermissions;
		SessionDefaultAudience mAudience;

		public NewPermissionsRequest(Activity activity, List<String> permissions)
		{
			mPermissions = new ArrayList<String>(permissions);
		}

		public NewPermissionsRequest setDefaultAudience(SessionDefaultAudience audience)
		{
			mAudience = audience;
			return this;
		}
	}

	private static GraphUser sUser;
	private static List<GraphUser> sFriends = new ArrayList<GraphUser>();
	private static Session sActive;
	// The login the device keeps (the SDK's token cache): its user and permissions.
	private static Session sCached;

	/** The device's Facebook account (null: none, and logins fail) and its friends; forgets any cached login. */
	public static void setAccount(GraphUser user, GraphUser... friends)
	{
		sUser = user;
		sFriends = new ArrayList<GraphUser>(Arrays.asList(friends));
		sActive = null;
		sCached = null;
	}

	// The account's friends, as Facebook's pages list them.
	public static List<GraphUser> getFriends()
	{
		return new ArrayList<GraphUser>(sFriends);
	}

	GraphUser mUser;
	List<String> mPermissions = new ArrayList<String>();
	SessionState mState = SessionState.CREATED;
	final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();

	public static Session getActiveSession()
	{
		return sActive;
	}

	static void setActiveSession(Session session)
	{
		sActive = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback)
	{
		Session session = new Session();
		session.mCallbacks.add(callback);
		// Unlike the SDK, which shows its login UI and opens later, this login finishes at once.
		if (allowLoginUI)
		{
			if (sUser != null)
			{
				session.mUser = sUser;
				session.mPermissions.add("public_profile");
				sCached = session;
			}
		}
		else if (sCached != null)
		{
			session.mUser = sCached.mUser;
			session.mPermissions.addAll(sCached.mPermissions);
		}
		else
		{
			return null;
		}
		sActive = session;
		session.setState(session.mUser != null ? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED,
						 session.mUser != null ? null : new FacebookException("login failed: no account"));
		return session;
	}

	public boolean isOpened()
	{
		return mState == SessionState.OPENED || mState == SessionState.OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed()
	{
		return mState == SessionState.CLOSED || mState == SessionState.CLOSED_LOGIN_FAILED;
	}

	public List<String> getPermissions()
	{
		return new ArrayList<String>(mPermissions);
	}

	public void requestNewReadPermissions(NewPermissionsRequest request)
	{
		if (isOpened() == false)
		{
			throw new UnsupportedOperationException("Session: new permissions asked for a session that is not open");
		}
		// Every permission asked for is granted at once, with no dialog; the SDK asks the user,
		// who may decline.
		for (String permission : request.mPermissions)
		{
			if (mPermissions.contains(permission) == false)
			{
				mPermissions.add(permission);
			}
		}
		sCached = this;
		setState(SessionState.OPENED_TOKEN_UPDATED, null);
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
		// The stand-in's logins finish at once, so no activity result is ever pending for a session.
	}

	// Closes the session; the cached login stays, as it does in the SDK.
	public void close()
	{
		if (isClosed() == false)
		{
			setState(SessionState.CLOSED, null);
		}
	}

	private void setState(final SessionState state, final Exception exception)
	{
		mState = state;
		for (final StatusCallback callback : new ArrayList<StatusCallback>(mCallbacks))
		{
			new Handler(Looper.getMainLooper()).post(() -> callback.call(this, state, exception));
		}
	}
}
