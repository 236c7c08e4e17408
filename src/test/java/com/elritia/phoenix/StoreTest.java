/*
 * Tests DDStoreGoogle against IabHelper's in-memory billing, which is filled per test through its
 * static sCatalogue, sPaid and sOwned. Setup needs both the public key and the Play Store package
 * and is retried after ten seconds. Product prices come from the catalogue. A purchase is
 * cancelled unless its SKU is paid, and an owned item is revalidated after a confirming dialog.
 * Consume and restore also go through sOwned. The engine's side is read from the recorded
 * nativeEnableIAP, nativeValidatePurchase and nativePurchaseError calls.
 */
package com.elritia.phoenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.elritia.phoenix.util.IabHelper;
import com.elritia.phoenix.util.Purchase;
import com.elritia.phoenix.util.SkuDetails;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StoreTest extends LaunchedApp
{
	/** Launches; the engine finishes initialisation, gives the key and lists "Coins" and "Gems". */
	private DDStoreGoogle open() throws Exception
	{
		launch();
		finishInitialisation();
		// setPublicKey is static, hence the null receiver; the test expects the listed names to
		// become the lower-case IDs "coins" and "gems".
		invoke(DDStoreGoogle.class, null, "setPublicKey", "key");
		DDStoreGoogle store = DDStoreGoogle.getInstance();
		store.setupProducts(7, new String[] { "Coins", "Gems" });
		return store;
	}

	private static List<Object> enableIAP()
	{
		// Collects the first argument of each nativeEnableIAP call in order, giving the history of
		// setup outcomes.
		List<Object> found = new ArrayList<Object>();
		for (Object[] call : Engine.calls("nativeEnableIAP"))
		{
			found.add(call[0]);
		}
		return found;
	}

	@Test
	public void setupNeedsKeyAndPlayStoreAndRetriesAfterTenSeconds() throws Exception
	{
		launch();
		finishInitialisation();
		// Without a key, setup reports false.
		assertEquals(Arrays.asList(false), enableIAP());

		uninstall("com.android.vending");
		// Key given but no Play Store: IabHelper answers BILLING_UNAVAILABLE, so a second false.
		invoke(DDStoreGoogle.class, null, "setPublicKey", "key");
		assertEquals(Arrays.asList(false, false), enableIAP());

		install("com.android.vending");
		// After 9 999 ms an update brings no retry; one more millisecond, 10 000 in all, does, and
		// the reinstalled store lets it succeed.
		ShadowSystemClock.advanceBy(Duration.ofMillis(9999));
		update(1);
		assertEquals(Arrays.asList(false, false), enableIAP());
		ShadowSystemClock.advanceBy(Duration.ofMillis(1));
		update(1);
		assertEquals(Arrays.asList(false, false, true), enableIAP());
	}

	@Test
	public void productsArePricedFromTheCatalogue() throws Exception
	{
		// Only "coins" is in the catalogue, so "gems" has no price below.
		IabHelper.sCatalogue.put("coins", new SkuDetails("£0.99", "GBP", 990000));
		DDStoreGoogle store = open();
		assertEquals(Arrays.asList(false, true), enableIAP());

		assertEquals("coins", store.getProductID(0));
		assertEquals("£0.99", store.getProductPrice(0));
		assertEquals("£0.99", store.getProductPrice("coins"));
		assertEquals("GBP", store.getProduct(0).m_currencyCode);
		// Micros are kept raw: 990000 for £0.99.
		assertEquals(990000, store.getProduct(0).m_currencyMicros);
		assertEquals(1, store.getProductIndex("gems"));
		assertNull(store.getProductPrice(1));
		// An unknown ID gives index -1 and a null price.
		assertEquals(-1, store.getProductIndex("ruby"));
		assertNull(store.getProductPrice("ruby"));
	}

	@Test
	public void buyingIsCancelledUnlessPaidAndWaitsForSetup() throws Exception
	{
		IabHelper.sCatalogue.put("coins", new SkuDetails("$1.99", "USD", 1990000));
		IabHelper.sPaid.add("coins");
		uninstall("com.android.vending");
		DDStoreGoogle store = open();
		install("com.android.vending");
		// Bought while setup has not yet succeeded: the test expects no validation even after the
		// next update's setup succeeds.
		store.buy(0);
		update(1);
		assertEquals(Arrays.asList(false, false, true), enableIAP());
		assertTrue(Engine.calls("nativeValidatePurchase").isEmpty());

		// "gems" is not in sPaid, so IabHelper reports user cancelled; the error reaches the
		// engine only on the next update, with the ID and index 1.
		store.buy(1);
		assertNull(Engine.last("nativePurchaseError"));
		update(1);
		assertArrayEquals(new Object[] { "gems", 1 }, Engine.last("nativePurchaseError"));

		store.buy(0);
		update(1);
		Purchase bought = IabHelper.sOwned.get("coins");
		assertEquals(64, bought.getDeveloperPayload().length());
		// Arguments expected: null, ID, order, the 64-character payload, token, currency, micros,
		// and false for a purchase rather than a restore.
		assertArrayEquals(new Object[] { null, "coins", bought.getOrderId(), bought.getDeveloperPayload(), bought.getToken(), "USD", 1990000, false },
				Engine.last("nativeValidatePurchase"));
	}

	@Test
	public void buyingAnOwnedItemRevalidatesItOnOk() throws Exception
	{
		// IabHelper answers ITEM_ALREADY_OWNED for this SKU, so no validation but a "Purchase"
		// dialog.
		IabHelper.sOwned.put("coins", new Purchase("coins", "order1", "payload1", "token1"));
		DDStoreGoogle store = open();
		store.buy(0);
		update(1);
		assertTrue(Engine.calls("nativeValidatePurchase").isEmpty());

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Purchase", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		update(1);
		// Confirming revalidates the owned purchase; with an empty catalogue the currency is null
		// and the micros -1.
		assertArrayEquals(new Object[] { null, "coins", "order1", "payload1", "token1", null, -1, false }, Engine.last("nativeValidatePurchase"));
		assertTrue(Engine.calls("nativePurchaseError").isEmpty());
	}

	@Test
	public void consumeUsesUpThePurchaseOnce() throws Exception
	{
		IabHelper.sPaid.add("coins");
		DDStoreGoogle store = open();
		store.buy(0);
		Purchase bought = IabHelper.sOwned.get("coins");
		// The first consume removes the purchase from sOwned.
		store.consume(0);
		assertTrue(IabHelper.sOwned.isEmpty());

		IabHelper.sOwned.put("coins", bought);
		// Putting the same purchase back and consuming again leaves it in place, so a purchase is
		// used up only once.
		store.consume(0);
		assertSame(bought, IabHelper.sOwned.get("coins"));
	}

	@Test
	public void restoreRevalidatesEachOwnedProductOnePerTick() throws Exception
	{
		IabHelper.sOwned.put("coins", new Purchase("coins", "order1", "payload1", "token1"));
		IabHelper.sOwned.put("gems", new Purchase("gems", "order2", "payload2", "token2"));
		DDStoreGoogle store = open();
		// Restore hands one owned product to the engine per update, flagged true as a restore,
		// "coins" before "gems".
		store.restore();
		update(1);
		assertEquals(1, Engine.calls("nativeValidatePurchase").size());
		update(1);
		List<Object[]> sent = Engine.calls("nativeValidatePurchase");
		assertArrayEquals(new Object[] { null, "coins", "order1", "payload1", "token1", null, -1, true }, sent.get(0));
		assertArrayEquals(new Object[] { null, "gems", "order2", "payload2", "token2", null, -1, true }, sent.get(1));
	}

	@Test
	public void microsBecomeTheCurrencysSmallestUnit()
	{
		// Divisions by each currency's minor unit: USD 1 990 000 / 10 000 = 199; JPY 120 000 000 /
		// 1 000 000 = 120; KWD 1 250 000 / 1 000 = 1250; CLF 1 234 500 / 100 = 12345; XTS is
		// expected back unchanged.
		assertEquals(199, DDStore.convertMicrosToLeastSignificant("USD", 1990000));
		assertEquals(120, DDStore.convertMicrosToLeastSignificant("JPY", 120000000));
		assertEquals(1250, DDStore.convertMicrosToLeastSignificant("KWD", 1250000));
		assertEquals(12345, DDStore.convertMicrosToLeastSignificant("CLF", 1234500));
		assertEquals(1990000, DDStore.convertMicrosToLeastSignificant("XTS", 1990000));
	}
}
