// Stand-in for the Google Cloud Messaging client (com.google.android.gms.gcm), which can't be had here.
// Registration answers an ID made once per sender ID (random) and the same ID again on a repeated call.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GoogleCloudMessaging
{
	private static final Map<String, String> sRegistrations = new ConcurrentHashMap<String, String>();

	public static GoogleCloudMessaging getInstance(Context context)
	{
		// A new object on every call, where GCM returns a singleton; registrations are static, so
		// every instance shares them.
		return new GoogleCloudMessaging();
	}

	public String register(String... senderIds) throws IOException
	{
		if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty())
		{
			throw new IOException("INVALID_SENDER");
		}
		String key = String.join(",", senderIds);
		String id = sRegistrations.get(key);
		if (id == null)
		{
			id = "gcm-" + UUID.randomUUID();
			sRegistrations.put(key, id);
		}
		return id;
	}
}
