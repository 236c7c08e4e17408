package com.elritia.phoenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Google Play Games: support check, sign-in and out, achievements, leaderboards and their screens. */
public class PlayGamesTest extends LaunchedApp
{
	private DMSocialServices mSocial;
	private DTSocialScores mScores;

	/** Launches the app and initialises it as the engine does, with the given Play Games account on the device. */
	private void start(String account) throws Exception
	{
		Games.setAccount(account, "Name " + account);
		launch();
		initialise();
	}

	private void initialise() throws Exception
	{
		finishInitialisation();
		mSocial = DCCore.getInstance().getDMSocialServices();
		mScores = (DTSocialScores) get(mSocial, "mDTSocialScores");
	}

	/** The engine's user-initiated sign-in, after any earlier player signs out and the account changes. */
	private void signIn(String account)
	{
		mSocial.scoringSignOut();
		Games.setAccount(account, "Name " + account);
		mSocial.scoringSignIn(true);
		idle();
	}

	private void assertProgress(int... percents)
	{
		int[] got = new int[percents.length];
		for (int i = 0; i < got.length; i++)
		{
			got[i] = mScores.getAchievementProgress("a" + i);
		}
		assertArrayEquals(percents, got);
	}

	@Test
	public void scoringIsSupportedOnceGooglePlayServicesIs() throws Exception
	{
		uninstall("com.google.android.gms");
		start(null);
		assertFalse(mSocial.isScoringSupported());
		// The report stays queued on the core until an update sends it.
		List<?> reports = (List<?>) get(DCCore.getInstance(), "mErrorReports");
		assertEquals("ConnectionResult.SERVICE_MISSING (1)", get(reports.get(0), "mErrorCode"));
		// The minute's recheck finds the same result: no second dialog. The queued report goes out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		update(1);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertTrue(reports.isEmpty());
		// The first sent report takes HTTP request ID 1.
		assertEquals(1L, get(DCCore.getInstance().getDCHttpManager(), "mCumulativeID"));
		install("com.google.android.gms");
		// Support is checked again on resume, so installing Play services is seen without a
		// restart.
		mController.pause().resume();
		assertTrue(mSocial.isScoringSupported());
	}

	@Test
	public void signsInAndOut() throws Exception
	{
		start("p1");
		// An automated sign-in needs an earlier sign-in, so on a fresh device it fails.
		mSocial.scoringSignIn(false);
		idle();
		assertFalse(mSocial.isScoringSignedIn() || mSocial.isScoringSigningIn());
		mSocial.scoringSignIn(true);
		assertTrue(mSocial.isScoringSigningIn());
		idle();
		assertTrue(mSocial.isScoringSignedIn());
		assertFalse(mSocial.isScoringSigningIn());
		assertNull(Engine.last("nativeScoringSignedIn"));
		// The engine hears of the sign-in only during updates, not when the sign-in ends.
		update(2);
		assertEquals(1, Engine.calls("nativeScoringSignedIn").size());
		assertEquals("p1", mSocial.getScoringCurrentPlayerID());
		assertEquals("Name p1", mSocial.getScoringCurentPlayerDisplayName());
		mSocial.scoringSignOut();
		assertFalse(mSocial.isScoringSignedIn());
		// Once signed out the display name is an empty string, not null, while the last player's
		// ID is kept.
		assertEquals("", mSocial.getScoringCurentPlayerDisplayName());
		assertEquals("p1", mSocial.getScoringLastPlayerID());
		// A Play Games screen's sign-out result: the engine hears of it and automated sign-in stays off.
		signIn("p1");
		invoke(PhoenixUnityActivity.class, mActivity, "onActivityResult", 9002, 10001, null);
		assertFalse(mSocial.isScoringSignedIn());
		assertEquals(1, Engine.calls("nativeScoringSignedOut").size());
		mSocial.scoringSignIn(false);
		idle();
		// The automated sign-in fails because the screen's sign-out turned it off.
		assertFalse(mSocial.isScoringSignedIn());
	}

