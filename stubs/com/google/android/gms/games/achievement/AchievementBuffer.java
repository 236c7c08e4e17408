// Stand-in for Play Games services' AchievementBuffer (com.google.android.gms.games.achievement), which can't be had here.
package com.google.android.gms.games.achievement;

import java.util.List;

public class AchievementBuffer
{
	private final List<Achievement> mAchievements;

	AchievementBuffer(List<Achievement> achievements)
	{
		mAchievements = achievements;
	}

	public int getCount()
	{
		return mAchievements.size();
	}

	public Achievement get(int position)
	{
		return mAchievements.get(position);
	}

	// Frees the buffer's data; it holds no entries afterwards.
	public void release()
	{
		mAchievements.clear();
	}
}
