// Stand-in for the Facebook SDK's Request (com.facebook), which can't be had here.
// Answers from the account given to Session.setAccount; callbacks run on the main looper.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.List;

public class Request
{
	public interface GraphUserCallback
	{
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback
	{
		void onCompleted(List<GraphUser> users, Response response);
	}

	private final Runnable mAnswer;

	private Request(Runnable answer)
	{
		mAnswer = answer;
	}

	// The session's user when it is open; null otherwise.
	public static Request newMeRequest(final Session session, final GraphUserCallback callback)
	{
		// A failure gives only null here; the SDK's Response would also carry the error.
		return new Request(() -> callback.onCompleted(isOpen(session) ? session.mUser : null, new Response()));
	}

	// The user's friends when the session is open with user_friends; null otherwise.
	public static Request newMyFriendsRequest(final Session session, final GraphUserListCallback callback)
	{
		return new Request(() -> callback.onCompleted(isOpen(session) && session.mPermissions.contains("user_friends")
													  ? Session.getFriends() : null,
													  new Response()));
	}

	private static boolean isOpen(Session session)
	{
		return session != null && session.isOpened();
	}

	public void executeAsync()
	{
		new Handler(Looper.getMainLooper()).post(mAnswer);
	}
}
