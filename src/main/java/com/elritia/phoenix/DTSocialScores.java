package com.elritia.phoenix;

import java.io.Serializable;

/**
 * Base class for scoring back ends: achievements and leaderboards. Construction calls nativeInit,
 * so subclasses register with the native layer as soon as they are created.
 */
public abstract class DTSocialScores
{
	/**
	 * Progress of one achievement in steps. Kept in the local caches, which are written with
	 * ObjectOutputStream.
	 */
	public static class AchievementProgress implements Serializable
	{
		/**
		 * Fixed so that caches written earlier still read back; changing the fields in a way old
		 * caches cannot load needs a new value.
		 */
		private static final long serialVersionUID = 1L;

		public int mType = 0;
		public int mCurrentStep = 0;
		public int mTotalStep = 0;
	}

	public DTSocialScores()
	{
		// Runs before the subclass constructor body and its field initialisers, so subclass fields
		// are still unset during this call.
		nativeInit();
	}

	private native void nativeInit();

	protected native void nativeLeaderboardTableCallback(int callbackId, String[] displayNames, long[] ranks, long[] scores);

	public abstract void showAchievements();
	public abstract int getAchievementProgress(String achievementID);
	public abstract void completeAchievement(String achievementID);
	public abstract void setAchievementProgress(String achievementID, int percentComplete);
	public abstract void syncAchievements();
	public abstract void showLeaderboards();
	public abstract void showLeaderboard(String leaderboardID);
	public abstract long getLeaderboardRank(String leaderboardID);
	public abstract long getLeaderboardScore(String leaderboardID);
	public abstract void submitLeaderboardScore(String leaderboardID, long score);
	public abstract void getLeaderboardTable(String leaderboardID, int callbackId, int startIndex, int maxResults);
	public abstract void syncScores();
}
