// Stand-in for Play Games services' LeaderboardScoreBuffer (com.google.android.gms.games.leaderboard), which can't be had here.
package com.google.android.gms.games.leaderboard;

import java.util.List;

public class LeaderboardScoreBuffer
{
	private final List<LeaderboardScore> mScores;

	LeaderboardScoreBuffer(List<LeaderboardScore> scores)
	{
		mScores = scores;
	}

	public int getCount()
	{
		return mScores.size();
	}

	public LeaderboardScore get(int position)
	{
		return mScores.get(position);
	}

	// Frees the buffer's data; it holds no entries afterwards.
	public void release()
	{
		mScores.clear();
	}
}
