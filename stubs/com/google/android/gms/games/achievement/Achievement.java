// Stand-in for Play Games services' Achievement (com.google.android.gms.games.achievement), which can't be had here:
// one achievement as a player sees it.
package com.google.android.gms.games.achievement;

public class Achievement
{
	public static final int TYPE_STANDARD = 0;
	public static final int TYPE_INCREMENTAL = 1;
	public static final int STATE_UNLOCKED = 0;
	// Any other state: not unlocked yet.
	private static final int STATE_LOCKED = 1;

	private final String mAchievementId;
	private final int mType;
	private final int mCurrentSteps;
	private final int mTotalSteps;

	Achievement(String achievementId, int type, int currentSteps, int totalSteps)
	{
		mAchievementId = achievementId;
		mType = type;
		mCurrentSteps = currentSteps;
		mTotalSteps = totalSteps;
	}

	public String getAchievementId()
	{
		return mAchievementId;
	}

	public int getType()
	{
		return mType;
	}

	public int getState()
	{
		// This never returns hidden (2); in the library, state 1 is STATE_REVEALED.
		return (mCurrentSteps >= mTotalSteps) ? STATE_UNLOCKED : STATE_LOCKED;
	}

	public int getCurrentSteps()
	{
		return mCurrentSteps;
	}

	public int getTotalSteps()
	{
		return mTotalSteps;
	}
}
