// Stand-in for Google Play in-app billing's IabHelper (the billing helper), which can't be had here.
// It answers unpaid: the catalogue is empty and every purchase is cancelled, unless a test's own call fills
// sCatalogue or puts a SKU in sPaid. Purchases it completes are held in sOwned until consumed. Each call
// reaches its listener at once.
package com.elritia.phoenix.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class IabHelper
{
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	private static final String PLAY_STORE_PACKAGE = "com.android.vending";

	/** The products the store sells, by SKU; empty unless a test fills it. */
	public static final Map<String, SkuDetails> sCatalogue = new ConcurrentHashMap<String, SkuDetails>();
	/** The SKUs whose purchase flow is paid for; empty unless a test fills it. */
	public static final Set<String> sPaid = ConcurrentHashMap.newKeySet();
	/** The purchases the account owns, by SKU. */
	public static final Map<String, Purchase> sOwned = new ConcurrentHashMap<String, Purchase>();

	public static void reset()
	{
		sCatalogue.clear();
		sPaid.clear();
		sOwned.clear();
	}

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context m_context;
	private boolean m_debugLogging = false;

	/**
	 * The key is ignored here, whereas Google's IabHelper uses it to verify purchase signatures.
	 */
	public IabHelper(Context context, String publicKey)
	{
		m_context = context.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable)
	{
		m_debugLogging = enable;
	}

	public void startSetup(OnIabSetupFinishedListener listener)
	{
		IabResult result;
		try
		{
			m_context.getPackageManager().getPackageInfo(PLAY_STORE_PACKAGE, 0);
			result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
		}
		catch (PackageManager.NameNotFoundException e)
		{
			result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
		}
		listener.onIabSetupFinished(result);
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener)
	{
		queryInventoryAsync(false, null, listener);
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> skus, QueryInventoryFinishedListener listener)
	{
		Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();
		if (querySkuDetails && skus != null)
		{
			for (String sku : skus)
			{
				SkuDetails sd = sCatalogue.get(sku);
				if (sd != null)
				{
					details.put(sku, sd);
				}
			}
		}
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory(details, sOwned));
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload)
	{
		if (sOwned.containsKey(sku))
		{
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned."), null);
		}
		else if (sPaid.contains(sku))
		{
			Purchase purchase = new Purchase(sku, "order-" + UUID.randomUUID(), payload, "token-" + UUID.randomUUID());
			sOwned.put(sku, purchase);
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success."), purchase);
		}
		else
		{
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User cancelled."), null);
		}
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener)
	{
		sOwned.remove(purchase.getSku());
		listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
	}

	/**
	 * This always returns false, whereas Google's IabHelper returns true for its own purchase
	 * request code and completes the purchase there.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		return false;
	}
}
