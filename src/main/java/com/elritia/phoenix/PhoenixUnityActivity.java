/*
 * Extends Unity's native activity to set up DCCore and forward Android lifecycle events to it.
 * onCreate first runs PhoenixLoader.doLoad through reflection, then calls DCCore.createInstance.
 * Each forwarded event is guarded by sInitialised. Until finishInitialisation sets that flag,
 * start and resume are only recorded in sStarted and sActive, and finishInitialisation then
 * replays them on the UI thread.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerNativeActivity;

import java.lang.reflect.Method;

public class PhoenixUnityActivity extends UnityPlayerNativeActivity
{
    /**
     * Static, so the static finishInitialisation can reach the activity.
     */
    private static Activity sActivity = null;
    private static boolean sInitialised = false;
	/**
	 * Tracked even before initialisation so the current state can be replayed once DCCore is
	 * ready.
	 */
	private static boolean sStarted = false;
	private static boolean sActive = false;

    @Override
    protected void onCreate(Bundle pIcicle)
    {
        super.onCreate(pIcicle);

        sActivity = this;

        // Runs before createInstance so the initializer from PhoenixLoader.doLoad is registered
        // first.
        loadClasses();

        try
        {
            DCCore.createInstance(this, pIcicle);
        }
        catch (Exception ex)
        {
            // The activity keeps running after a failure, and sInitialised stays false, so no
            // events are forwarded.
            Log.e("Phoenix", "Failed to create DCCore: " + ex.getMessage());
            ex.printStackTrace();
        }
    }
	
	@Override
	protected void onStart()
	{
		super.onStart();
	
		if (sInitialised)
		{
			DCCore.getInstance().start(this);
		}
		sStarted = true;
	}
		
	@Override
	protected void onStop()
	{
		super.onStop();
	
		if (sInitialised)
		{
			DCCore.getInstance().stop(this);
		}
		sStarted = false;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();

		if (sInitialised)
		{
			DCCore.getInstance().pause(this);
		}
		sActive = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		if (sInitialised)
		{
			DCCore.getInstance().resume(this);
		}
		sActive = true;
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if (sInitialised)
		{
			DCCore.getInstance().destroy(this);

			// Reset, so events are not forwarded again until initialisation is finished once more.
			sInitialised = false;
		}
	}
	
	@Override
	protected void onActivityResult(int pRequestCode, int pResultCode, Intent pData)
	{
		super.onActivityResult(pRequestCode, pResultCode, pData);
		
		if (sInitialised)
		{
			DCCore.getInstance().activityResult(pRequestCode, pResultCode, pData);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle pOutState)
	{
		super.onSaveInstanceState(pOutState);
		
		if (sInitialised)
		{
			DCCore.getInstance().saveInstanceState(pOutState);
		}
	}
	
	@Override
	protected void onNewIntent(Intent pIntent)
	{
		super.onNewIntent(pIntent);

		if (sInitialised)
		{
			DCCore.getInstance().newIntent(this, pIntent);
		}
	}
	
	// Load any classes we need dynamically and run
	// any calls on them
	private static void loadClasses()
	{
		try
		{
			// Initialise the PhoenixLoader class
			Class<?> loaderClass = Class.forName("com.elritia.phoenix.PhoenixLoader");
			
			// Call the doLoad method to set an initialiser for the DCCore class
			Method doLoadMethod = loaderClass.getMethod("doLoad");
			// The target is null because doLoad is static.
			doLoadMethod.invoke(null);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	// Finishes off the final bits of initialisation once we've called the initialiser.
	private static void finishInitialisation()
	{
        sActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Only the first run does the work. It finishes DCCore and then replays start
                // before resume, if the activity is currently started and active.
                if (!sInitialised)
                {
                    DCCore.getInstance().finishInitialisation();

					if (sStarted) {
						DCCore.getInstance().start(sActivity);
					}
					if (sActive) {
						DCCore.getInstance().resume(sActivity);
					}

                    sInitialised = true;
                }
            }
        });
    }
}
