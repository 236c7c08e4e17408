/*
 * Handles the alarm broadcasts scheduled by DMNotifications and passes their identifier, body and
 * user data to showNotificationNow, which either forwards them to native or posts a status-bar
 * notification.
 */
package com.elritia.phoenix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

// Receives scheduled notification alarms and shows the notification, creating a
// DMNotifications instance if the core doesn't provide one.
public class DMNotificationsAlarmReceiver extends BroadcastReceiver
{
	/**
	 * Must match the strings in DMNotifications, which puts these extras and actions on the
	 * intent.
	 */
	private static final String REMOTE_NOTIFY_ACTION_NAME = "com.elritia.phoenix.DMNotifications.ACTION_REMOTE_NOTIFY";
	private static final String IDENTIFIER_KEY = "com.elritia.phoenix.DMNotifications.identifier";
	private static final String BODY_KEY = "com.elritia.phoenix.DMNotifications.body";
	private static final String USER_DATA_KEY = "com.elritia.phoenix.DMNotifications.userdata";
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if(intent != null)
		{
			Bundle bundle = intent.getExtras();
			if(bundle != null)
			{
				String identifier = bundle.getString(IDENTIFIER_KEY);
				String body = bundle.getString(BODY_KEY);
				String userData = bundle.getString(USER_DATA_KEY);
				// Alarm intents carry the alarm action, so this is false for them.
				boolean remote = REMOTE_NOTIFY_ACTION_NAME.equals(intent.getAction());
				
				DCCore coreInstance = DCCore.getInstance();
				DMNotifications dmNotifications = null;
				if(coreInstance != null)
				{
					dmNotifications = coreInstance.getDMNotifications();
				}
				if(dmNotifications == null)
				{
					// This instance skips nativeInit and is never resumed, so mActive is false and
					// the notification is posted to the status bar.
					dmNotifications = new DMNotifications(context);
				}
				dmNotifications.showNotificationNow(identifier, body, userData, remote);
			}
		}
	}
}
