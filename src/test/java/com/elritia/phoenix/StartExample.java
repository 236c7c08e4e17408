package com.elritia.phoenix;

import org.junit.Test;

/**
 * The start: does the host's part (a device with Google Play services and the Play Store, PhoenixUnityActivity
 * launched) and the engine's first calls, then prints what the program reached. Run by the README's start command.
 */
public class StartExample extends LaunchedApp
{
	@Test
	public void start() throws Exception
	{
		launch();
		finishInitialisation();
		// Runs engine updates so that callbacks queued during initialisation are delivered before
		// the state is printed.
		update(5);
		DCCore core = DCCore.getInstance();
		DCPlatform platform = core.getDCPlatform();
		DCApp app = core.getDCApp();
		DCReachability reachability = core.getDCReachability();
		System.out.println("Platform:       " + core.getPlatformName());
		System.out.println("App:            " + app.getAppName() + " (" + app.getPackageName() + ")");
		System.out.println("Version:        " + app.getCurrentVersion() + ", first run " + app.getFirstVersion());
		System.out.println("Country, lang:  " + platform.getCountryCode() + ", " + platform.getLanguageCode());
		System.out.println("Reachable:      " + reachability.isReachable() + ", via Wi-Fi " + reachability.isReachableViaWifi());
		// Needs Play services on the device; without them this prints "not supported".
		System.out.println("Scoring:        " + (core.getDMSocialServices().isScoringSupported() ? "supported" : "not supported"));
		System.out.println("Notifications:  " + (core.getDMNotifications().isActive() ? "active" : "inactive"));
	}
}
