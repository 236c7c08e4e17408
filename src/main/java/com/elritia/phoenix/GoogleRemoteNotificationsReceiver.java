package com.elritia.phoenix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Turns an incoming GCM message into a local notification, even when the app is not running.
 */
public class GoogleRemoteNotificationsReceiver extends BroadcastReceiver
{
	private static final String DATA_KEY = "data";
	private static final String MESSAGE_KEY = "message";
	private static final String USER_DATA_KEY = "app_data";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		Bundle bundle = intent.getExtras();
		if (bundle == null)
		{
			return;
		}

		// Get the bits of the (possibly null) message and a "userdata" String which should be
		// some custom format chosen by the user.
		String message = bundle.getString(MESSAGE_KEY);
		String userData = bundle.getString(USER_DATA_KEY);

		// Try and get the Notifications manager from the core. It's possible we're coming from zero->notification
		// in which case we need to create it here
		DMNotifications notifs = null;
		DCCore dccore = DCCore.getInstance();
		if (dccore != null)
		{
			notifs = dccore.getDMNotifications();
		}

		if (notifs == null)
		{
			// With no running core a standalone instance is built from the receiver's context.
			notifs = new DMNotifications(context);
		}

		notifs.showNotificationNow("gcm_remote_notification", message, userData, true);
	}
}
