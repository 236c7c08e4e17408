package com.elritia.phoenix;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * The DCCore class is the base instance for all core modules.
 */

public abstract class DCCore
{
    //
    //  Data types
    public interface DCCoreInitializer
    {
        /**
         * Must return a new DCCore subclass; createInstance calls buildModules on the result right
         * away.
         */
        DCCore init (Activity activity, Bundle savedInstanceState);
    }

    //  Private Data
    private Activity                    mActivity          = null;
    /**
     * These flags are not read or written by any method in this class.
     */
    private boolean                     mHasStarted        = false;
    private boolean                     mBackPressed       = false;
    private Bundle                      mMetadataBundle    = null;
    /**
     * Reports that could not be sent yet; they are flushed in doUpdate once every one of them can
     * be sent.
     */
    private ArrayList<ErrorReport>      mErrorReports      = new ArrayList<ErrorReport>();

    //  Modules
    protected DCPlatform                mDCPlatform         = null;
    /**
     * Built in buildModules, which runs after the constructor, so these are null while the
     * constructor runs.
     */
    protected DCFile                    mDCFile             = null;
    protected DCApp                     mDCApp              = null;
    protected DCReachability            mDCReachability     = null;
    protected DCHttpManager             mDCHttpManager      = null;
    protected DMSocialServices          mDMSocialServices   = null;
    /**
     * Only created in finishInitialisation, so it stays null until then and every caller checks
     * for null.
     */
    protected DMNotifications           mDMNotifications    = null;

    //  Native Methods
    private native void nativeLoadTimeSynchronicity (double recTime, double recStartupTime, double offsetTime);
    /**
     * Called at the end of the constructor, after the native library is loaded.
     */
    private native void nativeStart ();
    private native void nativePause ();
    private native void nativeResume ();
    private native void nativeResetTimer ();

    //  Statics
    private static volatile DCCore              sInstance           = null;
    /**
     * Must be set before createInstance, or that call throws.
     */
    private static volatile DCCoreInitializer   sInitializer        = null;
    private static final String                 PREFERENCES_NAME            = "Preferences";
    /**
     * The stored key spells "Recevied"; changing it would drop values that are already saved.
     */
    private static final String                 SYNC_RECEIVED_TIME_NAME     = "SyncReceviedTime";
    private static final String                 SYNC_RECEIVED_STARTUP_TIME_NAME = "SyncReceivedStartupTime";
    private static final String                 SYNC_TIME_NAME              = "SyncTime";

    /**
     * Set the initialiser.  This function is static, this way the platform
     * (Google, Amazon) can use a different Initializer if the need arises.
     * @param initializer
     */
    protected static void setInitializer (DCCoreInitializer initializer)
    {
        // Has no effect once an instance exists, because createInstance then returns the existing
        // one.
        sInitializer = initializer;
    }

    /**
     * @return The single instance of this class. This is set in createInstance.
     */
    public static DCCore getInstance ()
    {
        // Null until createInstance has returned from the initializer.
        return sInstance;
    }

    /**
     * Construct the single instance of the DCCore object
     *
     * @param savedInstanceState Any saved instance state, passed in from the Activity.
     * @throws Exception Throws exception if there is no initializer, use setInitializer() to set.
     */
    public static DCCore createInstance (Activity activity, Bundle savedInstanceState) throws Exception
    {
        // Later calls return the first instance and ignore the activity and bundle they are given.
        if (sInstance != null)
        {
            return sInstance;
        }

        if (sInitializer == null)
        {
            throw new Exception ("Cannot create a DCCore instance - no initializer has been set!");
        }

        // sInstance is assigned before buildModules so modules that call getInstance in their
        // constructors, such as DCApp and DCFile, can see it.
        sInstance = sInitializer.init (activity, savedInstanceState);
        sInstance.buildModules ();

        return sInstance;
    }

    public static void runOnUiThread (Runnable action)
    {
        // Does nothing if there is no instance or no activity yet, and the action is then dropped.
        if (sInstance != null)
        {
            Activity activity = sInstance.getActivity ();

            if (activity != null)
            {
                activity.runOnUiThread (action);
            }
        }
    }

