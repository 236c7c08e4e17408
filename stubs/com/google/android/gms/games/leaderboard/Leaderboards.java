// Stand-in for Play Games services' Leaderboards API (com.google.android.gms.games.leaderboard), which can't be had here.
// The in-memory service's leaderboards (from define) with each player's best score; higher is better, and a player's
// rank is 1 plus the number of players ahead. A player from hide has a profile that is not public: their scores count,
// but no public list shows them.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Leaderboards
{
	public static class LeaderboardMetadataResult extends Result
	{
		private final List<Leaderboard> mLeaderboards;

		LeaderboardMetadataResult(Status status, List<Leaderboard> leaderboards)
		{
			super(status);
			mLeaderboards = leaderboards;
		}

		public Iterable<Leaderboard> getLeaderboards()
		{
			return mLeaderboards;
		}
	}

	public static class LoadScoresResult extends Result
	{
		private final Leaderboard mLeaderboard;
		private final LeaderboardScoreBuffer mScores;

		LoadScoresResult(Status status, Leaderboard leaderboard, List<LeaderboardScore> scores)
		{
			super(status);
			mLeaderboard = leaderboard;
			mScores = new LeaderboardScoreBuffer(scores);
		}

		public Leaderboard getLeaderboard()
		{
			return mLeaderboard;
		}

		public LeaderboardScoreBuffer getScores()
		{
			return mScores;
		}
	}

	public static class SubmitScoreResult extends Result
	{
		private final ScoreSubmissionData mScoreData;

		SubmitScoreResult(Status status, ScoreSubmissionData scoreData)
		{
			super(status);
			mScoreData = scoreData;
		}

		public ScoreSubmissionData getScoreData()
		{
			return mScoreData;
		}
	}

	// Each leaderboard's best scores (rank not set), by leaderboard ID and then player ID.
	private static final Map<String, Map<String, LeaderboardScore>> sBest = new LinkedHashMap<String, Map<String, LeaderboardScore>>();
	private static final Set<String> sHidden = new HashSet<String>();

	/** Adds a leaderboard to the service. */
	public static void define(String leaderboardId)
	{
		sBest.put(leaderboardId, new LinkedHashMap<String, LeaderboardScore>());
	}

	/** Keeps the score if it is the player's best on the leaderboard: a submission, as any player makes it. True if kept. */
	public static boolean keepBest(String leaderboardId, Player player, long score)
	{
		LeaderboardScore best = sBest.get(leaderboardId).get(player.getPlayerId());
		if (best == null || score > best.getRawScore())
		{
			sBest.get(leaderboardId).put(player.getPlayerId(), new LeaderboardScore(player, 0, score));
			return true;
		}
		return false;
	}

	/** The player's profile is not public. */
	public static void hide(String playerId)
	{
		sHidden.add(playerId);
	}

	/** Forgets every leaderboard, score and hidden player (Games.reset). */
	public static void reset()
	{
		sBest.clear();
		sHidden.clear();
	}

	public PendingResult<LeaderboardMetadataResult> loadLeaderboardMetadata(GoogleApiClient client, boolean forceReload)
	{
		List<Leaderboard> leaderboards = new ArrayList<Leaderboard>();
		if (client.isConnected())
		{
			for (String leaderboardId : sBest.keySet())
			{
				leaderboards.add(new Leaderboard(leaderboardId));
			}
		}
		return new PendingResult<LeaderboardMetadataResult>(new LeaderboardMetadataResult(status(client, null), leaderboards));
	}

	/**
	 * span and leaderboardCollection are ignored, unlike Play Games, which loads the requested
	 * variant; every call gets all-time public scores.
	 */
	public PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection, int maxResults)
	{
		return scores(client, leaderboardId, false, maxResults);
	}

	public PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection, int maxResults)
	{
		return scores(client, leaderboardId, true, maxResults);
	}

	/**
	 * forceReload is ignored here too, since there is no cache to clear.
	 */
	public PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection, int maxResults, boolean forceReload)
	{
		return scores(client, leaderboardId, true, maxResults);
	}

	public PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client, String leaderboardId, long score)
	{
		Status status = status(client, leaderboardId);
		boolean newBest = status.isSuccess() && keepBest(leaderboardId, client.getPlayer(), score);
		return new PendingResult<SubmitScoreResult>(new SubmitScoreResult(status, new ScoreSubmissionData(leaderboardId, newBest)));
	}

	public Intent getAllLeaderboardsIntent(GoogleApiClient client)
	{
		return client.isConnected() ? new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS") : null;
	}

	public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId)
	{
		return client.isConnected() ? new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId) : null;
	}

	// The public best scores from the top, or (centred) from the client's player on, who without one gets the top.
	private static PendingResult<LoadScoresResult> scores(GoogleApiClient client, String leaderboardId, boolean centred, int maxResults)
	{
		Status status = status(client, leaderboardId);
		List<LeaderboardScore> ranked = new ArrayList<LeaderboardScore>();
		if (status.isSuccess())
		{
			List<LeaderboardScore> best = new ArrayList<LeaderboardScore>(sBest.get(leaderboardId).values());
			best.removeIf(score -> sHidden.contains(score.getScoreHolder().getPlayerId()));
			best.sort(Comparator.comparingLong(LeaderboardScore::getRawScore).reversed());
			int from = 0;
			if (centred)
			{
				LeaderboardScore own = sBest.get(leaderboardId).get(client.getPlayer().getPlayerId());
				from = Math.max(0, best.indexOf(own));
			}
			for (LeaderboardScore score : best.subList(from, Math.min(best.size(), from + maxResults)))
			{
				long ahead = best.stream().filter(other -> other.getRawScore() > score.getRawScore()).count();
				ranked.add(new LeaderboardScore(score.getScoreHolder(), 1 + ahead, score.getRawScore()));
			}
		}
		return new PendingResult<LoadScoresResult>(new LoadScoresResult(status, status.isSuccess() ? new Leaderboard(leaderboardId) : null, ranked));
	}

	private static Status status(GoogleApiClient client, String leaderboardId)
	{
		if (!client.isConnected())
		{
			return new Status("client not connected");
		}
		return (leaderboardId == null || sBest.containsKey(leaderboardId)) ? new Status(null) : new Status("no leaderboard " + leaderboardId);
	}
}
