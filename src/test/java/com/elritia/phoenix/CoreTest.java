/*
 * Checks how launching PhoenixUnityActivity and finishing its initialisation build DCCore and its
 * modules, judged by the native calls Engine records and by the modules' own getters. Each test
 * starts with launch and may call finishInitialisation as the engine would. relaunch simulates a
 * new process that keeps the device's stored data, so the assertions can compare what reached the
 * native side before and after.
 */
package com.elritia.phoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class CoreTest extends LaunchedApp
{
	@Test
	public void launchBuildsTheGoogleCoreAndKeepsTheDeviceIdentity() throws Exception
	{
		launch();
		DCCore core = DCCore.getInstance();
		assertEquals("Google", core.getPlatformName());
		assertNotNull(core.getDCReachability());
		assertNotNull(core.getDCHttpManager());
		assertTrue(core.getDMSocialServices() instanceof DMSocialServicesGoogle);
		assertSame(mActivity.getAssets(), Engine.last("DCFile.nativeInit")[0]);
		// DCPlatform.nativeInit takes name, machine, uuid and os in that order, so index 0 is the
		// device name and index 3 the OS release.
		Object[] platform = Engine.last("DCPlatform.nativeInit");
		assertEquals(Build.MANUFACTURER + " " + Build.MODEL, platform[0]);
		assertEquals(Build.VERSION.RELEASE, platform[3]);
		assertEquals("1.0", Engine.last("DCApp.nativeInit")[0]);
		assertEquals(1, Engine.calls("nativeStart").size());

		// Raising the installed version name before a relaunch separates the first version the app
		// saw, still 1.0, from the current one, 2.0; the platform's third argument must stay the
		// same across processes.
		shadowOf(packageManager()).getInternalMutablePackageInfo(mActivity.getPackageName()).versionName = "2.0";
		relaunch();
		assertEquals(platform[2], Engine.last("DCPlatform.nativeInit")[2]);
		assertEquals("1.0", Engine.last("DCApp.nativeInit")[0]);
		assertEquals("2.0", DCCore.getInstance().getDCApp().getCurrentVersion());
	}

	@Test
	public void finishingInitialisationReplaysStartAndResumeOnce() throws Exception
	{
		launch();
		assertNull(DDStoreGoogle.getInstance());
		assertTrue(Engine.calls("nativeResume").isEmpty());
		// Called twice to show the second call changes nothing: the Google store exists,
		// notifications are active and nativeResume was sent once.
		finishInitialisation();
		finishInitialisation();
		assertNotNull(DDStoreGoogle.getInstance());
		assertTrue(DCCore.getInstance().getDMNotifications().isActive());
		assertEquals(1, Engine.calls("nativeResume").size());
	}

	@Test
	public void lifecycleReachesTheModulesAndANewActivityInitialisesAgain() throws Exception
	{
		launch();
		finishInitialisation();
		DMNotifications notifications = DCCore.getInstance().getDMNotifications();
		mController.pause();
		assertFalse(notifications.isActive());
		assertEquals(1, Engine.calls("nativePause").size());

		// The extras carry a local notification; it must not reach the engine while paused, only
		// on the following resume.
		mController.newIntent(new Intent(mActivity, PhoenixUnityActivity.class)
				.putExtra("com.elritia.phoenix.DMNotifications.identifier", "daily")
				.putExtra("com.elritia.phoenix.DMNotifications.userdata", "reward=5"));
		assertTrue(Engine.calls("nativeReceiveLocalNotification").isEmpty());
		mController.resume();
		assertTrue(notifications.isActive());
		assertEquals(2, Engine.calls("nativeResume").size());
		assertEquals("reward=5", Engine.last("nativeReceiveLocalNotification")[1]);

		mController.pause().stop().destroy();
		// A plain launch, unlike relaunch, keeps the static state left by the earlier activity;
		// the new activity still waits for finishInitialisation before resuming the engine, and
		// then builds a fresh notifications module.
		launch();
		assertEquals(2, Engine.calls("nativeResume").size());
		finishInitialisation();
		assertNotSame(notifications, DCCore.getInstance().getDMNotifications());
		assertEquals(3, Engine.calls("nativeResume").size());
	}

	@Test
	public void storedTimeSynchronicityReachesTheEngineAtTheNextStart() throws Exception
	{
		launch();
		finishInitialisation();
		assertNull(Engine.last("nativeLoadTimeSynchronicity"));
		// The values come back with their fractions dropped at the next start: 12.9, 3.5 and
		// 1000.7 load as 12.0, 3.0 and 1000.0.
		DCCore.getInstance().storeTimeSynchronicity(12.9, 3.5, 1000.7);
		relaunch();
		finishInitialisation();
		Object[] sync = Engine.last("nativeLoadTimeSynchronicity");
		assertEquals(12.0, (Double) sync[0], 0);
		assertEquals(3.0, (Double) sync[1], 0);
		assertEquals(1000.0, (Double) sync[2], 0);

		DCCore.getInstance().resetTimeSynchronicity();
		relaunch();
		finishInitialisation();
		assertNull(Engine.last("nativeLoadTimeSynchronicity"));
	}

	@Test
	public void advertisingIdReachesTheEngineOnlyWhenTrackingIsAllowed() throws Exception
	{
		launch();
		finishInitialisation();
		// The advertising ID is looked up off the main thread, so the test polls until it arrives.
		waitFor(() -> Engine.last("nativeEnableAdvertisingID") != null);
		String id = (String) Engine.last("nativeEnableAdvertisingID")[0];
		assertEquals(id, AdvertisingIdClient.getAdvertisingIdInfo(mActivity).getId());

		AdvertisingIdClient.sLimitAdTracking = true;
		relaunch();
		finishInitialisation();
		waitFor(() -> Engine.last("nativeDisableAdvertisingID") != null);

		// Without Google Play services the ID is disabled as well, and since relaunch cleared the
		// log, any enable call seen now would come from this process.
		uninstall("com.google.android.gms");
		relaunch();
		finishInitialisation();
		waitFor(() -> Engine.last("nativeDisableAdvertisingID") != null);
		assertNull(Engine.last("nativeEnableAdvertisingID"));
	}

	@Test
	public void reachabilityFollowsTheActiveNetwork() throws Exception
	{
		launch();
		DCReachability reachability = DCCore.getInstance().getDCReachability();
		ConnectivityManager connectivity = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network decides reachability: Wi-Fi makes both checks true, mobile only the
		// general one, and no network neither.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(reachability.isReachable() && reachability.isReachableViaWifi());
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(reachability.isReachable());
		assertFalse(reachability.isReachableViaWifi());
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(reachability.isReachable() || reachability.isReachableViaWifi());
	}
}
