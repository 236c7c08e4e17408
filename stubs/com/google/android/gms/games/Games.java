// Stand-in for Play Games services' Games entry points (com.google.android.gms.games), which can't be had here.
// Together with Achievements and Leaderboards it is a small in-memory Play Games service. The device's account (who
// signs in), the achievements and the leaderboards come only from a test's calls: setAccount, Achievements.define,
// Leaderboards.define; reset() empties it all.
package com.google.android.gms.games;

import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

public class Games
{
	public static final Players Players = new Players();
	public static final Achievements Achievements = new Achievements();
	public static final Leaderboards Leaderboards = new Leaderboards();

	private static Player sAccount = null;

	/** The Play Games account on the device, which a sign-in connects as; a null ID leaves none. */
	public static void setAccount(String playerId, String displayName)
	{
		sAccount = (playerId != null) ? new Player(playerId, displayName) : null;
	}

	/** @return the account on the device, or null. */
	public static Player getAccount()
	{
		return sAccount;
	}

	/** Forgets the account, the achievements, the leaderboards and everyone's progress and scores. */
	public static void reset()
	{
		sAccount = null;
		com.google.android.gms.games.achievement.Achievements.reset();
		com.google.android.gms.games.leaderboard.Leaderboards.reset();
	}
}
