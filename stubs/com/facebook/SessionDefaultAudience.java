// Stand-in for the Facebook SDK's SessionDefaultAudience (com.facebook), which can't be had here.
package com.facebook;

public enum SessionDefaultAudience
{
	/**
	 * The SDK also has NONE, ONLY_ME and FRIENDS.
	 */
	EVERYONE
}
