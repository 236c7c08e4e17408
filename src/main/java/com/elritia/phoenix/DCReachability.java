/*
 * Answers connectivity questions from the active network reported by the system
 * ConnectivityManager. A network counts as reachable only if one is active, available and
 * connected or connecting, and the Wi-Fi check also requires its type to be Wi-Fi.
 */
package com.elritia.phoenix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class DCReachability 
{
	public DCReachability() {
		nativeInit();
	}
	
	public boolean isReachable() 
	{
		return isNetworkReachable(getActiveNetworkInfo());
	}

	public boolean isReachableViaWifi() 
	{
		NetworkInfo activeNetwork = getActiveNetworkInfo();
		return isNetworkReachable(activeNetwork) && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI);
	}

	private ConnectivityManager getConnectivityManager() {
		return (ConnectivityManager) DCCore.getInstance().getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	private NetworkInfo getActiveNetworkInfo() {
		return getConnectivityManager().getActiveNetworkInfo();
	}
	
	private boolean isNetworkReachable(NetworkInfo networkInfo) {
		return (networkInfo != null && networkInfo.isAvailable()) && networkInfo.isConnectedOrConnecting();
	}

	private native void nativeInit();
}
