/*
 * Parses one product listing's JSON in the constructor and keeps the parsed fields for the
 * getters, along with the raw JSON for toString.
 */
package com.briberel.plugin.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's store listing, read from one entry of getSkuDetails' DETAILS_LIST.
 */
public class SkuDetails
{
	private final String mJson;
	private final String mSku;
	private final String mTitle;
	private final String mDescription;
	private final String mPrice;
	private final String mPriceCurrency;

	public SkuDetails( String json ) throws JSONException
	{
		JSONObject o = new JSONObject( json );
		mJson = json;
		// Only productId is required: a missing productId throws JSONException, and every other
		// field falls back to an empty string.
		mSku = o.getString( "productId" );
		mTitle = o.optString( "title" );
		mDescription = o.optString( "description" );
		mPrice = o.optString( "price" );
		mPriceCurrency = o.optString( "price_currency_code" );
	}

	public String getSku()
	{
		return mSku;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public String getPrice()
	{
		return mPrice;
	}

	public String getPriceCurrency()
	{
		return mPriceCurrency;
	}

	@Override
	public String toString()
	{
		return "SkuDetails:" + mJson;
	}
}
