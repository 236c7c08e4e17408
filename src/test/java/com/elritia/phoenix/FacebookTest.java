/*
 * Exercises FacebookManager's sign-in, sign-out, sharing, invites and profile pictures against a
 * Session whose account the test sets. Results are checked through the manager's getters, started
 * activities, shown dialogs and Engine's recorded calls. Most tests begin with start or signedIn,
 * which launch the app and finish initialisation first; work the manager completes later is run
 * with idle or update. Profile pictures are fetched through Graph, a URL handler the test installs
 * once per JVM.
 */
package com.elritia.phoenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.Session;
import com.facebook.model.GraphUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.List;

public class FacebookTest extends LaunchedApp
{
	/**
	 * Parallel to SHARE: the i-th key is the name under which the i-th sharePost argument must
	 * appear, both in the app intent's extras and in the feed URL's query.
	 */
	private static final String[] KEYS = { "name", "link", "caption", "picture", "description" };
	private static final String[] SHARE = { "Try", "http://l", "Cap", "http://p", "Desc" };

	private static boolean sServing;
	/**
	 * Static so the static Graph handler, which outlives a single test, serves the bytes the
	 * current test encoded.
	 */
	private static byte[] sPng;

	private FacebookManager start() throws Exception
	{
		launch();
		finishInitialisation();
		return FacebookManager.getInstance();
	}

	private static void account()
	{
		// The first user is the one who signs in, Ann with id 1; the rest, Bob and Cy, form the
		// friends list.
		Session.setAccount(new GraphUser("1", "Ann"), new GraphUser("2", "Bob"), new GraphUser("3", "Cy"));
	}

	private FacebookManager signedIn() throws Exception
	{
		account();
		FacebookManager fb = start();
		fb.signIn();
		idle();
		return fb;
	}

	private static void share(FacebookManager fb)
	{
		fb.sharePost(SHARE[0], SHARE[1], SHARE[2], SHARE[3], SHARE[4]);
		idle();
	}

	@Test
	public void signInFetchesUserAndFriends() throws Exception
	{
		FacebookManager fb = start();
		fb.signIn(); // no account: the login fails
		idle();
		assertFalse(fb.isSigningIn() || fb.isSignedIn());
		account();
		fb.autoSignIn(); // no earlier login
		idle();
		assertFalse(fb.isSigningIn() || fb.isSignedIn());
		assertNull(Engine.last("nativeProcessMe"));
		assertNull(Engine.last("nativeSignedIn"));

		fb.signIn();
		idle();
		assertTrue(fb.isSignedIn());
		assertEquals(1, Engine.calls("nativeSignedIn").size());
		assertEquals("Ann", fb.getCurrentUserDisplayName());
		assertEquals("1", fb.getCurrentUserID());
		assertArrayEquals(new Object[] { "Ann", "1" }, Engine.last("nativeProcessMe"));
		assertNull(Engine.last("nativeProcessFriendsList"));
		// The friends list does not come with the sign-in; it reaches the engine on the next
		// update.
		update(1);
		assertArrayEquals(new Object[] { new String[] { "Bob", "Cy" }, new String[] { "2", "3" } }, Engine.last("nativeProcessFriendsList"));

		// The manager started afresh: create(), as DCCore calls it, signs in from the earlier login.
		setStatic(FacebookManager.class, "sInstance", null);
		// Passed a null saved state, as a freshly created activity would pass it.
		FacebookManager.getInstance().create(mActivity, null);
		idle();
		assertTrue(FacebookManager.getInstance().isSignedIn());
		assertEquals(2, Engine.calls("nativeProcessMe").size());
	}

	@Test
	public void signOutLeavesNoUser() throws Exception
	{
		FacebookManager fb = signedIn();
		fb.signOut();
		idle();
		assertFalse(fb.isSignedIn());
		assertNull(fb.getCurrentUserID());

		// Unsupported: a manager that create() has not set up, with no session to close.
		setStatic(FacebookManager.class, "sInstance", null);
		FacebookManager.getInstance().signOut();
		idle();
		assertFalse(FacebookManager.getInstance().isSignedIn());
	}

