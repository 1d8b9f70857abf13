// Stand-in for Google Play's billing service (a billing service, not rebuilt). It answers unpaid:
// it knows the products that its caller lists, owns nothing, and its purchase screen answers
// cancelled. Only a test's own call (addPurchase, answerNextPurchase) adds an owned or bought
// purchase, signed with a private key that the test gives.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PlayStoreStandIn extends IInAppBillingService.Stub
{
	private static final String RESPONSE_CODE = "RESPONSE_CODE";

	private final Context mContext;
	private final Map<String, String> mProducts = new LinkedHashMap<String, String>();
	/** Owned purchases by token: { purchase data, signature }. */
	private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
	private String mNextPayload;
	private PrivateKey mNextKey;

	public PlayStoreStandIn( Context context )
	{
		mContext = context;
	}

	public synchronized void addProduct( String sku, String title, String description, String price, String currencyCode )
	{
		try
		{
			mProducts.put( sku, new JSONObject().put( "productId", sku ).put( "type", "inapp" ).put( "title", title )
				.put( "description", description ).put( "price", price ).put( "price_currency_code", currencyCode ).toString() );
		}
		catch( JSONException e )
		{
			throw new IllegalArgumentException( e );
		}
	}

	/** For tests: the account owns sku, bought with payload and signed with key. */
	public synchronized String[] addPurchase( String sku, String payload, PrivateKey key )
	{
		try
		{
			String token = UUID.randomUUID().toString();
			String data = new JSONObject().put( "orderId", "order." + token ).put( "packageName", mContext.getPackageName() )
				.put( "productId", sku ).put( "purchaseTime", System.currentTimeMillis() ).put( "purchaseState", 0 )
				.put( "developerPayload", payload ).put( "purchaseToken", token ).toString();
			Signature signer = Signature.getInstance( "SHA1withRSA" );
			signer.initSign( key );
			signer.update( data.getBytes() );
			String[] purchase = { data, Base64.encodeToString( signer.sign(), Base64.NO_WRAP ) };
			mOwned.put( token, purchase );
			return purchase;
		}
		catch( JSONException | GeneralSecurityException e )
		{
			throw new IllegalArgumentException( e );
		}
	}

	/** For tests: the next purchase screen answers bought, with payload and signed with key. */
	public synchronized void answerNextPurchase( String payload, PrivateKey key )
	{
		mNextPayload = payload;
		mNextKey = key;
	}

	@Override
	public int isBillingSupported( int apiVersion, String packageName, String type )
	{
		return apiVersion >= 3 && "inapp".equals( type ) ? 0 : 3;
	}

	@Override
	public synchronized Bundle getSkuDetails( int apiVersion, String packageName, String type, Bundle skusBundle )
	{
		ArrayList<String> details = new ArrayList<String>();
		for( String sku : skusBundle.getStringArrayList( "ITEM_ID_LIST" ) )
		{
			if( mProducts.containsKey( sku ) )
			{
				details.add( mProducts.get( sku ) );
			}
		}
		Bundle bundle = response( 0 );
		bundle.putStringArrayList( "DETAILS_LIST", details );
		return bundle;
	}

	/** The buy intent carries the purchase screen's answer as the extras of its result. */
	@Override
	public synchronized Bundle getBuyIntent( int apiVersion, String packageName, String sku, String type, String developerPayload )
	{
		if( !mProducts.containsKey( sku ) )
		{
			return response( 4 );
		}
		Intent answer = new Intent( "com.android.vending.billing.PURCHASE" );
		if( mNextKey == null )
		{
			answer.putExtra( RESPONSE_CODE, 1 );
		}
		else
		{
			String[] purchase = addPurchase( sku, mNextPayload, mNextKey );
			mNextKey = null;
			answer.putExtra( RESPONSE_CODE, 0 );
			answer.putExtra( "INAPP_PURCHASE_DATA", purchase[0] );
			answer.putExtra( "INAPP_DATA_SIGNATURE", purchase[1] );
		}
		Bundle bundle = response( 0 );
		bundle.putParcelable( "BUY_INTENT", PendingIntent.getActivity( mContext, 0, answer, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT ) );
		return bundle;
	}

	@Override
	public synchronized Bundle getPurchases( int apiVersion, String packageName, String type, String continuationToken )
	{
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for( String[] purchase : mOwned.values() )
		{
			data.add( purchase[0] );
			signatures.add( purchase[1] );
		}
		Bundle bundle = response( 0 );
		bundle.putStringArrayList( "INAPP_PURCHASE_DATA_LIST", data );
		bundle.putStringArrayList( "INAPP_DATA_SIGNATURE_LIST", signatures );
		return bundle;
	}

	/** 0 when the token was owned and is consumed now, 8 (item not owned) otherwise. */
	@Override
	public synchronized int consumePurchase( int apiVersion, String packageName, String purchaseToken )
	{
		return mOwned.remove( purchaseToken ) != null ? 0 : 8;
	}

	private static Bundle response( int code )
	{
		Bundle bundle = new Bundle();
		bundle.putInt( RESPONSE_CODE, code );
		return bundle;
	}
}
