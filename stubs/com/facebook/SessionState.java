// Stand-in for the Facebook SDK's SessionState (com.facebook), which can't be had here.
package com.facebook;

public enum SessionState
{
	/**
	 * The SDK also has CREATED_TOKEN_LOADED and OPENING.
	 */
	CREATED, OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED, CLOSED
}
