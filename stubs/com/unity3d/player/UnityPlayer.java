// Stand-in for Unity's player view (com.unity3d.player), which the Unity engine ships and which can't be had here.
// A plain view that fills the window; the engine's rendering is not rebuilt.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout
{
	// The activity that hosts the player; TouchResponder reads it by reflection.
	public static Activity currentActivity = null;

	public UnityPlayer(Context context)
	{
		super(context);
	}
}