	@Test
	public void achievementsStepUpAndStayWithTheirPlayer() throws Exception
	{
		// Ten steps, so progress moves in 10 % units: 55 % is 5 steps, reported as 50.
		Achievements.define("a0", Achievement.TYPE_INCREMENTAL, 10);
		Achievements.define("a1", Achievement.TYPE_STANDARD, 1);
		Achievements.define("a2", Achievement.TYPE_STANDARD, 1);
		start("p1");
		signIn("p1");
		mSocial.scoringSignOut();
		// Made while signed out: kept in p1's file over a restart, pushed to the service by the sign-in's sync.
		mScores.setAchievementProgress("a0", 30);
		relaunch();
		initialise();
		// Progress never goes down: 20 after 30 leaves 30.
		mScores.setAchievementProgress("a0", 20);	// offline again: lowers nothing
		signIn("p1");
		mScores.setAchievementProgress("a0", 20);
		// A standard achievement has one step, so 99 % leaves it at 0 and only 100 completes it.
		mScores.setAchievementProgress("a1", 99);
		mScores.completeAchievement("a2");
		assertProgress(30, 0, 100);
		mScores.setAchievementProgress("a0", 55);
		mScores.setAchievementProgress("a1", 100);
		assertProgress(50, 100, 100);
		mSocial.scoringSignOut();
		mScores.setAchievementProgress("a0", 80);
		// Another player gets none of p1's progress; p1 then gets the service's and the kept offline step.
		signIn("p2");
		assertProgress(0, 0, 0);
		signIn("p1");
		// The 80 % set while signed out is pushed on p1's next sign-in, over the service's 50.
		assertProgress(80, 100, 100);
	}

	@Test
	public void leaderboardsKeepTheBestAndGiveTables() throws Exception
	{
		Leaderboards.define("lb");
		Leaderboards.keepBest("lb", new Player("p1", "Name p1"), 2000);
		for (int i = 1; i <= 30; i++)
		{
			// Players o1 to o30 score 100 to 3000 in steps of 100.
			Leaderboards.keepBest("lb", new Player("o" + i, "Other " + i), i * 100);
		}
		start("p1");
		mScores.submitLeaderboardScore("lb", 2550);
		assertEquals(2550, mScores.getLeaderboardScore("lb"));
		// The sync submits the local best over the service's 2000; five players are ahead.
		signIn("p1");
		assertEquals(2550, mScores.getLeaderboardScore("lb"));
		// 2600, 2700, 2800, 2900 and 3000 are ahead of 2550, so the rank is 6.
		assertEquals(6, mScores.getLeaderboardRank("lb"));
		// A lower score leaves the best unchanged.
		mScores.submitLeaderboardScore("lb", 1000);
		idle();
		assertEquals(2550, mScores.getLeaderboardScore("lb"));
		mScores.submitLeaderboardScore("lb", 2950);
		idle();
		assertEquals(2950, mScores.getLeaderboardScore("lb"));
		// At 2950 only o30's 3000 is ahead.
		assertEquals(2, mScores.getLeaderboardRank("lb"));
		mScores.getLeaderboardTable("lb", 7, 0, 40);
		idle();
		Object[] table = Engine.last("nativeLeaderboardTableCallback");
		assertEquals(7, table[0]);
		// 40 rows are asked of 31 entries, but 25 come back.
		assertEquals(25, ((String[]) table[1]).length);
		assertEquals(Arrays.asList("Other 30", "Name p1", "Other 29"), Arrays.asList((String[]) table[1]).subList(0, 3));
		assertArrayEquals(new long[] {1, 2, 3}, Arrays.copyOf((long[]) table[2], 3));
		assertArrayEquals(new long[] {3000, 2950, 2900}, Arrays.copyOf((long[]) table[3], 3));

		// A player whom no public list shows: the best reaches the service, and the syncing then stops.
		Leaderboards.hide("p2");
		signIn("p2");
		mScores.submitLeaderboardScore("lb", 500);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// The loop is bounded so that a sync that kept resubmitting would fail the test instead of
		// hanging.
		for (int i = 0; i < 20 && looper.isIdle() == false; i++)
		{
			looper.runOneTask();
		}
		assertTrue(looper.isIdle());
		// False means the service already held 500 for p2, so the submission reached it.
		assertFalse(Leaderboards.keepBest("lb", new Player("p2", "Name p2"), 500));
	}

	@Test
	public void screensStartOnlyWhenSignedIn() throws Exception
	{
		start("p1");
		mScores.showAchievements();
		mScores.showLeaderboards();
		mScores.showLeaderboard("lb");
		// Signed out, none of the three calls starts a screen.
		assertNull(shadowOf(mActivity).getNextStartedActivityForResult());
		signIn("p1");
		mScores.showAchievements();
		mScores.showLeaderboards();
		mScores.showLeaderboard("lb");
		// Newest first.
		for (String shown : new String[] {"LEADERBOARD", "LEADERBOARDS", "ACHIEVEMENTS"})
		{
			IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
			// All Play Games screens use request code 9002, the code whose results the activity
			// hands back to the module.
			assertEquals(9002, started.requestCode);
			assertEquals("com.google.android.gms.games.SHOW_" + shown, started.intent.getAction());
			assertEquals(shown.equals("LEADERBOARD") ? "lb" : null, started.intent.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
		}
	}
}
