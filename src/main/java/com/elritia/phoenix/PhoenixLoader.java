/*
 * Registers a DCCore initializer that builds a DCCoreGoogle from the activity and its saved state;
 * PhoenixUnityActivity calls doLoad by reflection.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.os.Bundle;

public class PhoenixLoader
{
	public static void doLoad()
	{
        DCCore.setInitializer(new DCCore.DCCoreInitializer() {
            @Override
            public DCCore init(Activity pActivity, Bundle pIcicle)
            {
                return new DCCoreGoogle(pActivity, pIcicle);
            }
        });
	}
}
