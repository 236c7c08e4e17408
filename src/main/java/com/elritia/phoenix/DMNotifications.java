/*
 * Schedules and shows local notifications for the app and hands their data to a native layer.
 * Scheduled notifications go through AlarmManager broadcasts to DMNotificationsAlarmReceiver,
 * which calls showNotificationNow. While the app is active, that call forwards the identifier and
 * user data to native. Otherwise it posts a status-bar notification whose tap relaunches the
 * startup activity with the same extras. Pending schedules live in mNotifications and are written
 * to a private file on every change; construction reloads them, rescheduling later ones and
 * delivering past ones to native once nativeInit has run. Launch and new intents are parsed by
 * processBundle and delivered on the next resume through processStartup.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DMNotifications
{
	/**
	 * Intent actions that mark which path an intent came from; on receipt only
	 * REMOTE_NOTIFY_ACTION_NAME is tested, to set the remote flag.
	 */
	private static final String LOCAL_NOTIFY_ACTION_NAME = "com.elritia.phoenix.DMNotifications.ACTION_LOCAL_NOTIFY";
	private static final String REMOTE_NOTIFY_ACTION_NAME = "com.elritia.phoenix.DMNotifications.ACTION_REMOTE_NOTIFY";
	private static final String ALARM_NOTIFY_ACTION_NAME = "com.elritia.phoenix.DMNotifications.ACTION_ALARM_NOTIFY";
	/**
	 * Extra keys that DMNotificationsAlarmReceiver repeats as its own strings; changing one side
	 * without the other makes the extras read back as null.
	 */
	private static final String IDENTIFIER_KEY = "com.elritia.phoenix.DMNotifications.identifier";
	private static final String BODY_KEY = "com.elritia.phoenix.DMNotifications.body";
	private static final String USER_DATA_KEY = "com.elritia.phoenix.DMNotifications.userdata";
	/**
	 * Manifest meta-data keys read in the constructor; when an icon key is absent, the default
	 * drawable name below is used instead.
	 */
	private static final String LAUNCH_ACTIVITY_KEY = "com.elritia.phoenix.DMNotifications.LaunchActivity";
	private static final String SMALL_ICON_KEY = "com.elritia.phoenix.DMNotifications.SmallNotificationIcon";
	private static final String LARGE_ICON_KEY = "com.elritia.phoenix.DMNotifications.LargeNotificationIcon";
	private static final String DEFAULT_SMALL_ICON = "ic_notification";
	private static final String DEFAULT_LARGE_ICON = "ic_notification_large";
	/**
	 * Private app file holding the serialized mNotifications map.
	 */
	private static final String PENDING_NOTIFICATIONS_FILENAME = "pending.not";

	private static final long SECONDS_TO_DISTINCTIVE_EPOCH = 978307200;	// Jan 1, 2001
	/**
	 * Added to the identifier's hashCode only for the tap PendingIntent; the alarm PendingIntent
	 * uses the hashCode alone.
	 */
	private static final int REQUEST_CODE = 194765;	// request code for the launch PendingIntent
	private static final boolean DEBUG = false;		// Display log statements?
	
	/**
	 * One scheduled entry as saved to disk; mDesiredTime is wall-clock milliseconds since the Unix
	 * epoch and is compared against System.currentTimeMillis on load.
	 */
	private static class StoredNotification implements Serializable
	{
		/**
		 * A fixed UID keeps saved files readable as long as the field layout stays compatible.
		 */
		private static final long serialVersionUID = -6825080636586755497L;
		
		public long mDesiredTime = 0;
		public String mBody = null;
		public String mUserData = null;
		/**
		 * Not serialized, so after loading from disk it is null until the entry is rescheduled;
		 * cancelNotification checks it before cancelling an alarm.
		 */
		public transient PendingIntent mPendingIntent = null;
	}
	
	/**
	 * Scheduled notifications keyed by identifier; loadNotifications replaces the whole map, and
	 * it is saved in full after each change.
	 */
	private Map<String, StoredNotification> mNotifications = null;
	
	// Launch / Resume info
	// Note requesting the icon when posting a notification is expensive so we'll cache it here
	// and references to the launching activity.
	private Context mContext = null;				// calling context
	/**
	 * Drawable ids from getIdentifier; 0 when the named resource is missing or the manifest has no
	 * meta-data.
	 */
	private int mSmallNotificationIconResource = 0;	// icon to show in notification bar
	private int mLargeNotificationIconResource = 0;	// icon to show in "drop-down" menu of notification bar
	/**
	 * Loaded with Class.forName when building the tap intent; if it is null or names no class, the
	 * tap intent is null.
	 */
	private String mStartupActivity = null;			// Fully qualified class name of activity to launch when notified
	
	// Store details from launch intent until pause/resume occurs (if necessary)
	private String mStartupNotificationID = null;
	/**
	 * Pending launch data, set by processBundle and consumed by processStartup on the next resume.
	 */
	private String mStartupUserData = null;
	/**
	 * processStartup does not clear this; the next processBundle call overwrites it.
	 */
	private boolean mStartupRemote = false;
	
	// Active / Paused state of the app
	private boolean mActive = false;
	
	// Set once nativeInit has run: until then expired notifications stay stored
	private boolean mNativeInitialised = false;
	
	private static void logMsg(String text)
	{
		if(DEBUG)
		{
			DCMiscUtil.logMsg(text);
		}
	}
	
    /**
     * Reads the launch activity and icon names from the manifest meta-data, then loads saved
     * notifications. Because mNativeInitialised is still false here, that load reschedules future
     * entries but keeps past ones stored instead of calling native.
     */
    public DMNotifications(Context context)
    {
    	logMsg("DMNotifications.<init>(" + context + ")");
    	
    	mContext = context;
    	mNotifications = new HashMap<String, StoredNotification>();
    	String packageName = mContext.getPackageName();
    	Resources resources = mContext.getResources();
    	ApplicationInfo appInfo = null;
    	PackageManager packageManager = context.getPackageManager();
    	if(packageManager != null)
    	{
	    	try
	    	{	
	    		// A failure here is ignored and leaves appInfo null, so the startup activity stays
	    		// null and both icon ids stay 0.
	    		appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
	    	}
	    	catch(Exception e)
	    	{
	    	}
    	}
    	if(appInfo != null)
    	{
    		if(appInfo.metaData != null)
    		{
    			mStartupActivity = appInfo.metaData.getString(LAUNCH_ACTIVITY_KEY);
    			
    			// Find the notification icons:
    			String resString = appInfo.metaData.getString(SMALL_ICON_KEY);
    			if(resString == null)
    			{
    				resString = DEFAULT_SMALL_ICON;
    			}
    			// Example: with no small-icon meta-data, this looks up drawable "ic_notification"
    			// in the app package.
    			mSmallNotificationIconResource = resources.getIdentifier(resString, "drawable", packageName);
    			resString = appInfo.metaData.getString(LARGE_ICON_KEY);
    			if(resString == null)
    			{
    				resString = DEFAULT_LARGE_ICON;
    			}
    			mLargeNotificationIconResource = resources.getIdentifier(resString, "drawable", packageName);
    		}
    	}
    	
    	// Open the savefile with all of the stored notifications!
    	loadNotifications();
    }

    /**
     * When the app is active, native is told directly, nothing is posted and body is not passed
     * on. When inactive, a status-bar notification is posted under tag identifier and id 0, the
     * same pair that cancelNotification removes.
     */
    public void showNotificationNow(String identifier, String body, String userData, boolean remote)
    {
    	logMsg("DMNotifications.showNotificationNow(" + identifier + ", " + body + ", " + userData + "); mActive = " + mActive);
    	
    	if(mActive)
    	{
    		// Just let the native layer know another notification had happened
        	if(userData != null)
        	{
        		// Both branches pass userData through whether or not it is null; remote deliveries
        		// carry no identifier.
        		if(remote)
        		{
        			nativeReceiveRemoteNotification(userData);
        		}
        		else
        		{
        			nativeReceiveLocalNotification(identifier, userData);
        		}
        	}
        	else
        	{
        		if(remote)
        		{
        			nativeReceiveRemoteNotification(null);
        		}
        		else
        		{
        			nativeReceiveLocalNotification(identifier, null);
        		}
        	}
    	}
    	else
    	{
	    	NotificationCompat.Builder notificationBuilder = getNotificationBuilder(identifier, body, userData, remote);
	    	getNotificationManager().notify(identifier, 0, notificationBuilder.build());
    	}
    }

    /**
     * unixTime is in milliseconds since the Unix epoch. Scheduling again with the same identifier
     * replaces both the earlier alarm, because the PendingIntent matches, and the stored entry.
     */
    public void showNotificationAtUnixTime(String identifier, long unixTime, String body, String userData)
    {
    	logMsg("DMNotifications.showNotificationAtUnixTime(" + identifier + ", " + unixTime + ", " + body + ", " + userData + ")");
    	
    	PendingIntent pendingIntent = getAlarmPendingIntent(identifier, body, userData);
    	AlarmManager alarmManager = getAlarmManager();
    	alarmManager.set(AlarmManager.RTC_WAKEUP, unixTime, pendingIntent);
    	storeNotification(identifier, unixTime, body, userData, pendingIntent);
    }
    
    public void showNotificationAtTime(String identifier, long secondsSinceDistinctiveEpoch, String body, String userData)
    {
    	logMsg("DMNotifications.showNotificationAtTime(" + identifier + ", " + secondsSinceDistinctiveEpoch + ", " + body + ", " + userData + ")");

    	// Seconds from the alternate epoch become Unix milliseconds: 100 gives (100 + 978307200) *
    	// 1000 = 978307300000.
    	long unixTime = (secondsSinceDistinctiveEpoch + SECONDS_TO_DISTINCTIVE_EPOCH) * 1000;
    	showNotificationAtUnixTime(identifier, unixTime, body, userData);
    }
    
    public void showNotificationDelayed(String identifier, long delay, String body, String userData)
    {
    	logMsg("DMNotifications.showNotificationDelayed(" + identifier + ", " + delay + ", " + body + ", " + userData + ")");

    	// delay is in seconds, so a delay of 60 sets the alarm 60000 ms after now.
    	long desiredTime = System.currentTimeMillis() + (delay * 1000);
    	PendingIntent pendingIntent = getAlarmPendingIntent(identifier, body, userData);
    	AlarmManager alarmManager = getAlarmManager();
    	alarmManager.set(AlarmManager.RTC_WAKEUP, desiredTime, pendingIntent);
    	storeNotification(identifier, desiredTime, body, userData, pendingIntent);
    }

    /**
     * Runs whether or not the identifier is stored: the status-bar entry is still cancelled and
     * the file is still rewritten.
     */
    public void cancelNotification(String identifier)
    {
    	logMsg("DMNotifications.cancelNotification(" + identifier + ")");
    	
    	if(mNotifications.containsKey(identifier))
    	{
    		StoredNotification notification = mNotifications.get(identifier);
    		// Null for entries loaded from disk that were not rescheduled, such as past ones kept
    		// before nativeInit.
    		if(notification.mPendingIntent != null)
    		{
    			getAlarmManager().cancel(notification.mPendingIntent);
    		}
    		mNotifications.remove(identifier);
    	}
    	NotificationManager manager = getNotificationManager();
    	manager.cancel(identifier, 0);
    	saveNotifications();
    }

    public void cancelAllNotifications()
    {
    	logMsg("DMNotifications.cancelAllNotifications()");
    	
    	NotificationManager notificationManager = getNotificationManager();
    	AlarmManager alarmManager = getAlarmManager();
    	// Cancels each stored alarm and its posted notification, then clears the map and saves the
    	// now empty file.
    	for(String key : mNotifications.keySet())
    	{
			alarmManager.cancel(mNotifications.get(key).mPendingIntent);
			notificationManager.cancel(key, 0);
    	}
    	mNotifications.clear();
    	saveNotifications();
    }
    
    /**
     * Delivers launch data saved by processBundle to native once, then clears the identifier and
     * user data so a later resume does not repeat it. Remote launches pass only the user data.
     */
    public void processStartup()
    {
    	logMsg("DMNotifications.processStartup()");
    	
    	// A launch intent that carried an identifier or user data is delivered.
    	if(mStartupNotificationID != null || mStartupUserData != null)
    	{
    		if(mStartupUserData != null)
    		{
    			if(mStartupRemote)
    			{
    				nativeReceiveRemoteNotification(mStartupUserData);
    			}
    			else
    			{
    				nativeReceiveLocalNotification(mStartupNotificationID, mStartupUserData);
    			}
    		}
    		else
    		{
    			if(mStartupRemote)
    			{
    				nativeReceiveRemoteNotification(null);
    			}
    			else
    			{
    				nativeReceiveLocalNotification(mStartupNotificationID, null);
    			}
    		}
    		mStartupNotificationID = null;
    		mStartupUserData = null;
    	}
    }
    
    public boolean isActive()
    {
    	return mActive;
    }
    
    /**
     * Only stores the intent's data; it reaches native on the following resume through
     * processStartup.
     */
    public void newIntent(Activity activity, Intent intent)
    {
		if(intent != null)
		{
			Bundle bundle = intent.getExtras();
			if(bundle != null)
			{
				processBundle(bundle, intent.getAction());
			}
		}
    }

    public void pause(Activity activity)
    {
		logMsg("DMNotifications.pause(" + activity + ")");
		
    	// While inactive, showNotificationNow posts to the status bar instead of calling native.
    	mActive = false;
    }

    public void resume(Activity activity)
    {
    	logMsg("DMNotifications.resume(" + activity + ")");
    	
    	// Set before processStartup so that anything arriving from here on goes straight to
    	// native.
    	mActive = true;

    	processStartup();
    }

    // Use this constructor whenever you can pass in an icicle
    public DMNotifications(Context context, String action, Bundle icicle)
    {
    	// The order matters. The base constructor loads and reschedules, processBundle captures
    	// the launch data and cancels its status-bar entry, and nativeInit runs before the flag is
    	// set. The second load then delivers and removes the past entries that the first load
    	// kept, and it schedules the future ones again, replacing their alarms because the
    	// PendingIntents are equal.
    	this(context);
    	
    	logMsg("DMNotifications.<init>(" + context + ", " + action + ", " + icicle + ")");
    	
    	// processBundle ignores a null icicle.
    	processBundle(icicle, action);
    	
    	// Set up notifications in the native layer
    	nativeInit();
    	mNativeInitialised = true;
    	
    	// Load again to deliver the expired notifications that the first load kept
    	loadNotifications();
    }
    
    /**
     * Overwrites all three startup fields from the bundle, even with nulls, so a later bundle
     * replaces earlier data that was not yet consumed.
     */
    private void processBundle(Bundle bundle, String action)
    {
    	logMsg("DMNotifications.processBundle(" + bundle + ", " + action + ")");
    	
		// Get the data stored with this notification
    	if(bundle != null)
    	{
    		mStartupNotificationID = bundle.getString(IDENTIFIER_KEY);
    		mStartupUserData = bundle.getString(USER_DATA_KEY);
    		
    		if(REMOTE_NOTIFY_ACTION_NAME.equals(action))
    		{
    			mStartupRemote = true;
    		}
    		else
    		{
    			mStartupRemote = false;
    		}
    		
    		// Immediately stop showing this particular notification from the task bar
    		cancelNotification(mStartupNotificationID);
    	}
    }
    
    // Helper functions
    private void storeNotification(String identifier, long time, String body, String userData, PendingIntent pendingIntent)
    {
    	// Replaces any entry with the same identifier and saves the whole map immediately.
    	logMsg("DMNotifications.storeNotification(" + identifier + ", " + body + ", " + userData + ", " + pendingIntent + ")");
    	
    	StoredNotification notification = new StoredNotification();
    	notification.mDesiredTime = time;
    	notification.mBody = body;
    	notification.mUserData = userData;
    	notification.mPendingIntent = pendingIntent;
    	mNotifications.put(identifier, notification);
    	saveNotifications();
    }
    
    private void loadNotifications()
    {
    	// Starts empty, so a missing or unreadable file leaves no entries.
    	mNotifications = new HashMap<String, StoredNotification>();
    	FileInputStream saveFile = null;
    	try
    	{
    		saveFile = mContext.openFileInput(PENDING_NOTIFICATIONS_FILENAME);
        	ObjectInputStream ois = new ObjectInputStream(saveFile);
        	// Unchecked cast of the map written by saveNotifications.
        	mNotifications = (HashMap<String, StoredNotification>)ois.readObject();
        	long currentTime = System.currentTimeMillis();
        	// Iterate over a copy of the keys since expired entries are removed from the map
        	for(String key : new ArrayList<String>(mNotifications.keySet()))
        	{
        		StoredNotification notification = mNotifications.get(key);
        		// Entries whose time has passed while the app was not running are delivered to
        		// native and dropped once nativeInit has run; until then they stay stored. Later
        		// ones are rescheduled, because alarms are not restored from disk.
        		if(notification.mDesiredTime < currentTime)
        		{
        			// Before nativeInit, the entry is kept so the second load can deliver it.
        			if(!mNativeInitialised)
        			{
        				continue;
        			}
        			if(notification.mUserData != null)
        			{
        				nativeReceiveLocalNotification(key, notification.mUserData);
        			}
        			else
        			{
        				nativeReceiveLocalNotification(key, null);
        			}
        			// Removes the entry and rewrites the file; iterating over the key copy keeps
        			// this removal out of the loop's way.
        			cancelNotification(key);
        		}
        		else
        		{
        			// Creates a fresh alarm PendingIntent and stores it, replacing the loaded
        			// entry whose PendingIntent was null.
        			showNotificationAtUnixTime(key, notification.mDesiredTime, notification.mBody, notification.mUserData);
        		}
        	}
        	ois.close();
        	saveFile.close();
    	}
    	catch(Exception e)
    	{
    	}
    	finally
    	{
    		// Also closed when reading throws
    		try { saveFile.close(); } catch(Exception e) {}
    	}
    }
    
    /**
     * Writes the whole map, without the transient PendingIntents; any I/O error is caught and
     * ignored.
     */
    private void saveNotifications()
    {
    	try
    	{
    		FileOutputStream saveFile = mContext.openFileOutput(PENDING_NOTIFICATIONS_FILENAME, Context.MODE_PRIVATE);
    		ObjectOutputStream output = new ObjectOutputStream(saveFile);
    		output.writeObject(mNotifications);
    		output.close();
    		saveFile.close();
    	}
    	catch(Exception e)
    	{
    	}
    }

    /**
     * The title comes from getAppFullName, the text and ticker from body, and the tap action from
     * getImmediatePendingIntent. The large icon is decoded only when a resource id was found.
     */
    private NotificationCompat.Builder getNotificationBuilder(String identifier, String body, String userData, boolean remote)
    {
    	logMsg("DMNotifications.getNotificationBuilder(" + identifier + ", " + body + ", " + userData + ", " + remote + ")");
    	
    	NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
    	builder.setSmallIcon(mSmallNotificationIconResource);
    	if(mLargeNotificationIconResource != 0)
    	{
    		// This call is very inefficient, by the way
    		builder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), mLargeNotificationIconResource));
    	}
    	builder.setContentTitle(getAppFullName());	// null if the name can't be found
    	builder.setContentText(body);
    	builder.setTicker(body);
    	builder.setContentIntent(getImmediatePendingIntent(identifier, userData, remote));
    	return builder;
    }
    
    // Intent that launches the startup activity when the notification is touched
    private PendingIntent getImmediatePendingIntent(String identifier, String userData, boolean remote)
    {
    	logMsg("DMNotifications.getImmediatePendingIntent(" + identifier + ", " + userData + ", " + remote + ")");
    	
    	PendingIntent pendingIntent = null;
    	try
    	{
			// Throws if mStartupActivity is null or names no class, and the catch then leaves
			// pendingIntent null.
			Class<?> resumeClass = Class.forName(mStartupActivity);
			Intent resultIntent = new Intent(mContext, resumeClass);
    		resultIntent.setAction(remote ? REMOTE_NOTIFY_ACTION_NAME : LOCAL_NOTIFY_ACTION_NAME);
    		if(identifier != null)
    		{
    	    	resultIntent.putExtra(IDENTIFIER_KEY, identifier);
    		}
    		if(userData != null)
    		{
    			resultIntent.putExtra(USER_DATA_KEY, userData);
    		}

			// Extras do not make intents distinct, so the request code carries the identifier:
			// each notification keeps its own PendingIntent and extras.
			pendingIntent = PendingIntent.getActivity(mContext,
									REQUEST_CODE + (identifier != null ? identifier.hashCode() : 0),
									resultIntent,
									PendingIntent.FLAG_UPDATE_CURRENT);
    	}
		catch(Exception e)
		{

		}
    	// Null when the activity class could not be loaded or the PendingIntent could not be
    	// created.
    	return pendingIntent;
    }
    
    /**
     * Broadcast to DMNotificationsAlarmReceiver carrying the identifier, body and user data; an
     * extra left out because it is null reads back as null in the receiver.
     */
    private PendingIntent getAlarmPendingIntent(String identifier, String body, String userData)
    {
    	logMsg("DMNotifications.getAlarmPendingIntent(" + identifier + ", " + body + ", " + userData + ")");
    	
   		Intent resultIntent = new Intent(mContext, DMNotificationsAlarmReceiver.class);
   		resultIntent.setAction(ALARM_NOTIFY_ACTION_NAME);
   		if(identifier != null)
   		{
   			resultIntent.putExtra(IDENTIFIER_KEY, identifier);
   		}
   		if(body != null)
   		{
   			resultIntent.putExtra(BODY_KEY, body);
   		}
		if(userData != null)
		{
			resultIntent.putExtra(USER_DATA_KEY, userData);
		}
   		
		// Extras do not make intents distinct, so the request code carries the identifier: each
		// notification keeps its own alarm.
		return PendingIntent.getBroadcast(mContext, identifier != null ? identifier.hashCode() : 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    /**
     * Any exception, including a failed cast of the label, returns whatever was set before it,
     * which may be null.
     */
    private String getAppFullName()
    {
    	String appFullName = null;
    	try
    	{
    		PackageManager packageManager = mContext.getPackageManager();
	    	if(packageManager != null)
	    	{
	    		ApplicationInfo appInfo = packageManager.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
	    		appFullName = (String)packageManager.getApplicationLabel(appInfo);
	    		Bundle bundle = appInfo.metaData;
	        	if(bundle != null)
	        	{
	        		// A full name in the manifest meta-data overrides the application label
	        		String resString = bundle.getString("com.elritia.phoenix.AppNameFull");
	        		if(resString != null)
	        		{
	        			appFullName = resString;
	        		}
	        	}
	    	}
    	}
    	catch(Exception e)
    	{
    	}
    	
    	return appFullName;
    }
    
    private NotificationManager getNotificationManager()
    {
    	return (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }
    
    private AlarmManager getAlarmManager()
    {
    	return (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
    }
    
    // Native methods
    private native void nativeInit();
    /**
     * identifier may be null when a launch intent carried none.
     */
    private native void nativeReceiveLocalNotification(String identifier, String userData);
    private native void nativeReceiveRemoteNotification(String userData);
}
