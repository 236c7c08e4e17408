// Stand-in for Play Games services' Players API (com.google.android.gms.games), which can't be had here.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public class Players
{
	public Player getCurrentPlayer(GoogleApiClient client)
	{
		if (!client.isConnected())
		{
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
		return client.getPlayer();
	}
}
