/*
 * Tests DMNotifications end to end: local notifications scheduled as RTC_WAKEUP alarms, what
 * happens when they fire, cancellation, kept entries surviving a restart, the tap that opens the
 * app, and Google Cloud Messaging registration and incoming messages. Each test reads the
 * Robolectric shadows of AlarmManager and NotificationManager through the helpers below. The
 * engine's side is checked through the recorded native calls. The same notification is expected in
 * the bar while the activity is paused, and reaches the engine instead once it is resumed.
 */
package com.elritia.phoenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Map;
import java.util.Set;

/** Issue 5: local notifications and Google Cloud Messaging. */
public class NotificationsTest extends LaunchedApp
{
	/**
	 * Tag under which remote messages are expected in the bar, always looked up with id 0.
	 */
	private static final String REMOTE = "gcm_remote_notification";

	/**
	 * The module is fetched from DCCore only after launch and initialisation, so the returned
	 * instance is the core's own.
	 */
	private DMNotifications start() throws Exception
	{
		launch();
		finishInitialisation();
		return DCCore.getInstance().getDMNotifications();
	}

	private static Context context()
	{
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Lets tests inspect scheduled alarms without waiting for them; the alarm list starts empty
	 * after ShadowAlarmManager.reset().
	 */
	private static ShadowAlarmManager alarms()
	{
		return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
	}

	private static ShadowNotificationManager bar()
	{
		return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** The operation of the RTC_WAKEUP alarm set for the time, or null. */
	private static PendingIntent alarmAt(long time)
	{
		// Both type and exact trigger time must match, so an alarm of another type at the same
		// instant is not returned; the first match wins.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
		{
			if (alarm.type == AlarmManager.RTC_WAKEUP && alarm.triggerAtTime == time)
			{
				return alarm.operation;
			}
		}
		return null;
	}

	private static String text(String tag)
	{
		// Null when no notification has the tag, which lets callers assert a cancelled or
		// delivered notification is gone.
		Notification shown = bar().getNotification(tag, 0);
		// String.valueOf turns the CharSequence into a String so assertEquals can compare it with
		// a literal.
		return shown == null ? null : String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/** What the user's tap on the notification launches. */
	private static Intent tap(String tag)
	{
		// Throws NullPointerException when nothing is shown under the tag, since getNotification
		// then returns null.
		return shadowOf(bar().getNotification(tag, 0).contentIntent).getSavedIntent();
	}

	private static Set<?> kept(DMNotifications notifications) throws Exception
	{
		// The keys of the module's private mNotifications map are the identifiers it keeps for
		// later.
		return ((Map<?, ?>) get(notifications, "mNotifications")).keySet();
	}

	@Test
	public void schedulesAlarmsThatShowOrForwardWhenTheyFire() throws Exception
	{
		DMNotifications notifications = start();
		long now = SystemClock.uptimeMillis();	// the code's System.currentTimeMillis()
		// The delay is in seconds: 60 becomes a trigger at now + 60 000 ms.
		notifications.showNotificationDelayed("a", 60, "A", "1");
		assertNotNull(alarmAt(now + 60000));
		// Unlike the delayed form, the expected trigger here does not depend on now.
		notifications.showNotificationAtTime("b", 86400, "B", "2");
		assertNotNull(alarmAt(978393600000L));
		// The unix-time value is expected as the alarm's trigger time in milliseconds, unchanged:
		// 5000000 in, 5000000 out.
		notifications.showNotificationAtUnixTime("c", 5000000, "Soon", "3");
		PendingIntent alarm = alarmAt(5000000);

		// Paused, a fired alarm should put a notification in the bar and tell the engine nothing.
		mController.pause();
		alarm.send();
		idle();
		Notification shown = bar().getNotification("c", 0);
		assertEquals("Game", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals("Soon", text("c"));
		int icon = context().getResources().getIdentifier("ic_notification", "drawable", context().getPackageName());
		assertNotEquals(0, icon);
		assertEquals(icon, shown.icon);
		assertNotNull(shown.getLargeIcon());
		assertNull(Engine.last("nativeReceiveLocalNotification"));

		// Resumed, the same alarm should forward identifier and payload to the engine instead; the
		// bar's single entry is still the one shown while paused.
		mController.resume();
		alarm.send();
		idle();
		assertArrayEquals(new Object[] {"c", "3"}, Engine.last("nativeReceiveLocalNotification"));
		assertEquals(1, bar().size());
	}

	@Test
	public void cancelRemovesAlarmNotificationAndKeptEntry() throws Exception
	{
		DMNotifications notifications = start();
		mController.pause();
		for (String id : new String[] {"a", "b"})
		{
			// "a" is due at 5000000 and "b" at 6000000; each is also shown at once, with a null
			// payload.
			notifications.showNotificationAtUnixTime(id, id.equals("a") ? 5000000 : 6000000, id, null);
			notifications.showNotificationNow(id, id, null, false);
		}
		// Cancelling one identifier should drop its alarm, its bar entry and its kept entry,
		// leaving "b" untouched.
		notifications.cancelNotification("a");
		assertNull(alarmAt(5000000));
		assertNotNull(alarmAt(6000000));
		assertNull(text("a"));
		assertEquals("b", text("b"));
		assertEquals(Set.of("b"), kept(notifications));

		notifications.cancelAllNotifications();
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertEquals(0, bar().size());
		// A fresh module finding nothing kept shows cancelAll cleared what outlives the instance,
		// and building it schedules no alarm again.
		assertTrue(kept(new DMNotifications(mActivity)).isEmpty());
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void nextStartReschedulesOrDeliversKeptNotifications() throws Exception
	{
		DMNotifications notifications = start();
		long now = SystemClock.uptimeMillis();	// the code's System.currentTimeMillis()
		notifications.showNotificationDelayed("soon", 60, "S", "s");
		notifications.showNotificationDelayed("later", 3600, "L", null);
		ShadowAlarmManager.reset();	// the device restarts
		// Two minutes on, "soon" (60 s) is overdue while "later" (3600 s) is still ahead.
		SystemClock.setCurrentTimeMillis(now + 120000);

		Engine.sCalls.clear();
		// Starting up should deliver the overdue "soon" to the engine and reschedule "later" at
		// its original time, now + 3 600 000 ms.
		assertEquals(Set.of("later"), kept(new DMNotifications(mActivity, null, null)));	// as the app starts it
		assertNotNull(alarmAt(now + 3600000));
		assertEquals("DMNotifications.nativeInit", Engine.sCalls.get(0)[0]);	// the engine is ready first
		assertArrayEquals(new Object[] {"soon", "s"}, Engine.last("nativeReceiveLocalNotification"));
		// A second start keeps "later" but must not deliver "soon" again; the next line checks the
		// count stays at 1.
		assertEquals(Set.of("later"), kept(new DMNotifications(mActivity)));
		assertEquals(1, Engine.calls("nativeReceiveLocalNotification").size());
	}

	@Test
	public void notificationThatStartsTheAppReachesTheEngineOnce() throws Exception
	{
		// A module built on the application context, with no activity yet, posts two
		// notifications.
		DMNotifications standalone = new DMNotifications(context());
		standalone.showNotificationNow("n", "Hi", "N", false);
		standalone.showNotificationNow("m", "Ho", "M", false);
		// The activity is started with the tap intent of "n" as its launch intent.
		mController = Robolectric.buildActivity(PhoenixUnityActivity.class, tap("n")).setup();
		mActivity = mController.get();
		finishInitialisation();
		// A further pause and resume must not deliver the same tap twice.
		mController.pause().resume();
		assertEquals(1, Engine.calls("nativeReceiveLocalNotification").size());
		assertArrayEquals(new Object[] {"n", "N"}, Engine.last("nativeReceiveLocalNotification"));
		// Once delivered, the tapped notification is gone from the bar.
		assertNull(text("n"));

		mController.pause();
		DCCore.getInstance().getDMNotifications().showNotificationNow(REMOTE, "Hey", "R", true);
		// The tap arrives while paused, so the engine hears of it only after the next resume.
		mController.newIntent(tap(REMOTE));
		assertNull(Engine.last("nativeReceiveRemoteNotification"));
		mController.resume().pause().resume();
		assertEquals(1, Engine.calls("nativeReceiveRemoteNotification").size());
		assertArrayEquals(new Object[] {"R"}, Engine.last("nativeReceiveRemoteNotification"));
		assertNull(text(REMOTE));

		mController.pause();	// a remote notification without an identifier
		// A null identifier still has to shown and its tap found, via the null tag.
		DCCore.getInstance().getDMNotifications().showNotificationNow(null, "Hi", "S", true);
		mController.newIntent(tap(null)).resume();
		assertArrayEquals(new Object[] {"S"}, Engine.last("nativeReceiveRemoteNotification"));
	}

	private static void restartRemote() throws Exception
	{
		// Clears GoogleRemoteNotifications.sInstance and the recorded engine calls, so the next
		// updates start the module over and only its new calls are seen.
		setStatic(GoogleRemoteNotifications.class, "sInstance", null);
		Engine.sCalls.clear();
	}

	/** Starts the module afresh and runs updates until it hands an ID to the engine. */
	private static String nextRegistration() throws Exception
	{
		restartRemote();
		// Polls one update at a time, since the ID reaches the engine only after some number of
		// updates.
		waitFor(() -> { update(1); return Engine.last("nativeProcessRegistrationID") != null; });
		return (String) Engine.last("nativeProcessRegistrationID")[0];
	}

	@Test
	public void registersWithGcmAndKeepsTheIdPerVersion() throws Exception
	{
		start();
		String id = nextRegistration();
		String sender = DCCore.getInstance().getMetadataBundle().getString("com.elritia.phoenix.GoogleRemoteNotifications.SenderID");
		// The handed-over ID must equal what GoogleCloudMessaging returns for the sender named in
		// the app's metadata.
		assertEquals(GoogleCloudMessaging.getInstance(context()).register(sender), id);
		SharedPreferences prefs = DCCore.getInstance().getSharedPreferences();
		assertEquals(id, prefs.getString("GCMRegistrationID", null));
		assertEquals(1, prefs.getInt("CurrentVersionCode", 0));

		// A stored ID for the current version is handed over as is, without registering again.
		prefs.edit().putString("GCMRegistrationID", "stored").commit();
		assertEquals("stored", nextRegistration());

		// A stored version code of 0 differs from the app's 1, forcing a fresh registration that
		// stores 1 again.
		prefs.edit().putInt("CurrentVersionCode", 0).commit();
		assertEquals(id, nextRegistration());
		assertEquals(1, prefs.getInt("CurrentVersionCode", 0));

		// Without Play services no ID reaches the engine even though one is stored.
		uninstall("com.google.android.gms");
		restartRemote();
		update(1);	// with Play services the stored ID would be handed over here
		assertNull(Engine.last("nativeProcessRegistrationID"));
	}

	private static void receive(String message, String appData)
	{
		String pkg = context().getPackageName();
		// The GCM receive action is limited to the app's package and category; the receiver reads
		// "message" for the text and "app_data" for what the engine gets, and idle() lets it run.
		context().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(pkg).addCategory(pkg)
				.putExtra("message", message).putExtra("app_data", appData));
		idle();
	}

	@Test
	public void incomingMessageIsShownOrForwarded() throws Exception
	{
		start();
		mController.pause();
		receive("Hi", "1");
		assertEquals("Hi", text(REMOTE));
		assertNull(Engine.last("nativeReceiveRemoteNotification"));

		mController.resume();
		// Resumed, the message goes to the engine and the paused-time "Hi" stays in the bar rather
		// than being replaced.
		receive("Yo", "2");
		assertArrayEquals(new Object[] {"2"}, Engine.last("nativeReceiveRemoteNotification"));
		assertEquals("Hi", text(REMOTE));

		// With the DCCore singleton cleared, as when the app is not running, the message is shown
		// and the engine call count stays at 1.
		setStatic(DCCore.class, "sInstance", null);
		receive("Hey", "3");
		assertEquals("Hey", text(REMOTE));
		assertEquals(1, Engine.calls("nativeReceiveRemoteNotification").size());
	}
}
