// Stand-in for Play Games services' ScoreSubmissionData (com.google.android.gms.games.leaderboard), which can't be had here.
package com.google.android.gms.games.leaderboard;

public class ScoreSubmissionData
{
	public static class Result
	{
		public final boolean newBest;

		Result(boolean newBest)
		{
			this.newBest = newBest;
		}
	}

	private final String mLeaderboardId;
	private final boolean mNewBest;

	ScoreSubmissionData(String leaderboardId, boolean newBest)
	{
		mLeaderboardId = leaderboardId;
		mNewBest = newBest;
	}

	public String getLeaderboardId()
	{
		return mLeaderboardId;
	}

	// The stand-in keeps only all-time scores, so every time span gets the same answer.
	public Result getScoreResult(int timeSpan)
	{
		return new Result(mNewBest);
	}
}
