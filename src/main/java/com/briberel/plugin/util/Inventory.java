package com.briberel.plugin.util;

import java.util.HashMap;
import java.util.Map;

/**
 * What an inventory query found: the listed products' details and the verified owned purchases,
 * each by SKU.
 */
public class Inventory
{
	private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails( String sku )
	{
		return mSkuMap.get( sku );
	}

	public Purchase getPurchase( String sku )
	{
		return mPurchaseMap.get( sku );
	}

	public boolean hasPurchase( String sku )
	{
		return mPurchaseMap.containsKey( sku );
	}

	public void erasePurchase( String sku )
	{
		mPurchaseMap.remove( sku );
	}

	void addSkuDetails( SkuDetails details )
	{
		mSkuMap.put( details.getSku(), details );
	}

	void addPurchase( Purchase purchase )
	{
		mPurchaseMap.put( purchase.getSku(), purchase );
	}
}
