// Stand-in for Google Play in-app billing's SkuDetails (the billing helper), which can't be had here.
package com.elritia.phoenix.util;

public class SkuDetails
{
	private final String m_price;
	private final String m_currencyCode;
	private final int m_currencyMicros;

	public SkuDetails(String price, String currencyCode, int currencyMicros)
	{
		m_price = price;
		m_currencyCode = currencyCode;
		m_currencyMicros = currencyMicros;
	}

	public String getPrice()
	{
		return m_price;
	}

	public String getCurrencyCode()
	{
		return m_currencyCode;
	}

	public int getCurrencyMicros()
	{
		return m_currencyMicros;
	}
}
