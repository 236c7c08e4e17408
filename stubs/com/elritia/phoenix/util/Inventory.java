// Stand-in for Google Play in-app billing's Inventory (the billing helper), which can't be had here.
package com.elritia.phoenix.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Built once from map copies; the helper's Inventory can also erase purchases.
 */
public class Inventory
{
	private final Map<String, SkuDetails> m_details = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> m_purchases = new HashMap<String, Purchase>();

	Inventory(Map<String, SkuDetails> details, Map<String, Purchase> purchases)
	{
		m_details.putAll(details);
		m_purchases.putAll(purchases);
	}

	public boolean hasDetails(String sku)
	{
		return m_details.containsKey(sku);
	}

	public SkuDetails getSkuDetails(String sku)
	{
		return m_details.get(sku);
	}

	public boolean hasPurchase(String sku)
	{
		return m_purchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku)
	{
		return m_purchases.get(sku);
	}
}
