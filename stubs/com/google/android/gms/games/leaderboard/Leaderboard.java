// Stand-in for Play Games services' Leaderboard (com.google.android.gms.games.leaderboard), which can't be had here.
package com.google.android.gms.games.leaderboard;

/**
 * Only the ID is kept; a Play Games leaderboard also has a display name and variants.
 */
public class Leaderboard
{
	private final String mLeaderboardId;

	Leaderboard(String leaderboardId)
	{
		mLeaderboardId = leaderboardId;
	}

	public String getLeaderboardId()
	{
		return mLeaderboardId;
	}
}
