// Stand-in for Google Play services' exception (com.google.android.gms), which can't be had here.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception
{
	public final int errorCode;

	public GooglePlayServicesNotAvailableException(int errorCode)
	{
		super("Google Play services is not available: " + errorCode);
		this.errorCode = errorCode;
	}
}
