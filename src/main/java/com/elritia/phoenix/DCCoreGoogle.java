/*
 * Google-platform DCCore that adds Google-specific work around the base lifecycle hooks and mostly
 * runs it before delegating to super. It installs its own social services module before the base
 * modules are built. It also creates the store singleton and starts an advertising-ID check before
 * the base creates notifications. The advertising-ID lookup blocks, so it runs on a worker thread
 * and hands its result to DCPlatform through DCCore.runOnUiThread.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

/**
 * The DCCoreGoogle class is the Google version of the base class.
 * This class provides google services to the app.
 */

public class DCCoreGoogle extends DCCore
{
    public DCCoreGoogle (Activity activity, Bundle savedInstanceState)
    {
        super (activity, savedInstanceState);
    }

    /**
     * The store is updated first, then remote notifications, then the base, which updates social
     * services, Facebook and pending error reports. The store is null-checked because it is
     * created only in finishInitialisation.
     */
    @Override
    public void doUpdate ()
    {
        if (DDStoreGoogle.getInstance () != null)
        {
            DDStoreGoogle.getInstance ().update ();
        }

        // Update notifications
        GoogleRemoteNotifications.getInstance ().update ();

        super.doUpdate ();
    }

    /**
     * Social services must be set here because the base buildModules never creates them. It only
     * fills the null platform, file, app, reachability and HTTP fields.
     */
    @Override
    public void buildModules()
    {
        //  Create social services
        if (mDMSocialServices == null)
        {
            mDMSocialServices = new DMSocialServicesGoogle();
        }

        //  Create the rest
        super.buildModules();
    }

    /**
     * The store and ad-ID check start before the base builds notifications and loads time sync.
     * The ad-ID result arrives later, on no fixed schedule.
     */
    @Override
    public void finishInitialisation()
    {
        //  Create the dd store
        DDStoreGoogle.createInstance();

        //  Check if ad tracking is enabled
        checkAdvertisingID();

        super.finishInitialisation();
    }

    @Override
    public void resume (Activity activity)
    {
        super.resume (activity);
    }

    @Override
    public void destroy(Activity activity)
    {
        super.destroy(activity);
    }

    /**
     * The store sees the activity result before social services and Facebook get it in the base.
     */
    @Override
    public void activityResult (int requestCode, int resultCode, Intent data)
    {
        if (DDStoreGoogle.getInstance () != null)
        {
            DDStoreGoogle.getInstance ().activityResult (requestCode, resultCode, data);
        }

        super.activityResult (requestCode, resultCode, data);
    }

    @Override
    public String getPlatformName ()
    {
        return "Google";
    }

    //----------------------------------------------------------------------------------------------------------------
    // Private Methods
    //----------------------------------------------------------------------------------------------------------------
    private void checkAdvertisingID ()
    {
        // The advertising ID lookup blocks, so it runs on its own thread
        Runnable            runnable        = new Runnable ()
        {
            @Override
            public void run ()
            {
                //  Get the platform
                final DCPlatform    platform        = getDCPlatform ();

                // This runnable is shared by the unavailable-service path and the limit-tracking
                // path, so both disable the ID the same way.
                Runnable            resetID         = new Runnable ()
                {
                    @Override
                    public void run ()
                    {
                        platform.disableAdvertisingID ();
                    }
                };

                AdvertisingIdClient.Info    advertisingInfo = null;
                //  Get the info.
                try
                {
                    advertisingInfo = AdvertisingIdClient.getAdvertisingIdInfo (getActivity ());
                }
                catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e)
                {
                    //  No service to get a hold of, return
                    runOnUiThread (resetID);
                    // Returning here keeps the null advertisingInfo from being dereferenced below.
                    return;
                }

                //  Pass the result on to the platform on the UI thread
                final String        advertID        = advertisingInfo.getId ();
                // When the user limits ad tracking, the ID just read is discarded and the ID is
                // disabled instead.
                if (advertisingInfo.isLimitAdTrackingEnabled ())
                {
                    runOnUiThread (resetID);
                }
                else
                {
                    runOnUiThread (new Runnable ()
                    {
                        @Override
                        public void run ()
                        {
                            // Only reached when tracking is allowed. advertID is final so this
                            // inner runnable can capture it.
                            platform.enableAdvertisingID (advertID);
                        }
                    });
                }
            }
        };

        // The thread is neither named nor joined. Because DCCore.runOnUiThread does nothing when
        // there is no instance or activity, the result is dropped in that case.
        new Thread (runnable).start ();
    }
}
