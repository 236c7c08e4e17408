// Stand-in for the Facebook SDK's WebDialog (com.facebook.widget), which can't be had here.
// A dialog whose web view loads Facebook's dialog page with the given fields; a requests dialog, once shown,
// completes as if all of the user's friends were picked.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.List;
import java.util.Random;

public class WebDialog extends Dialog
{
	public interface OnCompleteListener
	{
		void onComplete(Bundle values, FacebookException error);
	}

	public static class FeedDialogBuilder
	{
		private final Context mContext;
		private final Bundle mParams;

		public FeedDialogBuilder(Context context, Session session, Bundle params)
		{
			mContext = context;
			mParams = params;
		}

		public WebDialog build()
		{
			// No listener can be set on this feed dialog, so it never reports back; the SDK's feed
			// builder takes one.
			return new WebDialog(mContext, "feed", mParams, null, null);
		}
	}

	public static class RequestsDialogBuilder
	{
		private final Context mContext;
		private final Session mSession;
		private final Bundle mParams;
		private OnCompleteListener mListener;

		public RequestsDialogBuilder(Context context, Session session, Bundle params)
		{
			mContext = context;
			mSession = session;
			mParams = params;
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener)
		{
			mListener = listener;
			return this;
		}

		public WebDialog build()
		{
			return new WebDialog(mContext, "apprequests", mParams, mSession, mListener);
		}
	}

	private final Session mSession;
	private final OnCompleteListener mListener;

	private WebDialog(Context context, String action, Bundle params, Session session, OnCompleteListener listener)
	{
		super(context);
		mSession = session;
		mListener = listener;
		Uri.Builder url = Uri.parse("https://m.facebook.com/dialog/" + action).buildUpon();
		for (String key : params.keySet())
		{
			url.appendQueryParameter(key, params.getString(key));
		}
		WebView view = new WebView(context);
		view.loadUrl(url.build().toString());
		setContentView(view);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if (mListener != null)
		{
			new Handler(Looper.getMainLooper()).post(this::pickAllFriends);
		}
	}

	private void pickAllFriends()
	{
		dismiss();
		if (mSession == null || mSession.isOpened() == false)
		{
			// The SDK's builders throw on a session that is not open; here the error goes to the
			// listener once the dialog is shown.
			mListener.onComplete(null, new FacebookException("the requests dialog needs an open session"));
			return;
		}
		Bundle values = new Bundle();
		values.putString("request", Integer.toString(new Random().nextInt(Integer.MAX_VALUE)));
		List<GraphUser> friends = Session.getFriends();
		for (int i = 0; i < friends.size(); i++)
		{
			values.putString("to[" + i + "]", friends.get(i).getId());
		}
		mListener.onComplete(values, null);
	}
}