    /**
     * The native library must load before any native method here is called, including nativeStart
     * below.
     */
    public DCCore (Activity activity, Bundle savedInstanceState)
    {
        //  Load in the core library
        System.loadLibrary ("PhoenixUnity");

        //  Set the activity
        mActivity = activity;

        //  Read the metadata bundle from the manifest
        PackageManager packageManager = activity.getPackageManager ();
        // If the metadata lookup fails, mMetadataBundle stays null and callers must handle that.
        if (packageManager != null)
        {
            ApplicationInfo applicationInfo = null;

            try
            {
                applicationInfo = packageManager.getApplicationInfo (activity.getPackageName (), PackageManager.GET_META_DATA);
            }
            catch (Exception e)
            {
                //  No metadata for this app!
            }

            if (applicationInfo != null)
            {
                mMetadataBundle = applicationInfo.metaData;
            }
        }

        // Runs before nativeStart and before the instance is published through getInstance.
        FacebookManager.getInstance().create(activity, savedInstanceState);

        // Start!
        nativeStart();
    }

    /**
     * @return The Application class from the Activity
     */
    public Application getApplication ()
    {
        // Throws a NullPointerException if no activity was set.
        return getActivity ().getApplication ();
    }

    /**
     * @return The Activity object passed in during construction.
     */
    public Activity getActivity()
    {
        return mActivity;
    }

    /**
     * @return The metadata bundle for the main application, read from the AndroidManifest.xml file
     */
    public Bundle getMetadataBundle ()
    {
        return mMetadataBundle;
    }

    /**
     * This method will be called when the modules should be updated
     */
    public void doUpdate ()
    {
        // Called on each update; pending error reports are retried here.
        Activity activity = getActivity ();

        // Call updaters!
        if (mDMSocialServices != null)
        {
            mDMSocialServices.update (activity);
        }

        // Called on every update, unlike the social services module, with no null check.
        FacebookManager.getInstance().update();

        // If we have a pending error report, update it
        updateErrorReports ();
    }

    /**
     * Called when a new intent is received
     * @param activity the Activity that an intent should be sent to.
     * @param intent the Intent that has been received.
     */
    public void newIntent (Activity activity, Intent intent)
    {
        if (mDMNotifications != null)
        {
            mDMNotifications.newIntent (activity, intent);
        }
    }

    /**
     * Called by the activity.  Starts the Activity
     *
     * @param activity.
     */
    public void start (Activity activity)
    {
        if (mDMSocialServices != null)
        {
            mDMSocialServices.start (activity);
        }
    }

    /**
     * Called by the activity.  Stops the Activity
     */
    public void stop (Activity activity)
    {
        if (mDMSocialServices != null)
        {
            mDMSocialServices.stop (activity);
        }
    }

    /**
     * Called by the activity.  Pauses game mechanics
     *
     * @param activity.
     */
    public void pause (Activity activity)
    {
        if (mDMSocialServices != null)
        {
            mDMSocialServices.pause (activity);
        }

        // The notifications module is paused only after social services, and Facebook after both;
        // resume keeps the same order.
        if (mDMNotifications   != null)
        {
            mDMNotifications.pause (activity);
        }

        FacebookManager.getInstance().pause();

        // The native side is paused last, after every Java module.
        nativePause ();
    }

    /**
     * Called by the activity.  Resumes game mechanics
     */
    public void resume (Activity activity)
    {
        if (mDMSocialServices != null)
        {
            mDMSocialServices.resume (activity);
        }

        if (mDMNotifications   != null)
        {
            mDMNotifications.resume (activity);
        }

        FacebookManager.getInstance().resume();

        // The native side resumes last, after every Java module.
        nativeResume();
    }

    /**
     * Called by the activity.
     */
    public void destroy(Activity activity)
    {
        if (mDMSocialServices != null)
        {
            mDMSocialServices.destroy(activity);
        }

        // DMNotifications has no destroy call here.
        FacebookManager.getInstance().destroy();
    }

    /**
     * Reset the timer
     */
    public void resetTimer ()
    {
        nativeResetTimer ();
    }

    /**
     * Called by an activity that has been started by another activity
     * @param requestCode the code requested (identifies which application was requested)
     * @param resultCode the code result that was returned.
     * @param data any data from the activity.
     */
    public void activityResult (int requestCode, int resultCode, Intent data)
    {
        if (mDMSocialServices!= null)
        {
            mDMSocialServices.activityResult (requestCode, resultCode, data);
        }

        FacebookManager.getInstance().activityResult(requestCode, resultCode, data);
    }

    /**
     * Save the current state of the Activity.
     * @param outState The bundle where the data is saved into.
     * */
    public void saveInstanceState(Bundle outState)
    {
        FacebookManager.getInstance().saveInstanceState(outState);
    }


    /** Get the name of the DCCore implementation
     * @return Unknown - override to provide details!
     */
    public String getPlatformName ()
    {
        return "Unknown";
    }

