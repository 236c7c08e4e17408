// Stand-in for Play Games services' LeaderboardScore (com.google.android.gms.games.leaderboard), which can't be had here.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

/**
 * Play Games declares LeaderboardScore an interface; this stub is a fixed-value class.
 */
public class LeaderboardScore
{
	private final Player mScoreHolder;
	private final long mRank;
	private final long mRawScore;

	LeaderboardScore(Player scoreHolder, long rank, long rawScore)
	{
		mScoreHolder = scoreHolder;
		mRank = rank;
		mRawScore = rawScore;
	}

	public Player getScoreHolder()
	{
		return mScoreHolder;
	}

	public String getScoreHolderDisplayName()
	{
		return mScoreHolder.getDisplayName();
	}

	public long getRank()
	{
		return mRank;
	}

	public long getRawScore()
	{
		return mRawScore;
	}
}
