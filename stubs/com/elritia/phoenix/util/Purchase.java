// Stand-in for Google Play in-app billing's Purchase (the billing helper), which can't be had here.
package com.elritia.phoenix.util;

public class Purchase
{
	private final String m_sku;
	private final String m_orderId;
	private final String m_developerPayload;
	private final String m_token;

	public Purchase(String sku, String orderId, String developerPayload, String token)
	{
		m_sku = sku;
		m_orderId = orderId;
		m_developerPayload = developerPayload;
		m_token = token;
	}

	public String getSku()
	{
		return m_sku;
	}

	public String getOrderId()
	{
		return m_orderId;
	}

	public String getDeveloperPayload()
	{
		return m_developerPayload;
	}

	public String getToken()
	{
		return m_token;
	}
}
