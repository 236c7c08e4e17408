/*
 * Records every call the app makes to its native methods by replacing those methods with
 * Robolectric shadows, each of which adds one entry to a shared list. An entry is an array whose
 * first element names the method and whose rest are the arguments, so calls and last can filter by
 * name and drop that first element. Methods named nativeInit in several classes are recorded with
 * the class name as a prefix to keep them apart. Tests clear the list between processes and read
 * it after the app has acted.
 */
package com.elritia.phoenix;

import android.content.res.AssetManager;

import com.elritia.distinctivetouch.TouchResponder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tests' stand-in for the native engine (libPhoenixUnity): shadows of the native methods, listed in
 * robolectric.properties, that record each call with its arguments.
 */
public class Engine
{
	/**
	 * Synchronised because calls can arrive from threads other than the main one.
	 */
	public static final List<Object[]> sCalls = Collections.synchronizedList(new ArrayList<Object[]>());

	static void record(Object... call)
	{
		sCalls.add(call);
	}

	/** The arguments of each call of the named native method, oldest first. */
	public static List<Object[]> calls(String name)
	{
		List<Object[]> found = new ArrayList<Object[]>();
		// Iterating a synchronised list needs its lock held, or a call recorded meanwhile could
		// throw ConcurrentModificationException.
		synchronized (sCalls)
		{
			for (Object[] call : sCalls)
			{
				if (call[0].equals(name))
				{
					// Drops the name so args[0] is the first argument; a call without arguments
					// gives an empty array, not null.
					Object[] args = new Object[call.length - 1];
					System.arraycopy(call, 1, args, 0, args.length);
					found.add(args);
				}
			}
		}
		return found;
	}

	/** The arguments of the latest call of the named native method, or null. */
	public static Object[] last(String name)
	{
		List<Object[]> found = calls(name);
		// Null when the method was not called since the list was last cleared, which tests use to
		// assert that a call did not happen.
		return found.isEmpty() ? null : found.get(found.size() - 1);
	}

	/**
	 * Each nested class shadows one app class; an Implementation method runs in place of the
	 * native method with the same name and parameter types, so a signature change on either side
	 * stops the recording.
	 */
	@Implements(DCCore.class)
	public static class Core
	{
		@Implementation protected void nativeLoadTimeSynchronicity(double a, double b, double c) { record("nativeLoadTimeSynchronicity", a, b, c); }
		@Implementation protected void nativeStart() { record("nativeStart"); }
		@Implementation protected void nativePause() { record("nativePause"); }
		@Implementation protected void nativeResume() { record("nativeResume"); }
		@Implementation protected void nativeResetTimer() { record("nativeResetTimer"); }
	}

	@Implements(DCPlatform.class)
	public static class Platform
	{
		/**
		 * The four strings keep their order, so tests read the uuid at index 2.
		 */
		@Implementation protected void nativeInit(String name, String machine, String uuid, String os) { record("DCPlatform.nativeInit", name, machine, uuid, os); }
		@Implementation protected void nativeDisableAdvertisingID() { record("nativeDisableAdvertisingID"); }
		@Implementation protected void nativeEnableAdvertisingID(String id) { record("nativeEnableAdvertisingID", id); }
	}

	@Implements(DCApp.class)
	public static class App
	{
		@Implementation protected void nativeInit(String firstVersion) { record("DCApp.nativeInit", firstVersion); }
	}

	@Implements(DCFile.class)
	public static class File
	{
		@Implementation protected void nativeInit(AssetManager assets) { record("DCFile.nativeInit", assets); }
	}

	@Implements(DCHttpManager.class)
	public static class Http
	{
		@Implementation protected void nativeOnConnectionFailed(long id) { record("nativeOnConnectionFailed", id); }
		@Implementation protected void nativeOnConnectionComplete(long id, byte[] data, int length, String[] headers) { record("nativeOnConnectionComplete", id, data, length, headers); }
	}

	@Implements(DMSocialServices.class)
	public static class Social
	{
		@Implementation protected void nativeScoringSignedIn() { record("nativeScoringSignedIn"); }
		@Implementation protected void nativeScoringSignedOut() { record("nativeScoringSignedOut"); }
	}

	@Implements(DTSocialScores.class)
	public static class Scores
	{
		@Implementation protected void nativeInit() { record("DTSocialScores.nativeInit"); }
		@Implementation protected void nativeLeaderboardTableCallback(int id, String[] names, long[] ranks, long[] scores) { record("nativeLeaderboardTableCallback", id, names, ranks, scores); }
	}

	@Implements(DDStore.class)
	public static class Store
	{
		@Implementation protected void nativeValidatePurchase(String gid, String product, String order, String receipt, String signature, String store, int value, boolean restore) { record("nativeValidatePurchase", gid, product, order, receipt, signature, store, value, restore); }
		@Implementation protected void nativePurchaseError(String product, int error) { record("nativePurchaseError", product, error); }
		@Implementation protected void nativeEnableIAP(boolean enabled) { record("nativeEnableIAP", enabled); }
	}

	@Implements(DMNotifications.class)
	public static class Notifications
	{
		@Implementation protected void nativeInit() { record("DMNotifications.nativeInit"); }
		@Implementation protected void nativeReceiveLocalNotification(String id, String data) { record("nativeReceiveLocalNotification", id, data); }
		@Implementation protected void nativeReceiveRemoteNotification(String data) { record("nativeReceiveRemoteNotification", data); }
	}

	@Implements(GoogleRemoteNotifications.class)
	public static class Remote
	{
		@Implementation protected void nativeProcessRegistrationID(String id) { record("nativeProcessRegistrationID", id); }
	}

	@Implements(FacebookManager.class)
	public static class Facebook
	{
		@Implementation protected void nativeSignedIn() { record("nativeSignedIn"); }
		@Implementation protected void nativeProcessMe(String name, String id) { record("nativeProcessMe", name, id); }
		@Implementation protected void nativeProcessFriendsList(String[] names, String[] ids) { record("nativeProcessFriendsList", names, ids); }
		/**
		 * The cast keeps the String[] as one argument; without it varargs would spread the names
		 * into separate entries.
		 */
		@Implementation protected void nativeProcessInviteList(String[] users) { record("nativeProcessInviteList", (Object) users); }
		@Implementation protected void nativeProcessImageRequest(String user, int request, ByteBuffer buffer, int width, int height) { record("nativeProcessImageRequest", user, request, buffer, width, height); }
	}

	@Implements(TouchResponder.class)
	public static class Touch
	{
		@Implementation protected static void AddPointerEvent(int id, int phase, float x, float y, long time) { record("AddPointerEvent", id, phase, x, y, time); }
		/**
		 * Copies the arrays so the entry keeps this call's values even if the caller later reuses
		 * or changes them.
		 */
		@Implementation protected static void AddPointerMovements(int id, int count, float[] x, float[] y, long[] times) { record("AddPointerMovements", id, count, x.clone(), y.clone(), times.clone()); }
	}
}
