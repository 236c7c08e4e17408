// Stand-in for Google Play services' exception (com.google.android.gms), which can't be had here.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception
{
	/**
	 * The library's exception also carries a status code and a recovery Intent.
	 */
	public GooglePlayServicesRepairableException(String message)
	{
		super(message);
	}
}
