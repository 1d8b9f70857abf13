/*
 * Binds Google Play's billing service with startSetup and reaches it afterwards only through the
 * shared mService field, which queryInventoryAsync, launchPurchaseFlow and the consume methods all
 * call. Inventory queries and async consumes run on a new background thread each and post their
 * listener to the main looper. Setup and purchase listeners run on whichever thread finished them.
 * A purchase spans two calls: launchPurchaseFlow stores the request code and listener, and the
 * activity must then pass its result to handleActivityResult to finish it. Owned purchases and new
 * purchases alike are signature-checked before they are accepted.
 */
package com.briberel.plugin.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service, API version 3: binds it, queries the inventory,
 * runs the purchase flow and consumes purchases. A purchase counts only when its data verifies
 * against the public key given to the constructor.
 */
public class IabHelper
{
	/**
	 * Codes 0, 1 and 3 are the store's own response codes. The negative codes below are produced
	 * only by this helper, so they never clash with these.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished( IabResult result );
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished( IabResult result, Inventory inventory );
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished( IabResult result, Purchase purchase );
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished( Purchase purchase, IabResult result );
	}

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Background threads post listener calls through this handler so that listeners run on the
	 * main thread.
	 */
	private final Handler mMainHandler = new Handler( Looper.getMainLooper() );
	private boolean mDebugLog = false;
	/**
	 * Volatile because the service callback writes it and the query and consume threads read it.
	 */
	private volatile IInAppBillingService mService = null;
	private ServiceConnection mServiceConn = null;
	/**
	 * handleActivityResult compares incoming results against this code. It holds the code of the
	 * most recent launched flow only.
	 */
	private int mRequestCode;
	/**
	 * Non-null only while a launched purchase flow waits for its activity result.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener = null;

	public IabHelper( Context context, String base64PublicKey )
	{
		mContext = context.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging( boolean enable )
	{
		mDebugLog = enable;
	}

	public void startSetup( final OnIabSetupFinishedListener listener )
	{
		ServiceConnection conn = new ServiceConnection()
		{
			@Override
			public void onServiceDisconnected( ComponentName name )
			{
				mService = null;
			}

			@Override
			public void onServiceConnected( ComponentName name, IBinder binder )
			{
				// asInterface returns null for a null binder, and the next line reports that case
				// as billing unavailable.
				mService = IInAppBillingService.Stub.asInterface( binder );
				IabResult result;
				try
				{
					int response = mService == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
						: mService.isBillingSupported( API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP );
					result = new IabResult( response, "Billing v3 support checked." );
				}
				catch( RemoteException e )
				{
					result = new IabResult( IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing." );
				}
				logDebug( "Setup: " + result );
				listener.onIabSetupFinished( result );
			}
		};

		Intent intent = new Intent( "com.android.vending.billing.InAppBillingService.BIND" );
		// Pins the bind to the Play Store package, because newer Android versions refuse implicit
		// service intents.
		intent.setPackage( "com.android.vending" );
		if( mContext.bindService( intent, conn, Context.BIND_AUTO_CREATE ) )
		{
			// The connection is kept only when the bind succeeded, so dispose unbinds nothing it
			// never bound.
			mServiceConn = conn;
		}
		else
		{
			// Failure is reported at once on the calling thread, and onServiceConnected never runs
			// in this case.
			listener.onIabSetupFinished( new IabResult( BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device." ) );
		}
	}

	public void dispose()
	{
		if( mServiceConn != null )
		{
			mContext.unbindService( mServiceConn );
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Reads the owned purchases and, when asked, the details of the SKUs listed at this call, on a
	 * background thread; the listener runs on the main thread.
	 */
	public void queryInventoryAsync( final boolean querySkuDetails, List<String> skus, final QueryInventoryFinishedListener listener )
	{
		// The list is copied here, so later changes the caller makes to skus do not reach the
		// worker thread.
		final ArrayList<String> skuList = new ArrayList<String>( skus );
		new Thread( new Runnable()
		{
			public void run()
			{
				// Stays OK unless queryInventory throws, in which case the exception's result
				// replaces it and the inventory stays null.
				IabResult result = new IabResult( BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful." );
				Inventory inventory = null;
				try
				{
					inventory = queryInventory( querySkuDetails, skuList );
				}
				catch( IabException e )
				{
					result = e.getResult();
				}
				final IabResult finalResult = result;
				final Inventory finalInventory = inventory;
				mMainHandler.post( new Runnable()
				{
					public void run()
					{
						listener.onQueryInventoryFinished( finalResult, finalInventory );
					}
				} );
			}
		} ).start();
	}

	private Inventory queryInventory( boolean querySkuDetails, ArrayList<String> skus ) throws IabException
	{
		Inventory inventory = new Inventory();
		try
		{
			// A null continuation token asks the service for its first batch of owned purchases.
			Bundle owned = mService.getPurchases( API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null );
			checkResponse( owned, "Error refreshing inventory (querying owned items)." );
			ArrayList<String> dataList = owned.getStringArrayList( "INAPP_PURCHASE_DATA_LIST" );
			ArrayList<String> signatureList = owned.getStringArrayList( "INAPP_DATA_SIGNATURE_LIST" );
			// The two lists are parallel: index i pairs one purchase's data with its signature.
			for( int i = 0; i < dataList.size(); i++ )
			{
				// A purchase that fails verification is skipped without error, so it is missing
				// from the inventory, as if it were not owned.
				if( verifyPurchase( dataList.get( i ), signatureList.get( i ) ) )
				{
					inventory.addPurchase( new Purchase( dataList.get( i ), signatureList.get( i ) ) );
				}
			}

			// The price query is skipped when details were not asked for or no SKU was given, and
			// the inventory then holds only purchases.
			if( querySkuDetails && !skus.isEmpty() )
			{
				Bundle query = new Bundle();
				query.putStringArrayList( "ITEM_ID_LIST", skus );
				Bundle details = mService.getSkuDetails( API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query );
				checkResponse( details, "Error refreshing inventory (querying prices of items)." );
				// One unparsable entry raises JSONException, which fails the whole query with
				// IABHELPER_BAD_RESPONSE.
				for( String json : details.getStringArrayList( "DETAILS_LIST" ) )
				{
					inventory.addSkuDetails( new SkuDetails( json ) );
				}
			}
		}
		catch( RemoteException e )
		{
			throw new IabException( new IabResult( IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory." ) );
		}
		catch( JSONException e )
		{
			throw new IabException( new IabResult( IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory." ) );
		}
		return inventory;
	}

	private static void checkResponse( Bundle bundle, String message ) throws IabException
	{
		// Bundle.getInt returns 0 when the key is absent, so a bundle without RESPONSE_CODE passes
		// as OK. For example, a bundle holding code 7 throws IabResult(7, message).
		int response = bundle.getInt( RESPONSE_CODE );
		if( response != BILLING_RESPONSE_RESULT_OK )
		{
			throw new IabException( new IabResult( response, message ) );
		}
	}

	/**
	 * Opens the store's purchase screen for the activity's result; handleActivityResult reads its
	 * answer and calls the listener.
	 */
	public void launchPurchaseFlow( Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload )
	{
		try
		{
			Bundle buyIntentBundle = mService.getBuyIntent( API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, payload );
			checkResponse( buyIntentBundle, "Unable to buy item " + sku + "." );
			PendingIntent pendingIntent = buyIntentBundle.getParcelable( "BUY_INTENT" );
			// Stored only after the buy intent checks out, so a refused request leaves no pending
			// listener behind.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult( pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0 );
		}
		catch( IabException e )
		{
			// The store's refusal code is passed to the listener unchanged.
			listener.onIabPurchaseFinished( e.getResult(), null );
		}
		catch( IntentSender.SendIntentException e )
		{
			// Already stored above, so it is cleared here to keep handleActivityResult from
			// answering for a screen that never opened.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished( new IabResult( IABHELPER_SEND_INTENT_FAILED, "Failed to send intent." ), null );
		}
		catch( RemoteException e )
		{
			listener.onIabPurchaseFinished( new IabResult( IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow." ), null );
		}
	}

	/**
	 * Returns false for a result that is not the purchase flow's; otherwise reports the purchase, or
	 * why there is none, to the purchase listener and returns true.
	 */
	public boolean handleActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Returning false lets the caller handle results that belong to other requests.
		if( requestCode != mRequestCode || mPurchaseListener == null )
		{
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so a second result with the same code returns false.
		mPurchaseListener = null;

		// A missing RESPONSE_CODE extra counts as OK, while a missing Intent counts as a bad
		// response.
		int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra( RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK );
		String purchaseData = data == null ? null : data.getStringExtra( "INAPP_PURCHASE_DATA" );
		String signature = data == null ? null : data.getStringExtra( "INAPP_DATA_SIGNATURE" );
		IabResult result;
		Purchase purchase = null;
		// A cancelled activity wins over whatever response code the data carries.
		if( resultCode == Activity.RESULT_CANCELED || response == BILLING_RESPONSE_RESULT_USER_CANCELED )
		{
			result = new IabResult( IABHELPER_USER_CANCELLED, "User canceled." );
		}
		else if( response != BILLING_RESPONSE_RESULT_OK || purchaseData == null || signature == null )
		{
			// For example, response 0 with no signature becomes IABHELPER_BAD_RESPONSE, while
			// response 7 is passed on as 7.
			result = new IabResult( response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response, "Problem purchasing item." );
		}
		else if( !verifyPurchase( purchaseData, signature ) )
		{
			result = new IabResult( IABHELPER_VERIFICATION_FAILED, "Signature verification failed." );
		}
		else
		{
			try
			{
				// Throws JSONException when the data has no productId.
				purchase = new Purchase( purchaseData, signature );
				result = new IabResult( BILLING_RESPONSE_RESULT_OK, "Success." );
			}
			catch( JSONException e )
			{
				result = new IabResult( IABHELPER_BAD_RESPONSE, "Failed to parse purchase data." );
			}
		}
		logDebug( "Purchase flow: " + result );
		listener.onIabPurchaseFinished( result, purchase );
		return true;
	}

	/**
	 * Consumes synchronously: true when the store consumed the purchase, false when it refused.
	 */
	public boolean consume( Purchase purchase ) throws IabException
	{
		// Only response 0 gives true. Any other store code gives false, and a RemoteException is
		// thrown as IabException.
		return consumeResponse( purchase ) == BILLING_RESPONSE_RESULT_OK;
	}

	private int consumeResponse( Purchase purchase ) throws IabException
	{
		try
		{
			// The token comes from optString, so a purchase without purchaseToken is sent with an
			// empty string.
			return mService.consumePurchase( API_VERSION, mContext.getPackageName(), purchase.getToken() );
		}
		catch( RemoteException e )
		{
			throw new IabException( new IabResult( IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku() + "." ) );
		}
	}

	public void consumeAsync( final Purchase purchase, final OnConsumeFinishedListener listener )
	{
		new Thread( new Runnable()
		{
			public void run()
			{
				IabResult result;
				try
				{
					int response = consumeResponse( purchase );
					// The result carries the store's code whatever it is, so the listener must
					// call isSuccess to know whether the consume succeeded.
					result = new IabResult( response, "Consumed " + purchase.getSku() + "." );
				}
				catch( IabException e )
				{
					result = e.getResult();
				}
				final IabResult finalResult = result;
				mMainHandler.post( new Runnable()
				{
					public void run()
					{
						listener.onConsumeFinished( purchase, finalResult );
					}
				} );
			}
		} ).start();
	}

	/**
	 * Checks the purchase data's RSA signature (SHA1withRSA, both Base64) against the public key.
	 */
	private boolean verifyPurchase( String signedData, String signature )
	{
		try
		{
			// The public key is decoded again on every check from the Base64 string given to the
			// constructor.
			PublicKey key = KeyFactory.getInstance( "RSA" ).generatePublic( new X509EncodedKeySpec( Base64.decode( mSignatureBase64, Base64.DEFAULT ) ) );
			Signature verifier = Signature.getInstance( "SHA1withRSA" );
			verifier.initVerify( key );
			verifier.update( signedData.getBytes() );
			if( verifier.verify( Base64.decode( signature, Base64.DEFAULT ) ) )
			{
				return true;
			}
		}
		catch( GeneralSecurityException | IllegalArgumentException e )
		{
			logDebug( "Signature check error: " + e );
		}
		// Logged on every failure path, whether or not debug logging is enabled.
		Log.w( "IabHelper", "Purchase signature verification FAILED." );
		return false;
	}

	private void logDebug( String msg )
	{
		if( mDebugLog )
		{
			Log.d( "IabHelper", msg );
		}
	}
}