	@Test
	public void sharePostUsesTheAppOrTheFeedDialog() throws Exception
	{
		FacebookManager fb = start();
		install("com.facebook.katana");
		share(fb);
		// With the Facebook app installed the post goes out as an intent aimed at that package.
		Intent app = shadowOf(mActivity).getNextStartedActivity();
		assertEquals("com.facebook.katana", app.getPackage());

		uninstall("com.facebook.katana");
		share(fb);
		Dialog feed = ShadowDialog.getLatestDialog();
		assertTrue(feed.isShowing());
		// The feed dialog's content is a WebView whose loaded URL carries the post as query
		// parameters.
		WebView web = (WebView) ((ViewGroup) feed.findViewById(android.R.id.content)).getChildAt(0);
		Uri url = Uri.parse(shadowOf(web).getLastLoadedUrl());
		// The intent from the first share is checked here as well, so one loop covers both routes.
		for (int i = 0; i < KEYS.length; i++)
		{
			assertEquals(SHARE[i], app.getStringExtra(KEYS[i]));
			assertEquals(SHARE[i], url.getQueryParameter(KEYS[i]));
		}

		// Unsupported: a manager that create() has not set up.
		setStatic(FacebookManager.class, "sInstance", null);
		install("com.facebook.katana");
		share(FacebookManager.getInstance());
		// A manager that create has not set up starts no activity and shows no new dialog, so the
		// latest dialog is still the earlier feed.
		assertNull(shadowOf(mActivity).getNextStartedActivity());
		assertSame(feed, ShadowDialog.getLatestDialog());
	}

	@Test
	public void inviteSendsTheInvitedFriends() throws Exception
	{
		FacebookManager fb = signedIn();
		fb.invite("Play with me", "Join");
		idle();
		assertNull(Engine.last("nativeProcessInviteList"));
		// As with friends, the invited ids arrive on the next update: Bob and Cy, 2 and 3.
		update(1);
		assertArrayEquals(new String[] { "2", "3" }, (String[]) Engine.last("nativeProcessInviteList")[0]);
	}

	@Test
	public void profileImagesReachTheEngine() throws Exception
	{
		Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, png);
		sPng = png.toByteArray();
		if (sServing == false) // a JVM takes one URL handler factory
		{
			sServing = true;
			// Only https goes to Graph; returning null for other protocols leaves them on the
			// JVM's default handlers.
			URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? new Graph() : null);
		}
		FacebookManager fb = start();
		// Each request returns its index, 0 then 1, and its result later carries that index as the
		// second argument.
		assertEquals(0, fb.requestProfileImage("1", 8, 6));
		assertEquals(1, fb.requestProfileImage("9", 8, 6));
		// Downloads finish off the main thread, so each poll runs one update tick and checks
		// whether both results are in.
		waitFor(() -> { update(1); return Engine.calls("nativeProcessImageRequest").size() == 2; });
		List<Object[]> done = Engine.calls("nativeProcessImageRequest");
		assertArrayEquals(new Object[] { "1", 0, 8, 6 }, new Object[] { done.get(0)[0], done.get(0)[1], done.get(0)[3], done.get(0)[4] });
		// User 1's red picture, scaled to the requested 8 by 6: 8 * 6 * 4 bytes, all red.
		Bitmap red = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		ByteBuffer expected = ByteBuffer.allocate(8 * 6 * 4);
		red.copyPixelsToBuffer(expected);
		// ByteBuffer.equals compares only the remaining bytes, so both buffers are rewound to
		// compare all 192.
		assertEquals(expected.rewind(), ((ByteBuffer) done.get(0)[2]).rewind());
		// User 9 has no picture: the result keeps the user and request index but has no buffer and
		// a size of 0 by 0.
		assertArrayEquals(new Object[] { "9", 1, null, 0, 0 }, done.get(1));
	}

	/** Serves user 1's picture at Facebook's Graph address; any other user is not found, any other host unknown. */
	private static class Graph extends URLStreamHandler
	{
		@Override
		protected URLConnection openConnection(URL url) throws IOException
		{
			// Any host but the Graph one fails as an unresolvable name would.
			if (url.getHost().equals("graph.facebook.com") == false)
			{
				throw new UnknownHostException(url.getHost());
			}
			return new URLConnection(url)
			{
				// Nothing to open: the data comes straight from sPng.
				@Override
				public void connect()
				{
				}

				@Override
				public InputStream getInputStream() throws IOException
				{
					// Only user 1's picture path exists; any other throws FileNotFoundException,
					// as HttpURLConnection does for a 404.
					if (url.getPath().equals("/1/picture") == false)
					{
						throw new FileNotFoundException(url.toString());
					}
					return new ByteArrayInputStream(sPng);
				}
			};
		}
	}
}
