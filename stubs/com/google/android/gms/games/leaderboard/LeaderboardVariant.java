// Stand-in for Play Games services' LeaderboardVariant (com.google.android.gms.games.leaderboard), which can't be had here.
// The in-memory service keeps one variant of each leaderboard: all time, public.
package com.google.android.gms.games.leaderboard;

/**
 * Only these two constants exist here; the daily, weekly and social ones of Play Games are absent.
 */
public class LeaderboardVariant
{
	public static final int TIME_SPAN_ALL_TIME = 2;
	public static final int COLLECTION_PUBLIC = 0;
}
