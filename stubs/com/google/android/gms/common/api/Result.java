// Stand-in for Google Play services' Result (com.google.android.gms.common.api), which can't be had here: what a call answers.
package com.google.android.gms.common.api;

public class Result
{
	private final Status mStatus;

	public Result(Status status)
	{
		mStatus = status;
	}

	public Status getStatus()
	{
		return mStatus;
	}
}
