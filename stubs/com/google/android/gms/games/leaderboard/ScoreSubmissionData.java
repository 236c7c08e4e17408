// Stand-in for Play Games services' ScoreSubmissionData (com.google.android.gms.games.leaderboard), which can't be had here.
package com.google.android.gms.games.leaderboard;

public class ScoreSubmissionData
{
	private final String mLeaderboardId;

	ScoreSubmissionData(String leaderboardId)
	{
		mLeaderboardId = leaderboardId;
	}

	public String getLeaderboardId()
	{
		return mLeaderboardId;
	}
}
