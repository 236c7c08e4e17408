// Stand-in for Play Games services' Achievements API (com.google.android.gms.games.achievement), which can't be had here.
// The in-memory service's achievements (from define) and each player's steps; an increment stops at the total,
// which unlocks the achievement.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Play Games services declares Achievements as an interface reached through Games.Achievements;
 * this stub is a class whose state is static, so every instance and client shares it.
 */
public class Achievements
{
	public static class LoadAchievementsResult extends Result
	{
		private final AchievementBuffer mAchievements;

		LoadAchievementsResult(Status status, List<Achievement> achievements)
		{
			super(status);
			mAchievements = new AchievementBuffer(achievements);
		}

		public AchievementBuffer getAchievements()
		{
			return mAchievements;
		}
	}

	// Each achievement as defined (no steps made), by ID.
	private static final Map<String, Achievement> sDefined = new LinkedHashMap<String, Achievement>();
	// Each player's steps per achievement, by player ID.
	private static final Map<String, Map<String, Integer>> sSteps = new HashMap<String, Map<String, Integer>>();

	/** Adds an achievement to the service; a standard one has a single step. */
	public static void define(String achievementId, int type, int totalSteps)
	{
		sDefined.put(achievementId, new Achievement(achievementId, type, 0, (type == Achievement.TYPE_STANDARD) ? 1 : totalSteps));
	}

	/** Forgets every achievement and everyone's steps (Games.reset). */
	public static void reset()
	{
		sDefined.clear();
		sSteps.clear();
	}

	/**
	 * forceReload is ignored, unlike the real API, where it chooses between cached data and a
	 * fresh server load; this stub always reads its in-memory maps.
	 */
	public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload)
	{
		List<Achievement> achievements = new ArrayList<Achievement>();
		if (client.isConnected())
		{
			for (Achievement defined : sDefined.values())
			{
				achievements.add(new Achievement(defined.getAchievementId(), defined.getType(), steps(client).getOrDefault(defined.getAchievementId(), 0), defined.getTotalSteps()));
			}
		}
		return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult(status(client, null), achievements));
	}

	public PendingResult<Result> unlockImmediate(GoogleApiClient client, String achievementId)
	{
		Achievement defined = sDefined.get(achievementId);
		return step(client, achievementId, (defined != null) ? defined.getTotalSteps() : 0);
	}

	public PendingResult<Result> incrementImmediate(GoogleApiClient client, String achievementId, int numSteps)
	{
		Achievement defined = sDefined.get(achievementId);
		if (defined != null && defined.getType() != Achievement.TYPE_INCREMENTAL)
		{
			return new PendingResult<Result>(new Result(new Status("achievement " + achievementId + " is not incremental")));
		}
		return step(client, achievementId, numSteps);
	}

	public Intent getAchievementsIntent(GoogleApiClient client)
	{
		return client.isConnected() ? new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS") : null;
	}

	private static PendingResult<Result> step(GoogleApiClient client, String achievementId, int numSteps)
	{
		Status status = status(client, achievementId);
		if (status.isSuccess())
		{
			Map<String, Integer> steps = steps(client);
			steps.put(achievementId, Math.min(steps.getOrDefault(achievementId, 0) + numSteps, sDefined.get(achievementId).getTotalSteps()));
		}
		return new PendingResult<Result>(new Result(status));
	}

	private static Map<String, Integer> steps(GoogleApiClient client)
	{
		return sSteps.computeIfAbsent(client.getPlayer().getPlayerId(), k -> new HashMap<String, Integer>());
	}

	private static Status status(GoogleApiClient client, String achievementId)
	{
		if (!client.isConnected())
		{
			return new Status("client not connected");
		}
		return (achievementId == null || sDefined.containsKey(achievementId)) ? new Status(null) : new Status("no achievement " + achievementId);
	}
}
