package com.elritia.phoenix;

import android.content.res.AssetManager;

/**
 * Passes the asset manager to the native file module.
 */

public class DCFile
{
    //----------------------------------------------------------------------------------------------------------------
    // Public Methods
    //----------------------------------------------------------------------------------------------------------------
    public DCFile ()
    {
        //  Get the asset manager
        AssetManager    assetManager    = DCCore.getInstance ().getActivity ().getAssets ();
        // Hands the asset manager to native code once, when the module is built.
        nativeInit (assetManager);
    }

    //----------------------------------------------------------------------------------------------------------------
    // Native Methods
    //----------------------------------------------------------------------------------------------------------------
    private native void nativeInit (AssetManager aManager);
}
