/*
 * Base class for the tests: before each one it clears the app's singletons and the static state of
 * the Unity, ads, billing, Facebook and Games classes, empties the call log and installs both
 * Google packages. launch, relaunch, finishInitialisation and update play the host's and the
 * engine's parts in order. idle and waitFor run work queued on the main looper, and invoke, get
 * and setStatic reach private members by reflection.
 */
package com.elritia.phoenix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/**
 * Shared setup: a device with Google Play services and the Play Store, the singletons of the shared sandbox
 * reset, and the host's and the engine's part in launching PhoenixUnityActivity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LaunchedApp
{
	protected ActivityController<PhoenixUnityActivity> mController;
	protected PhoenixUnityActivity mActivity;

	/**
	 * Runs before each test, so every test starts with touch enabled, ad tracking allowed and no
	 * recorded calls.
	 */
	@Before
	public void resetDevice() throws Exception
	{
		resetSingletons();
		setStatic(com.elritia.distinctivetouch.TouchResponder.class, "_enabled", true);
		com.unity3d.player.UnityPlayer.currentActivity = null;
		com.google.android.gms.ads.identifier.AdvertisingIdClient.sLimitAdTracking = false;
		com.elritia.phoenix.util.IabHelper.reset();
		com.facebook.Session.setAccount(null);
		com.google.android.gms.games.Games.reset();
		Engine.sCalls.clear();
		install("com.google.android.gms");
		install("com.android.vending");
	}

	/** A new process: the app's singletons and the engine's log go; the device, its files and the stand-ins stay. */
	protected void relaunch() throws Exception
	{
		// The old activity is paused, stopped and destroyed before the static state is cleared, so
		// its teardown runs against the singletons it was built with.
		mController.pause().stop().destroy();
		resetSingletons();
		Engine.sCalls.clear();
		launch();
	}

	private static void resetSingletons() throws Exception
	{
		// The names must match the app's static fields; a renamed field makes this throw
		// NoSuchFieldException.
		setStatic(DCCore.class, "sInstance", null);
		setStatic(FacebookManager.class, "sInstance", null);
		setStatic(DDStoreGoogle.class, "s_instance", null);
		setStatic(GoogleRemoteNotifications.class, "sInstance", null);
		setStatic(PhoenixUnityActivity.class, "sActivity", null);
		setStatic(PhoenixUnityActivity.class, "sInitialised", false);
		setStatic(PhoenixUnityActivity.class, "sStarted", false);
		setStatic(PhoenixUnityActivity.class, "sActive", false);
	}

	protected static PackageManager packageManager()
	{
		return RuntimeEnvironment.getApplication().getPackageManager();
	}

	protected static void install(String packageName)
	{
		// A minimal entry: only the package name, set on both the package info and its application
		// info.
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(packageManager()).installPackage(info);
	}

	protected static void uninstall(String packageName)
	{
		shadowOf(packageManager()).removePackage(packageName);
	}

	/** Android's part: create, start and resume PhoenixUnityActivity. */
	protected PhoenixUnityActivity launch()
	{
		// idle then runs the main-thread tasks posted during setup.
		mController = Robolectric.buildActivity(PhoenixUnityActivity.class).setup();
		mActivity = mController.get();
		idle();
		return mActivity;
	}

	/** The engine's part once it is up. */
	protected static void finishInitialisation() throws Exception
	{
		// A null target because finishInitialisation is static; it is reached by reflection.
		invoke(PhoenixUnityActivity.class, null, "finishInitialisation");
		idle();
	}

	/** The engine's per-frame calls. */
	protected static void update(int ticks)
	{
		for (int i = 0; i < ticks; i++)
		{
			// One tick is one doUpdate on the platform module followed by an idle.
			DCCore.getInstance().getDCPlatform().doUpdate();
			idle();
		}
	}

	protected static void idle()
	{
		// Runs the tasks queued on Robolectric's main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for work done on other threads; fails after about 5 s. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; !condition.getAsBoolean(); i++)
		{
			// 500 rounds of a 10 ms sleep, plus the time spent idling.
			if (i == 500)
			{
				fail("timed out");
			}
			idle();
			Thread.sleep(10);
		}
	}

	protected static Object invoke(Class<?> type, Object target, String name, Object... args) throws Exception
	{
		for (Class<?> c = type; c != null; c = c.getSuperclass())
		{
			for (Method method : c.getDeclaredMethods())
			{
				// Matches by name and argument count only; getDeclaredMethods returns methods in
				// no set order, so overloads of equal arity cannot be told apart.
				if (method.getName().equals(name) && method.getParameterCount() == args.length)
				{
					method.setAccessible(true);
					// A null target calls a static method.
					return method.invoke(target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	protected static Object get(Object target, String name) throws Exception
	{
		// Looks the field up from the object's runtime class upwards.
		return field(target.getClass(), name).get(target);
	}

	protected static void setStatic(Class<?> type, String name, Object value) throws Exception
	{
		field(type, name).set(null, value);
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException
	{
		for (Class<?> c = type; c != null; c = c.getSuperclass())
		{
			try
			{
				// getDeclaredField sees private fields but only of this class, hence the walk up
				// the superclasses.
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			}
			catch (NoSuchFieldException e)
			{
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}
}
