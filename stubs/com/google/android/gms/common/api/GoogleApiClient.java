// Stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api), which can't be had here.
// A connection to the in-memory Play Games service (com.google.android.gms.games.Games) as one player.
package com.google.android.gms.common.api;

import com.google.android.gms.games.Player;

public class GoogleApiClient
{
	private Player mPlayer = null;

	public void connect(Player player)
	{
		mPlayer = player;
	}

	public void disconnect()
	{
		mPlayer = null;
	}

	public boolean isConnected()
	{
		return mPlayer != null;
	}

	/** The player this client is connected as, or null. */
	public Player getPlayer()
	{
		return mPlayer;
	}
}
