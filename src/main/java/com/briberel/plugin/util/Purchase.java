/*
 * Parses a purchase's JSON once, in the constructor. It keeps the raw JSON and signature so they
 * can be verified or passed on, and keeps the SKU, payload and token for lookups and consumption.
 */
package com.briberel.plugin.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play signed it: its INAPP_PURCHASE_DATA JSON and INAPP_DATA_SIGNATURE.
 */
public class Purchase
{
	private final String mOriginalJson;
	private final String mSignature;
	private final String mSku;
	private final String mDeveloperPayload;
	private final String mToken;

	public Purchase( String jsonPurchaseInfo, String signature ) throws JSONException
	{
		JSONObject o = new JSONObject( jsonPurchaseInfo );
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		// getString throws JSONException when productId is missing, so a Purchase without a SKU
		// cannot be built.
		mSku = o.getString( "productId" );
		// optString yields an empty string rather than null when the key is absent.
		mDeveloperPayload = o.optString( "developerPayload" );
		mToken = o.optString( "purchaseToken" );
	}

	public String getSku()
	{
		return mSku;
	}

	public String getDeveloperPayload()
	{
		return mDeveloperPayload;
	}

	public String getToken()
	{
		return mToken;
	}

	public String getOriginalJson()
	{
		return mOriginalJson;
	}

	public String getSignature()
	{
		return mSignature;
	}

	@Override
	public String toString()
	{
		return "Purchase:" + mOriginalJson;
	}
}
