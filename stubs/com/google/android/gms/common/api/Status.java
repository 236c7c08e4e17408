// Stand-in for Google Play services' Status (com.google.android.gms.common.api), which can't be had here: how a call ended.
package com.google.android.gms.common.api;

public class Status
{
	private final String mFailure;

	/** @param failure why the call failed, or null when it succeeded. */
	public Status(String failure)
	{
		mFailure = failure;
	}

	public boolean isSuccess()
	{
		return mFailure == null;
	}

	@Override
	public String toString()
	{
		return isSuccess() ? "Status: success" : "Status: " + mFailure;
	}
}
