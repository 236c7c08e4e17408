/*
 * Collects the package name, application label and version name from the package manager when an
 * instance is built. It also records in shared preferences the version that first ran, and passes
 * that first version to the native module. A DCCore instance must already exist, because every
 * lookup goes through it. If there is no such instance, or any step throws, the remaining fields
 * stay null, since all exceptions are swallowed.
 */
package com.elritia.phoenix;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * This class encapsulates common data about the app.
 */

public class DCApp
{
    /**
     * This preference key is written only when no value is stored, so once set it keeps the first
     * version for good.
     */
    private static final String FIRST_VERSION_NAME = "FirstVersion";

    private String                  mAppName            = null;
    private String                  mCurrentVersion     = null;
    private String                  mFirstVersion       = null;
    private String                  mPackageName        = null;

    /**
     * All work happens eagerly here. DCCore.buildModules constructs this after createInstance has
     * set the singleton, which buildInfo depends on.
     */
    public DCApp ()
    {
        buildInfo ();
    }

    public String getAppName ()
    {
        return mAppName;
    }

    public String getCurrentVersion ()
    {
        return mCurrentVersion;
    }

    public String getFirstVersion ()
    {
        return mFirstVersion;
    }

    public String getPackageName ()
    {
        return mPackageName;
    }

    //----------------------------------------------------------------------------------------------------------------
    // Private Methods
    //----------------------------------------------------------------------------------------------------------------
    private void buildInfo ()
    {
        try
        {
            DCCore core = DCCore.getInstance ();

            if (core != null)
            {
                Application application = core.getApplication();

                mPackageName = application.getPackageName();

                PackageManager packageManager = application.getApplicationContext().getPackageManager();
                // Either lookup can throw if the package is not found. The outer catch then leaves
                // the later fields null, although mPackageName is already set.
                PackageInfo    packageInfo    = packageManager.getPackageInfo (mPackageName, 0);
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo (mPackageName, 0);

                // Fill in the data from the package
                mAppName        = (String) packageManager.getApplicationLabel (applicationInfo);
                mCurrentVersion     = packageInfo.versionName;

                // Look for the first version run
                SharedPreferences       preferences     = DCCore.getInstance ().getSharedPreferences ();
                SharedPreferences.Editor preferencesEditor;
                // The empty default marks a first run. For example, a first launch of "1.2" stores
                // "1.2", and a later launch of "1.3" still reads "1.2".
                mFirstVersion = preferences.getString (FIRST_VERSION_NAME, "");

                if (mFirstVersion.isEmpty ())
                {
                    mFirstVersion = mCurrentVersion;

                    preferencesEditor = preferences.edit ();
                    preferencesEditor.putString (FIRST_VERSION_NAME, mFirstVersion);
                    // commit writes synchronously before nativeInit is called. Its boolean success
                    // result is ignored.
                    preferencesEditor.commit ();
                }

                // Set data in the native module.
                nativeInit (mFirstVersion);
            }
        }
        catch (Exception e)
        {
        }
    }
    //----------------------------------------------------------------------------------------------------------------
    // Native Methods
    //----------------------------------------------------------------------------------------------------------------
    private native void nativeInit (String firstVersion);
}