    /** Return shared preferences for this instance */
    public SharedPreferences getSharedPreferences ()
    {
        // Goes through the singleton rather than this object, so it needs createInstance to have
        // run.
        Application app =  DCCore.getInstance ().getApplication ();

        return app.getSharedPreferences (PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    ///////////////////
    //  Accessors
    /**
     * @return Platform module
     */
    public DCPlatform getDCPlatform ()
    {
        return mDCPlatform;
    }

    /**
     * @return File module
     */
    public DCFile getDCFile ()
    {
        return mDCFile;
    }

    /**
     * @return App module
     */
    public DCApp getDCApp ()
    {
        return mDCApp;
    }

    /**
     * @return Reachability module
     */
    public DCReachability getDCReachability ()
    {
        return mDCReachability;
    }

    /**
     * @return HttpManager module
     */
    public DCHttpManager getDCHttpManager ()
    {
        return mDCHttpManager;
    }

    /**
     * @return Social services module
     */
    public DMSocialServices getDMSocialServices()
    {
        return mDMSocialServices;
    }

    /**
     * @return The current notifications module
     */
    public DMNotifications getDMNotifications ()
    {
        return mDMNotifications;
    }

    /**
     * Called to build modules.  Override this in subclasses to build overriden modules
     * if neccesary.  Be sure to first check if a module has not already been build, and
     * to call the super version of this method.
     * <br/>
     * <p> <b>
     * You should call super.buildModules at the end of this method!
     *</b>     */
    public void buildModules ()
    {
        // Build modules here!
        if (mDCPlatform == null)
        {
            // Order matters: DCApp is built after DCFile, and the error reports need both DCApp
            // and DCHttpManager.
            mDCPlatform = new DCPlatform ();
        }

        if (mDCFile == null)
        {
            mDCFile = new DCFile();
        }

        if (mDCApp == null)
        {
            mDCApp = new DCApp ();
        }

        if (mDCReachability == null)
        {
            mDCReachability = new DCReachability ();
        }

        if (mDCHttpManager == null)
        {
            mDCHttpManager = new DCHttpManager ();
        }
    }

    /**
     * Called when initialisation is complete.
     * Override this method in your subclass to build your particular modules.
     * Be sure to call super!
     * */
    public void finishInitialisation()
    {
        // Passes the launching intent's action and extras, so a notification that started the app
        // is seen.
        Intent      creationIntent = getActivity ().getIntent ();

        mDMNotifications    = new DMNotifications (getActivity (), creationIntent.getAction (), creationIntent.getExtras ());
        // Resumed right away, because onResume may already have run before this module existed.
        mDMNotifications.resume (getActivity ());

        // Stored sync values reach the native side only from here, at the end of initialisation.
        loadTimeSynchronicity ();
    }

    /**
     * Send a report of a fatal runtime error to the server, or store it
     * to be sent once the required modules are available.
     * @param errorCode the error code to send
     * @param errorDetail detailed information about the error.
     */
    public void sendErrorReport (String errorCode, String errorDetail)
    {
        ErrorReport report = new ErrorReport (errorCode, errorDetail);
        // A report is queued only while DCApp or DCHttpManager has not been built.
        if (report.canReport ())
        {
            report.report ();
        }
        else
        {
            mErrorReports.add (report);
        }
    }

    /**
     * Store time synchronicity data in the shared preferences, to be passed to the
     * native code on a future startup.
     * @param syncReceivedTime the time that the server time was last acquired.
     * @param syncReceivedStartupTime the startup time when the server time was received.
     * @param syncTime the server time at that point.
     */
    public void storeTimeSynchronicity (double syncReceivedTime, double syncReceivedStartupTime, double syncTime)
    {
        //  Get the prefences object
        SharedPreferences preferences       = getSharedPreferences ();
        SharedPreferences.Editor editor     = preferences.edit ();
        // The doubles are truncated to long, so fractional parts are lost, for example 12.9 is
        // stored as 12.
        editor.putLong (SYNC_RECEIVED_TIME_NAME, (long)syncReceivedTime);
        editor.putLong (SYNC_RECEIVED_STARTUP_TIME_NAME, (long)syncReceivedStartupTime);
        editor.putLong (SYNC_TIME_NAME, (long)syncTime);
        // apply writes asynchronously and the write may not be on disk straight away.
        editor.apply ();
    }

    /**
     *  Clear out any time synchronicity data. This will prevent it from being checked at startup.
     */
    public void resetTimeSynchronicity ()
    {
        //  Get the prefences object
        SharedPreferences preferences       = getSharedPreferences ();
        SharedPreferences.Editor editor     = preferences.edit ();
        editor.remove (SYNC_RECEIVED_TIME_NAME);
        editor.remove (SYNC_RECEIVED_STARTUP_TIME_NAME);
        editor.remove (SYNC_TIME_NAME);
        // With the keys removed, loadTimeSynchronicity skips the native call on the next start.
        editor.apply ();
    }

    //----------------------------------------------------------------------------------------------------------------
    // Private Methods
    //----------------------------------------------------------------------------------------------------------------
    /**
     * Load the stored time synchronicity values, and send them to the native code.
     */
    private void loadTimeSynchronicity ()
    {
        SharedPreferences preferences     = getSharedPreferences ();
        if (preferences.contains (SYNC_RECEIVED_TIME_NAME) &&
            preferences.contains (SYNC_RECEIVED_STARTUP_TIME_NAME) &&
            preferences.contains (SYNC_RECEIVED_TIME_NAME))
        {
            // Values are stored as long and widened back to double for the native side.
            double recTime         = preferences.getLong (SYNC_RECEIVED_TIME_NAME, 0);
            double recStartupTime  = preferences.getLong (SYNC_RECEIVED_STARTUP_TIME_NAME, 0);
            double offsetTime       = preferences.getLong (SYNC_TIME_NAME, 0);
            nativeLoadTimeSynchronicity (recTime, recStartupTime, offsetTime);
        }
    }

    /**
     * Update any pending error reports.
     */
    private void updateErrorReports()
    {
        // Nothing is sent unless every queued report can be sent, and then all are sent together
        // and the queue is cleared.
        if (!mErrorReports.isEmpty())
        {
            // Check to make sure all reports are valid
            for (int i = 0; i < mErrorReports.size (); i++)
            {
                if (!mErrorReports.get (i).canReport ())
                {
                    return;
                }
            }

            // We have all valid reports, so send them
            for (int i = 0; i < mErrorReports.size (); i++)
            {
                mErrorReports.get (i).report ();
            }

            // Clear out the list
            mErrorReports.clear ();
        }
    }

    //----------------------------------------------------------------------------------------------------------------
    // Private ErrorReport Class
    //----------------------------------------------------------------------------------------------------------------
    private class ErrorReport
    {
        //----------------------------------------------------------------------------------------------------------------
        // Data
        //----------------------------------------------------------------------------------------------------------------
        private String                      mErrorCode          = "";
        private String                      mErrorDetail        = "";

        /**
         * Every report is POSTed to this address.
         */
        private final static String ERROR_REPORT_URL  = "http://runtime-log.example/reportruntimeerror";

        //---------------------------------------------------------------------------------------------------------------
        // Public methods
        //---------------------------------------------------------------------------------------------------------------
        /**
         * Constructor.
         * @param errorCode the error code.
         * @param errorDetail detailed information.
         */
        private ErrorReport (String errorCode, String errorDetail)
        {
            mErrorCode      = errorCode;
            mErrorDetail    = errorDetail;
        }

        /**
         * Can the report be sent?
         * @return true if it is ready, false otherwise.
         */
        public boolean          canReport ()
        {
            // Needs the singleton; DCApp and DCHttpManager are the only modules a report uses.
            return getInstance ().getDCApp () != null && getInstance ().getDCHttpManager () != null;
        }

        /**
         * Send the report to the error logging server.
         */
        public void             report ()
        {
            if (canReport ())
            {
                DCApp               app         = getInstance ().getDCApp ();

                // The body is plain text, one field per line, starting with the package name.
                String newLine      = System.lineSeparator ();
                String body         = app.getPackageName () +   newLine +
                        mErrorCode  +   newLine +
                        mErrorDetail +  newLine +
                        "App name: " +  app.getAppName () + newLine +
                        "App version: " +   app.getCurrentVersion () + newLine +
                        "Device name: " +   Build.MANUFACTURER + " " +  Build.MODEL + newLine +
                        "OS: " + Build.VERSION.RELEASE;

                // Encoded with the platform default charset, which is UTF-8 on Android.
                byte []     dataToSend      = body.getBytes ();
                DCHttpManager manager       = getInstance ().getDCHttpManager ();
                // The null headers and the timeout of 30 * 1000 = 30000 ms are passed to the
                // manager, with the final flag set to false.
                manager.request (ERROR_REPORT_URL, DCHttpConnection.HTTP_METHODS.METHOD_POST.ordinal (),  null , dataToSend, 30 * 1000, false);
            }
        }
    }
}
