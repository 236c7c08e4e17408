/*
 * Connects the generic store to Google Play in-app billing through IabHelper. Purchases, consumes
 * and inventory queries made here are wrapped in Runnables and passed through a single queue, so
 * one billing request runs at a time on the UI thread; each billing callback calls doAsyncQueue
 * when it finishes to start the next one. setupIAB creates the helper from the public key and sets
 * the state flags. The price query fills the shared m_products array. Purchases and restores go
 * through validatePurchase, which hands them to doValidatePurchase and keeps them in
 * m_transientPurchases until consume is called.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.SparseArray;

import com.elritia.phoenix.util.IabHelper;
import com.elritia.phoenix.util.IabResult;
import com.elritia.phoenix.util.Inventory;
import com.elritia.phoenix.util.Purchase;
import com.elritia.phoenix.util.SkuDetails;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DDStoreGoogle extends DDStore
{
	
	
	// --------------------------------------------------------------------------------------------- CALLBACK HANDLERS

	IabHelper.QueryInventoryFinishedListener m_queryAllInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Handles the result of queryAllProducts by copying price, currency code and micros from
		// each SkuDetails into the matching m_products entry. Every exit path calls doAsyncQueue
		// so the next queued request can start.
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			logMsg("DDStoreGoogle.m_queryAllInventoryListener.onQueryInventoryFinished(result="+result.isSuccess()+", "+inventory+")");
			checkResultForUnreachable(result);

			// Handle failure
			if (result.isFailure())
			{
				// On failure the prices keep their old values and no flag is applied, but the
				// queue must still advance; otherwise m_asyncActive stays true and queued requests
				// never start.
				doAsyncQueue();
				return;
			}
			if (inventory == null)
			{
				doAsyncQueue();
				return;
			}
			// Without products there is nothing to price, so STORE_PRODUCT_PRICES_RETRIEVED is not
			// applied.
			if (m_products == null || m_products.length == 0)
			{
				doAsyncQueue();
				return;
			}

			// Update product price list
			for (int i=0; i<m_products.length; i++)
			{
				String productID = m_products[i].m_productID;
				// Products missing from the returned details keep their previous price fields, and
				// STORE_PRODUCT_PRICES_RETRIEVED is still applied below even if no product
				// matched.
				if (inventory.hasDetails(productID))
				{
					SkuDetails sd = inventory.getSkuDetails(productID);
					m_products[i].m_price = sd.getPrice();
					m_products[i].m_currencyCode = sd.getCurrencyCode();
					m_products[i].m_currencyMicros = sd.getCurrencyMicros();
					
					logMsg("["+i+"] "+productID+" = "+m_products[i].m_price+" (micro "+m_products[i].m_currencyCode+" "+m_products[i].m_currencyMicros+")");
				}
			}
			// Products loaded
			applyStateFlag(STORE_PRODUCT_PRICES_RETRIEVED);
			
			// Proceed to next command in queue
			doAsyncQueue();
		}
	};

	
	/**
	 * Handles the result of restore: each product the inventory reports as owned goes to
	 * validatePurchase with restore=true, which also records it as a transient purchase waiting
	 * for consume.
	 */
	IabHelper.QueryInventoryFinishedListener m_restoreInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			logMsg("DDStoreGoogle.m_restoreInventoryListener.onQueryInventoryFinished(result="+result.isSuccess()+", "+inventory+")");
			checkResultForUnreachable(result);
			
			// Handle failure
			if (result.isFailure())
			{
				doAsyncQueue();
				return;
			}
			if (inventory == null)
			{
				return;
			}
			if (m_products == null || m_products.length == 0)
			{
				doAsyncQueue();
				return;
			}

			// Check each product in inventory for ownership, and send for validation
			for (int i=0; i<m_products.length; i++)
			{
				String productID = m_products[i].m_productID;
				if (inventory.hasPurchase(productID))
				{
					Purchase purchase = inventory.getPurchase(productID);
					logMsg("["+i+"] "+productID+" sent for validation...");
					validatePurchase(purchase, true);
				}
			}
			
			// Proceed to next command in queue
			doAsyncQueue();
		}
	};
	
	
	/**
	 * Completes the flow started by buy. On success, the returned developer payload must equal the
	 * random m_pendingPayload made for this launch; a mismatch reports error -1003 instead of
	 * validating. Response 7 calls checkPurchaseAlreadyBought, whose inventory query is queued
	 * behind any waiting requests, because a request is still active here, and is started by the
	 * doAsyncQueue call at the end.
	 */
	IabHelper.OnIabPurchaseFinishedListener m_purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			logMsg("DDStoreGoogle.m_purchaseFinishedListener.onIabPurchaseFinished(result="+result.isSuccess()+", "+purchase+")");
			checkResultForUnreachable(result);
			
			if (result.isSuccess())
			{
				// Check developer payload against pending payload
				if (purchase.getDeveloperPayload().equals(m_pendingPayload))
				{
					logMsg("["+getProductIndex(purchase.getSku())+"] "+purchase.getSku()+" sent for validation...");
					validatePurchase(purchase, false);
				}
				else
				{
					doPurchaseError(purchase.getSku(), -1003);
				}
				// The pending product is cleared on both a payload match and a mismatch.
				m_pendingProductID = null;
			}
			else if (result.isFailure())
			{
				switch (result.getResponse())
				{
					// Item already owned
					case 7:
						// m_pendingProductID is left set here because checkPurchaseAlreadyBought
						// reads it when no Purchase came back.
						checkPurchaseAlreadyBought(purchase);
						break;
						
					default:
						// With no Purchase object, the SKU comes from m_pendingProductID, which
						// the buy runnable set.
						if (purchase != null)
						{
							doPurchaseError(purchase.getSku(), result.getResponse());
						}
						else
						{
							doPurchaseError(m_pendingProductID, result.getResponse());
						}
						m_pendingProductID = null;
						break;
				}
			}
			
			// Reset pending payload
			m_pendingPayload = null;
			
			// Proceed to next command in queue
			doAsyncQueue();
		}
	};

	
	/**
	 * Consume results are only logged and checked for reachability; consume already removed the
	 * transient entry before it queued the request.
	 */
	IabHelper.OnConsumeFinishedListener m_consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result)
		{
			checkResultForUnreachable(result);
			logMsg("DDStoreGoogle.m_consumeFinishedListener.onConsumeFinished("+purchase+", result="+result.isSuccess()+")");
			
			// Proceed to next command in queue
			doAsyncQueue();
		}
	};

	
	
	// ------------------------------------------------------------------------------------------------- MEMBER FIELDS

	private String			m_publicKey = null;
	/**
	 * Created once in setupIAB and reused on retries. While it is null, buy and consume retry
	 * setup, and restore and queryAllProducts return without doing anything.
	 */
	private IabHelper		m_iabHelper = null;
	/**
	 * SKU of the purchase flow in progress, used to report errors when the billing result carries
	 * no Purchase.
	 */
	private String			m_pendingProductID = null;
	/**
	 * Random payload of the current purchase flow; it is checked against the returned purchase and
	 * reset after every purchase result.
	 */
	private String			m_pendingPayload = null;
	/**
	 * Validated purchases keyed by product index, held until consume(index) removes and consumes
	 * them. A second validated purchase for the same index replaces the first.
	 */
	private SparseArray<Purchase> m_transientPurchases = null;

	
	// ----------------------------------------------------------------------------------------------------- INTERFACE
	
	public static DDStoreGoogle createInstance()
	{
		// Replaces any existing singleton and runs setup right away; getInstance returns null
		// until this has been called.
		s_instance = new DDStoreGoogle();
		s_instance.setup();
		return s_instance;
	}
	
	
	public static DDStoreGoogle getInstance()
	{
		return s_instance;
	}
	
	
	@Override
	protected String convertProductID(String productID)
	{
		// Product IDs are lowercased, e.g. "Gold_Pack" becomes "gold_pack".
		return productID.toLowerCase();
	}
	

	@Override
	public void buy(int productIndex)
	{
		logMsg("DDStoreGoogle.buy("+productIndex+")");
		// Both guards retry setup and drop this request instead of queueing it.
		if (!canPurchase())
		{
			retrySetup();
			return;
		}
		if (m_iabHelper == null)
		{
			retrySetup();
			return;
		}
		
		final String productID = getProductID(productIndex);
		final Activity activity = DCCore.getInstance().getActivity();
		// The pending ID and payload are set inside the runnable, when it runs, so a purchase
		// queued behind another does not overwrite the first one's values before its result
		// arrives.
		addToAsyncQueue(
				new Runnable() {
					@Override
					public void run()
					{
						m_pendingProductID = productID;
						m_pendingPayload = generatePayload();
						// The purchase screen's result comes back through activityResult, which
						// forwards it to m_iabHelper.
						m_iabHelper.launchPurchaseFlow(activity, productID, 100001, m_purchaseFinishedListener, m_pendingPayload);
					}
				});
	}
	
	
	@Override
	public void consume(int productIndex)
	{
		logMsg("DDStoreGoogle.consume("+productIndex+")");
		if (!canPurchase())
		{
			retrySetup();
			return;
		}
		if (m_iabHelper == null)
		{
			retrySetup();
			return;
		}
		
		// Only a purchase that passed through validatePurchase is in the map; if this index has
		// none, nothing is queued and the call has no effect.
		final Purchase transientPurchase = m_transientPurchases.get(productIndex);
		if (transientPurchase != null)
		{
			logMsg("Consuming transient purchase... ("+transientPurchase+")");
			// Removed before queueing, so a second consume for the same index finds nothing.
			m_transientPurchases.remove(productIndex);
			
			addToAsyncQueue(
					new Runnable() {
						@Override
						public void run()
						{
							m_iabHelper.consumeAsync(transientPurchase, m_consumeFinishedListener);
						}
					});
		}
	}
	
	
	public void activityResult(int requestCode, int resultCode, Intent data)
	{
		logMsg("DDStoreGoogle.activityResult("+requestCode+", "+resultCode+", "+data+")");
		if (m_iabHelper != null)
		{
			m_iabHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}

		
	// ------------------------------------------------------------------------------------------------- OVERRIDES
	
	private static DDStoreGoogle s_instance = null;
	
	
	protected DDStoreGoogle()
	{
		super();
	}
	
	
	@Override
	protected void setupIAB()
	{
		logMsg("DDStoreGoogle.setupIAB()");
		
		String publicKey = getPublicKey();
		// With no key, billing is marked unavailable (STORE_UNREACHABLE). setPublicKey retries
		// setup once a key is supplied.
		if (publicKey == null)
		{
			// Unavailable
			applyStateFlag(STORE_UNREACHABLE);
			return;
		}
		
		DCCore core = DCCore.getInstance();
		// Reusing the helper on retry keeps a single instance, while startSetup runs again on each
		// call.
		if (m_iabHelper == null)
		{
			m_iabHelper = new IabHelper(core.getActivity(), publicKey);
			m_iabHelper.enableDebugLogging(false);
		}
		m_iabHelper.startSetup(
				new IabHelper.OnIabSetupFinishedListener() {
					@Override
					public void onIabSetupFinished(IabResult result)
					{
						logMsg("onIabSetupFinished(success="+result.isSuccess()+")");
						if (result.isSuccess())
						{
							applyStateFlag(STORE_IAB_INITIALISED);
						}
						else
						{
							applyStateFlag(STORE_UNREACHABLE);
						}
					}
				});
		
		// The map is recreated on every setup, so a retry drops any transient purchases not yet
		// consumed.
		m_transientPurchases = new SparseArray<Purchase>();
	}
	
	
	@Override
	protected void restore()
	{
		logMsg("DDStoreGoogle.restore()");
		
		if (m_iabHelper == null)
			return;
		
		addToAsyncQueue(
				new Runnable() {
					@Override
					public void run()
					{
						try
						{
							m_iabHelper.queryInventoryAsync(m_restoreInventoryListener);
						}
						catch (Exception e)
						{
							// Ignored
						}
					}
				}
			);
	}
	
	
	@Override
	protected void queryAllProducts()
	{
		if (m_iabHelper == null)
			return;
		
		logMsg("DDStoreGoogle.queryAllProducts()");
		
		// The SKU list is taken from m_products now, when the request is queued, not when it runs.
		final List<String> productList = new ArrayList<String>();
		for (Product product : m_products)
		{
			productList.add(product.m_productID);
		}
		
		addToAsyncQueue(
				new Runnable() {
					@Override
					public void run()
					{
						try
						{
							m_iabHelper.queryInventoryAsync(true, productList, m_queryAllInventoryListener);
						}
						catch (Exception e)
						{
							// Ignored
						}
					}
				}
			);
	}
	
	
	// ---------------------------------------------------------------------------------------------- PRIVATE METHODS
	
	private void validatePurchase(Purchase purchase, boolean restore)
	{
		// The purchase is stored under its product index before validation so consume can find it
		// later. Currency code and micros come from the last successful price query.
		logMsg("DDStoreGoogle.validatePurchase("+purchase+")");
		String productID = purchase.getSku();
		m_transientPurchases.put(getProductIndex(productID), purchase);
		
		Product product = getProduct(productID);
		doValidatePurchase(null, productID, purchase.getOrderId(), purchase.getDeveloperPayload(),
				purchase.getToken(), product.m_currencyCode, product.m_currencyMicros, restore);
	}
	
	
	private void checkPurchaseAlreadyBought(final Purchase purchase)
	{
		// The dialog is built up front but shown only if the queried inventory confirms ownership;
		// pressing OK revalidates with restore=false.
		final AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(DCCore.getInstance().getActivity());
		dlgAlert.setTitle("Purchase");
		dlgAlert.setMessage("This item has already been purchased on your account. The existing purchase will now be revalidated.");
		dlgAlert.setCancelable(false);
		
		logMsg("DDStoreGoogle.checkPurchaseAlreadyBought("+purchase+")");
		addToAsyncQueue(
				new Runnable() {
					@Override
					public void run()
					{
						try
						{
							m_iabHelper.queryInventoryAsync(
									new IabHelper.QueryInventoryFinishedListener() {
										@Override
										public void onQueryInventoryFinished(IabResult result, final Inventory inventory)
										{
											checkResultForUnreachable(result);
											if (inventory != null)
											{
												if (purchase != null)
												{
													if (inventory.hasPurchase(purchase.getSku()))
													{
														dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int which) {
																dialog.dismiss();
																validatePurchase(inventory.getPurchase(purchase.getSku()), false);
															}
														});
														dlgAlert.create().show();
													}
													else
													{
														doPurchaseError(purchase.getSku(), result.getResponse());
													}
												}
												else
												{
													// With no Purchase, m_pendingProductID identifies
													// the item, and it is cleared only when the
													// inventory holds it.
													if (inventory.hasPurchase(m_pendingProductID))
													{
														final Purchase ownedPurchase = inventory.getPurchase(m_pendingProductID);
														m_pendingProductID = null;
														dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int which) {
																dialog.dismiss();
																validatePurchase(ownedPurchase, false);
															}
														});
														dlgAlert.create().show();
													}
													else
													{
														doPurchaseError(m_pendingProductID, result.getResponse());
													}
												}
											}
											
											// The queue advances whether or not the dialog is
											// shown; validation happens later, when OK is pressed.
											doAsyncQueue();
										}
									});
						}
						catch (Exception e)
						{
							// Ignored
						}
					}
				});
	}
	
	
	/**
	 * Response 3 (billing unavailable) sets STORE_UNREACHABLE. Responses 5 and 6 leave the flag
	 * unchanged. Success or any other response clears it.
	 */
	private void checkResultForUnreachable(IabResult result)
	{
		logMsg("checkResultForUnreachable("+result+")");
		if (result.isSuccess())
		{
			removeStateFlag(STORE_UNREACHABLE);
		}
		else
		{
			switch (result.getResponse())
			{
				// Billing unavailable
				case 3:
					applyStateFlag(STORE_UNREACHABLE);
					break;
					
				case 5:
				case 6:
					break;
					
				default:
					removeStateFlag(STORE_UNREACHABLE);
					break;
			}
		}
	}
	
	
	private static String generatePayload()
	{
		String payload = "";
		// Builds 64 characters, each '0' plus a value from 0 to 41, so every character falls
		// between '0' and 'Y'.
		SecureRandom random = new SecureRandom();
		for (int i=0; i<64; i++)
		{
			payload = payload + (char)('0'+random.nextInt(42));
		}
		return payload;
	}
	
	
	/**
	 * Billing requests waiting behind the active one; m_asyncActive is true from the moment a
	 * request starts until a callback finds the queue empty.
	 */
	private ConcurrentLinkedQueue<Runnable> m_asyncQueue = new ConcurrentLinkedQueue<Runnable>();
	private boolean m_asyncActive = false;
	
	
	private void addToAsyncQueue(Runnable r)
	{
		// If nothing is queued or running, the request starts at once on the UI thread; otherwise
		// it waits. For example, buy followed by restore starts the purchase, and the inventory
		// query runs when the purchase listener calls doAsyncQueue.
		if (m_asyncQueue.isEmpty() && !m_asyncActive)
		{
			m_asyncActive = true;
			DCCore.runOnUiThread(r);
		}
		else
		{
			m_asyncQueue.add(r);
		}
	}
	
	
	/**
	 * Called at the end of billing callbacks. It starts the next queued runnable, or clears the
	 * active flag when the queue is empty so the next addToAsyncQueue runs immediately.
	 */
	private void doAsyncQueue()
	{
		if (!m_asyncQueue.isEmpty())
		{
			m_asyncActive = true;
			Runnable runnable = m_asyncQueue.remove();
			DCCore.runOnUiThread(runnable);
		}
		else
		{
			m_asyncActive = false;
		}
	}
	
	
	private String getPublicKey()
	{
		return m_publicKey;
	}
	
	
	/**
	 * Stores the key on the singleton and retries setup, so createInstance must have been called
	 * first.
	 */
	@SuppressWarnings("unused")
	private static void setPublicKey(String key)
	{
		getInstance().m_publicKey = key;
		getInstance().retrySetup();
	}
}
