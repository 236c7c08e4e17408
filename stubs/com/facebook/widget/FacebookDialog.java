// Stand-in for the Facebook SDK's FacebookDialog (com.facebook.widget), which can't be had here.
// The share dialog is the Facebook app's (com.facebook.katana) activity, started with the share's fields.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class FacebookDialog
{
	public static final String FACEBOOK_APP = "com.facebook.katana";
	static final int REQUEST_CODE = 0xFB;

	public enum ShareDialogFeature
	{
		SHARE_DIALOG, PHOTOS
	}

	public interface Callback
	{
		void onComplete(PendingCall pendingCall, Bundle data);

		void onError(PendingCall pendingCall, Exception error, Bundle data);
	}

	public static class PendingCall
	{
		private final int mRequestCode;

		PendingCall(int requestCode)
		{
			mRequestCode = requestCode;
		}

		public int getRequestCode()
		{
			return mRequestCode;
		}
	}

	public static class ShareDialogBuilder
	{
		private final Activity mActivity;
		private final Bundle mFields = new Bundle();

		public ShareDialogBuilder(Activity activity)
		{
			mActivity = activity;
		}

		public ShareDialogBuilder setName(String name) { mFields.putString("name", name); return this; }
		public ShareDialogBuilder setLink(String link) { mFields.putString("link", link); return this; }
		public ShareDialogBuilder setCaption(String caption) { mFields.putString("caption", caption); return this; }
		public ShareDialogBuilder setPicture(String picture) { mFields.putString("picture", picture); return this; }
		public ShareDialogBuilder setDescription(String description) { mFields.putString("description", description); return this; }

		public FacebookDialog build()
		{
			return new FacebookDialog(mActivity, new Intent("com.facebook.platform.SHARE").setPackage(FACEBOOK_APP).putExtras(mFields));
		}
	}

	// True when the Facebook app is installed.
	public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features)
	{
		// The features are ignored; the SDK also checks that the installed app's version supports
		// each one.
		try
		{
			context.getPackageManager().getPackageInfo(FACEBOOK_APP, 0);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	private final Activity mActivity;
	private final Intent mIntent;

	private FacebookDialog(Activity activity, Intent intent)
	{
		mActivity = activity;
		mIntent = intent;
	}

	public PendingCall present()
	{
		mActivity.startActivityForResult(mIntent, REQUEST_CODE);
		// Unlike the SDK's PendingCall, this one carries only the request code, no call ID.
		return new PendingCall(REQUEST_CODE);
	}
}
