/*
 * Hosts the Unity player and exposes static entry points that Unity calls, each forwarding to the
 * single live activity held in s_instance. Billing follows a fixed order: setSKU and setPayload
 * fill state, initialize creates the IabHelper whose asynchronous setup then queries inventory,
 * and the product, purchase, restore and consume calls do work only once mInventory is set. A
 * purchase is checked against the payload, consumed at once, and its receipt and signature are
 * stored for getReceipt and getSignature, with every outcome reported to Unity through
 * UnityAdapter.sendUnity. Separately it registers for GCM push messages in a background task,
 * caching the ID in SharedPreferences, forwards VIEW intent URLs to Unity and keeps the screen
 * immersive.
 */
package com.briberel.plugin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.briberel.plugin.clipboard.ClipBoardHelper;
import com.briberel.plugin.util.DebugUtils;
import com.briberel.plugin.util.IabException;
import com.briberel.plugin.util.IabHelper;
import com.briberel.plugin.util.IabResult;
import com.briberel.plugin.util.Inventory;
import com.briberel.plugin.util.Purchase;
import com.briberel.plugin.util.SkuDetails;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends UnityPlayerNativeActivity
{
    /**
     * Set in onCreate; every public static entry point checks it for null and forwards to this
     * instance, so calls made before the activity exists are dropped or return "" or false.
     */
    private static MainActivity s_instance = null;

	private String mDebugTag = "Billing_V3";
	/**
	 * SKUs collected by setSKU and read only when setup finishes; cleared on every setup failure
	 * and at the start of each inventory callback, so they must be set again before each
	 * initialize.
	 */
	private List<String> mSkuList=new ArrayList<String>();  
	/**
	 * Compared case-insensitively with the developer payload of each returned purchase; initialize
	 * overwrites whatever setPayload stored here.
	 */
	private String mPayload = "";
	private IabHelper mHelper = null;
	/**
	 * Non-null only after a successful inventory query; the static billing entry points treat null
	 * as not initialized.
	 */
	private Inventory mInventory = null;
    private boolean mBInitialize = false;
	/**
	 * Receipt and signature of the last purchase handled by a successful consume, restorePurchase
	 * or consumeItem, read back by getReceipt and getSignature.
	 */
	private String mReceipt = "";
	private String mSignature = "";

//////////////////////////////////////////////////
///// GoogleCloudMessaging
	
	private GoogleCloudMessaging _gcm = null;
	/**
	 * Application context used by the push tasks to read the package version and to re-create the
	 * GCM instance.
	 */
	private Context _gcmContext = null;
	/**
	 * Unity object that receives "onActivate" with the registration ID; empty until
	 * setPushNotificationGameObjectName is called.
	 */
	private String _pushNotificationGameObjectName = "";


	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

        // Must be assigned before any static entry point can do work.
        s_instance = this;
        ClipBoardHelper.init( this );
        _gcmContext = getApplicationContext();
        // Created here; the background push tasks re-create it from _gcmContext only when it is
        // null.
        _gcm = GoogleCloudMessaging.getInstance(this);
 
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            // ナビゲーションバーを隠す（非表示にする）
            setFullscreen();

            // システムUIの表示非表示を切り替えるとNavigationBarも復活するので、再度非表示にするリスナーを設定
            View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener () {
                @Override
                public void onSystemUiVisibilityChange (int visibility ) {
                    setFullscreen();
                }
            });
        }

        logDebug( "onCreate" );
        logDebug( "MODEL=" + Build.MODEL );
        logDebug( "PRODUCT=" + Build.PRODUCT );
        logDebug( "VERSION=" + Build.VERSION.RELEASE );
        logDebug( "isHardwareAccelerated=" + getWindow().getDecorView().isHardwareAccelerated() );
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		logDebug( "Destroying helper.");
		// Nulling mHelper is the signal the billing listeners check to report an error and stop
		// after the activity is destroyed.
		if (mHelper != null)
		{
			mHelper.dispose();
			mHelper = null;
		}
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Replaces the stored intent so onResume, which runs after this, reads the URL of the
		// newest intent instead of the launching one.
		setIntent(intent);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Intent intent = this.getIntent();
		String action = intent.getAction();
		// Used only for logging; null when the activity was not started for a result, which is
		// logged as "unknown".
		ComponentName srcCompName = s_instance.getCallingActivity();
		DebugUtils.logD("*****onResume");
		DebugUtils.logD("*****action:" + action);

		if (Intent.ACTION_VIEW.equals(action))
		{
			Uri uri = intent.getData();
			if (uri != null)
			{
				DebugUtils.logD("openUrl: " + uri.toString() );
				DebugUtils.logD("srcPackage: " + ( ( srcCompName != null ) ? srcCompName.getPackageName() : "unknown" ) );
				// The whole URI string goes to the Unity object "URLSchemeReceiver" through its
				// receiveUrl method.
				UnityPlayer.UnitySendMessage( "URLSchemeReceiver", "receiveUrl", uri.toString() );
			}
		}
	}

	@Override
	public void onWindowFocusChanged( boolean hasForcus )
	{
		super.onWindowFocusChanged( hasForcus );

		// Re-applies immersive mode whenever the window regains focus, since dialogs or switching
		// apps can bring the system bars back.
		if( hasForcus )
		{
			setFullscreen();
		}
	}

	/* (non-Javadoc)
	 * 商品SKU情報をセットします。
	 */
	public static void setSKU( String sku )
	{
		if (s_instance != null)
		{
			s_instance._setSKU( sku );
		}
	}
	private void _setSKU( String sku )
	{
		// Duplicates are not filtered; an SKU added twice is passed twice to the inventory query.
		mSkuList.add(sku);
	}

	/* (non-Javadoc)
	 * 個人ペイロードをセットします。
	 */
	public static void setPayload( String payload )
	{
		if ( s_instance!=null )
		{
			s_instance._setPayload( payload );
		}
	}
	// payload
	private void _setPayload(String payload )
	{
		mPayload = payload;
	}

	/* (non-Javadoc)
	 * 初期化の実行処理を開始します。
	 */	
	public static void initialize( String key, String payload )
	{
		if ( s_instance!=null )
		{
			s_instance._initialize( key, payload );
		}
	}
	/**
	 * The SKUs used are whatever mSkuList holds when setup finishes, because the list is read only
	 * inside the setup callback.
	 */
	private void _initialize( String key, String payload)
	{
		// Create the helper, passing it our context and the public key to verify signatures with
		logDebug("Creating IAB helper.");
		mHelper = new IabHelper(this, key);

		// enable debug logging (for a production application, we recommend you set this to false).
		mHelper.enableDebugLogging(DebugUtils.isDebugMode());	

		// Set Payload
        mPayload = payload;
		
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
		logDebug("Starting setup.");
		// Outcome reaches Unity only through UnityAdapter: ERR_REQUEST on any setup or query
		// failure, DID_FINISH_REQUEST from mGotInventoryListener once the inventory is stored.
		mHelper.startSetup( new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				logDebug("Setup finished.");

				if( !result.isSuccess() )
				{
					// Oh noes, there was a problem.
					logDebug("Problem setting up in-app billing: " + result);
					UnityAdapter.sendUnity( UnityAdapter.BILLING_RESPONSE.ERR_REQUEST );
		        	// Clearing the list here means the caller must call setSKU again before
		        	// retrying initialize.
		        	mSkuList.clear();
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null)
				{
					UnityAdapter.sendUnity( UnityAdapter.BILLING_RESPONSE.ERR_REQUEST );
		        	mSkuList.clear();
					return;
				}

				try
				{
					// IAB is fully set up. Now, let's get an inventory of stuff we own.
					logDebug("Setup successful. Querying inventory.");
					// The details returned for mSkuList are what the getProductInfo methods later
					// read from mInventory.
					mHelper.queryInventoryAsync(true, mSkuList, mGotInventoryListener);
				} catch (Exception ex) {
					// Any exception from starting the query is reported as ERR_REQUEST, the same
					// code as a setup failure.
					UnityAdapter.sendUnity( UnityAdapter.BILLING_RESPONSE.ERR_REQUEST );
		        	mSkuList.clear();
				} 
			}
		});
	}

	/* (non-Javadoc)
	 * 初期化処理が完了しているか確認
	 */
	public static boolean isReady()
	{
		boolean bRet = false;
		// mInventory and mBInitialize are set together only in mGotInventoryListener, so this is
		// true only after a successful inventory query.
		if( s_instance != null && s_instance.mInventory != null )
		{
			bRet = s_instance.mBInitialize;
		}
		return bRet;
	}

	/* (non-Javadoc)
	 * Title文字列を取得
	 */	
	public static String getProductInfoTitle( String sku )	
	{
		// Returns "" when billing is not initialized or when the SKU has no details, for example
		// an SKU not passed to setSKU before initialize; the description, price and currency
		// getters follow the same rule.
		String sRet = "";
		
		if (s_instance != null && s_instance.mInventory != null )
		{
			sRet = s_instance._getProductInfoTitle( sku );
		}
		else
		{
			DebugUtils.logD( "s_instance = " + s_instance );
		}
		
		return sRet;		
	}
	private String _getProductInfoTitle( String sku )
	{
		String sRet = "";
		// Reads through s_instance, which is this same object when reached from the static
		// wrapper.
		SkuDetails skuDetails = s_instance.mInventory.getSkuDetails(sku);

		DebugUtils.logD("skuDetails:" + skuDetails);

		if( skuDetails != null )	sRet = skuDetails.getTitle();

		return sRet;		
	}

	/* (non-Javadoc)
	 * 商品詳細文字列を取得
	 */	
	public static String getProductInfoDescription( String sku )
	{
		String sRet = "";
		
		if (s_instance != null && s_instance.mInventory != null )
		{
			sRet = s_instance._getProductInfoDescription( sku );
		}
		else
		{
			DebugUtils.logD( "s_instance = " + s_instance );
		}
		
		return sRet;		
	}
	private String _getProductInfoDescription( String sku )
	{
		String sRet = "";
		SkuDetails skuDetails = s_instance.mInventory.getSkuDetails(sku);

		DebugUtils.logD("skuDetails:" + skuDetails);

		if( skuDetails != null )	sRet = skuDetails.getDescription();

		return sRet;		
	}
	
	/* (non-Javadoc)
	 * 商品価格文字列を取得
	 */	
	public static String getProductInfoPrice( String sku )
	{
		String sRet = "";
		
		if (s_instance != null && s_instance.mInventory != null )
		{
			sRet = s_instance._getProductInfoPrice( sku );
		}
		else
		{
			DebugUtils.logD( "s_instance = " + s_instance );
		}
		
		return sRet;		
	}
	private String _getProductInfoPrice( String sku )
	{
		String sRet = "";
		SkuDetails skuDetails = s_instance.mInventory.getSkuDetails(sku);

		DebugUtils.logD("skuDetails:" + skuDetails);

		if( skuDetails != null )	sRet = skuDetails.getPrice();

		return sRet;		
	}
	
	/* (non-Javadoc)
	 * 商品価格数値文字列を取得
	 */	
	public static String getProductInfoPriceCurrency( String sku )
	{
		String sRet = "";
		
		if (s_instance != null && s_instance.mInventory != null )
		{
			sRet = s_instance._getProductInfoPriceCurrency( sku );
		}
		else
		{
			DebugUtils.logD( "s_instance = " + s_instance );
		}
		
		return sRet;		
	}
	private String _getProductInfoPriceCurrency( String sku )
	{
		String sRet = "";
		SkuDetails skuDetails = s_instance.mInventory.getSkuDetails(sku);

		DebugUtils.logD("skuDetails:" + skuDetails);

		if( skuDetails != null )	sRet = skuDetails.getPriceCurrency();

		return sRet;		
	}
		
	/* (non-Javadoc)
	 * 購入をリクエストします。
	 */
	public static void requestPurchase( String sku )
	{
		// Does nothing before initialization; the outcome arrives later in
		// mPurchaseFinishedListener and is sent to Unity.
		if (s_instance != null && s_instance.mInventory != null )
		{
			s_instance._requestPurchase( sku );
		}
	}
	private void _requestPurchase( String sku )
	{
		// mPayload is attached here and compared on return; RC_REQUEST ties the purchase screen's
		// result to onActivityResult.
		mHelper.launchPurchaseFlow(this, sku, RC_REQUEST, mPurchaseFinishedListener, mPayload);
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			logDebug("Query inventory finished.");

        	// Cleared before any check, so every query outcome, success or failure, uses up the
        	// SKU list.
        	mSkuList.clear();
			
			// Have we been disposed of in the meantime? If so, quit.
			if ( mHelper == null )
			{
				logDebug( "mHelper is null.");
				UnityAdapter.sendUnity( UnityAdapter.BILLING_RESPONSE.ERR_REQUEST );
				return;
			}

			// Is it a failure?
			if ( inventory == null )
			{
				logDebug( "inventory is null.");
				UnityAdapter.sendUnity( UnityAdapter.BILLING_RESPONSE.ERR_REQUEST );
				return;
			}
			
			// Is it a failure?
			if (result.isFailure())
			{
				logDebug("Failed to query inventory: " + result);
				UnityAdapter.sendUnity( UnityAdapter.BILLING_RESPONSE.ERR_REQUEST );
				return;
			}

			// The only place mInventory and mBInitialize are set, which unlocks the static billing
			// calls.
			mInventory = inventory;
            mBInitialize = true;
			// UnityAdapter sends the ordinal, so Unity receives "3" for DID_FINISH_REQUEST.
			UnityAdapter.sendUnity( UnityAdapter.BILLING_RESPONSE.DID_FINISH_REQUEST );
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			logDebug("Purchase finished: " + result 
				+ ", purchase: " + purchase
				+ ", response: " + result.getResponse());

				// if we were disposed of in the meantime, quit.
			if ( mHelper == null )
			{
				UnityAdapter.sendUnity( UnityAdapter.BILLING_RESPONSE.ERROR );
				return;
			}

			switch( result.getResponse() )
			{
				// success
				case IabHelper.BILLING_RESPONSE_RESULT_OK:
					// A null purchase or a payload that differs from mPayload, for example after
					// setPayload was called while the purchase screen was open, is reported as
					// ERROR and not consumed.
					if (purchase != null && mPayload.equalsIgnoreCase(purchase.getDeveloperPayload()) )
					{
						logDebug("3 Purchase finished" );
						// 3．消費確認をサーバへ問い合わせ
						// 4．消費完了
						mHelper.consumeAsync(purchase, mConsumeFinishedListener);
					}
					else
					{
						UnityAdapter.sendUnity( UnityAdapter.BILLING_RESPONSE.ERROR );
					}
					break;
				// user cancelled
				case IabHelper.IABHELPER_USER_CANCELLED:
					// Sent to Unity as "2"; every other response code falls through to ERROR, sent
					// as "1".
					UnityAdapter.sendUnity( UnityAdapter.BILLING_RESPONSE.CANCEL );
					break;
				default:
					UnityAdapter.sendUnity( UnityAdapter.BILLING_RESPONSE.ERROR );
					break;
			}
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			logDebug("Consumption finished. Purchase: " + purchase + ", result: " + result);

			// if we were disposed of in the meantime, quit.
			if ( mHelper == null )
			{
				UnityAdapter.sendUnity( UnityAdapter.BILLING_RESPONSE.ERROR );
				return;
			}

			if (result.isSuccess())
			{
				// Stored only on successful consumption, so getReceipt and getSignature return the
				// most recently consumed purchase.
				mReceipt = purchase.getOriginalJson();
				mSignature = purchase.getSignature();

				UnityAdapter.sendUnity( UnityAdapter.BILLING_RESPONSE.NORMAL );
				logDebug("Purchase successful.");
			}
			else
			{
				UnityAdapter.sendUnity( UnityAdapter.BILLING_RESPONSE.ERROR );
				logDebug( "Error while consuming: " + result );
			}
			logDebug("End consumption flow.");
		}
	};

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	// Activity callback 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		logDebug("onActivityResult("+requestCode+","+resultCode+","+data);
		// When mHelper is null the result goes neither to the helper nor to super.
		if (mHelper != null)
		{
			// Results the helper does not claim are passed on to super.
			if ( !mHelper.handleActivityResult(requestCode, resultCode, data))
			{
				super.onActivityResult(requestCode, resultCode, data);
			}
			else
			{
				logDebug("onActivityResult handled by IABUtil.");
			}
		}
	}
	
	/* (non-Javadoc)
	 * Receiptを取得
	 */	
	public static String getReceipt()
	{
		String sRet = "";
		
		// Returns "" before initialization even if a receipt is stored; afterwards returns the
		// last stored receipt, or "" if none has been stored yet.
		if( s_instance != null && s_instance.mInventory != null )
		{
			sRet = s_instance._getReceipt();
		}
		
		return sRet;		
	}
	private String _getReceipt()
	{
		return mReceipt;
	}
	
	/* (non-Javadoc)
	 * Signatureを取得
	 */	
	public static String getSignature()
	{
		String sRet = "";
		
		// Same rule as getReceipt: "" until the inventory exists, then the last stored signature.
		if( s_instance != null && s_instance.mInventory != null )
		{
			sRet = s_instance._getSignature();
		}
		
		return sRet;		
	}
	private String _getSignature()
	{
		return mSignature;
	}
	
	/* (non-Javadoc)
	 * 購入したことがあるかを判定
	 */	
	public static boolean isPatchaseItem( String sku )
	{
		boolean bRet = false;
		
		if( s_instance != null && s_instance.mInventory != null )
		{
			bRet = s_instance._isPatchaseItem( sku );
		}
		
		return bRet;		
	}
	private boolean _isPatchaseItem( String sku )
	{
		// Reads only mInventory, which reflects the initialization query and removals by
		// consumeItem; the requestPurchase flow never updates it.
		return mInventory.hasPurchase( sku );
	}
	
	/* (non-Javadoc)
	 * リストア実行
	 */	
	public static boolean restorePurchase( String sku )
	{
		boolean bRet = false;
		
		if( s_instance != null && s_instance.mInventory != null )
		{
			bRet = s_instance._restorePurchase( sku );
		}
		
		return bRet;		
	}
	/**
	 * Copies the purchase's receipt and signature into mReceipt and mSignature and returns true
	 * only if both are non-empty; the values stay stored even when it returns false.
	 */
	private boolean _restorePurchase( String sku )
	{
		boolean bRet = false;
		
		if( mInventory.hasPurchase( sku ) )
		{
			Purchase purchase = mInventory.getPurchase( sku );
			mReceipt = purchase.getOriginalJson();
			mSignature = purchase.getSignature();

			if( mReceipt != null && !mReceipt.isEmpty() )
			{
				if( mSignature != null && !mSignature.isEmpty() )
				{
					DebugUtils.logD( "receipt :" + mReceipt );
					DebugUtils.logD( "signature :" + mSignature );
					bRet = true;
				}
				else
				{
					DebugUtils.logD( "signature is null or empty." );
				}
			}
			else
			{
				DebugUtils.logD( "receipt is null or empty." );
			}
		}
		return bRet;
	}
	
	/* (non-Javadoc)
	 * 消費処理
	 */	
	public static boolean consumeItem(  String sku ) throws IabException
	{
		boolean bRet = false;
		
		if( s_instance != null && s_instance.mInventory != null )
		{
			bRet = s_instance._consumeItem ( sku );
		}
	
		return bRet;		
	}
	/**
	 * Runs mHelper.consume on the caller's thread; an IabException from it propagates and skips
	 * the erase below.
	 */
	private boolean _consumeItem( String sku ) throws IabException
	{
		boolean bRet = false;
		
		if( mInventory.hasPurchase( sku ) )
		{
			logDebug( "purchase consumeItem :" + sku );
			Purchase purchase = mInventory.getPurchase( sku );
			mReceipt = purchase.getOriginalJson();
			mSignature = purchase.getSignature();
			logDebug( "receipt :" + mReceipt );
			logDebug( "signature :" + mSignature );
			
			bRet = mHelper.consume( purchase );
			// The purchase is removed from mInventory whatever consume returned, so a second call
			// for the same SKU logs "Not purchase" and returns false.
			mInventory.erasePurchase( sku );
		}
		else
		{
			logDebug( "Not purchase consumeItem :" + sku );
		}

		return bRet;
	}
	
	/**
	 * Logs under the tag "Billing_V3" only when DebugUtils.isDebugMode is true.
	 */
	void logDebug(String msg)
	{
        if( DebugUtils.isDebugMode() )
        {
            Log.d(mDebugTag, msg);
        }
	}

//////////////////////////////////////////////////
///// GoogleCloudMessaging

    /* (non-Javadoc)
     * プッシュ通知の利用を開始します。
     */
    public static void activatePushNotification( String projectNumber )
    {
        if( s_instance != null )
        {
            s_instance.activatePushNotificationProc( projectNumber );
        }
    }
    /* (non-Javadoc)
     * プッシュ通知の利用を終了します。
     */
    public static void deactivatePushNotification()
    {
        if( s_instance != null )
        {
            s_instance.deactivatePushNotificationProc();
        }
    }
    /* (non-Javadoc)
     * プッシュ通知の利用状態を確認します。
     */
    public static boolean isActivePushNotification()
    {
        return s_instance == null ? false : s_instance.isActivePushNotificationProc();
    }

    /* (non-Javadoc)
     * プッシュ通知を送受信するゲームオブジェクト名を登録します。
     */
    public static void setPushNotificationGameObjectName( String name )
    {
        if( s_instance != null )
        {
            s_instance.setPushNotificationGameObjectNameProc( name );
        }
    }

    /* (non-Javadoc)
     * 指定したアプリケーションがインストールされている判定します。
     */
    public static boolean isInstalled( String packageName )
    {
        return s_instance == null ? false : s_instance.isInstalledProc( packageName );
    }

    /**
     * Registration is cached in the private SharedPreferences file named after this class, under
     * "registration_id" and "appVersion". Example: stored appVersion 5, current versionCode 6, so
     * the ID is cleared, a new one is registered and 6 is saved with it.
     */
    public void activatePushNotificationProc(final String projectNumber)
    {
        DebugUtils.logD( "activatePushNotificationProc" );

        new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground(Void... params)
            {
                String msg = "";
                try
                {
                    if( _gcm == null )
                    {
                        DebugUtils.logD( "instantiate gcm." );
                        _gcm = GoogleCloudMessaging.getInstance( _gcmContext );
                    }

                    // Must match the file and keys read by isActivePushNotificationProc.
                    final SharedPreferences prefs = MainActivity.this.getSharedPreferences( MainActivity.class.getSimpleName(), Context.MODE_PRIVATE );
                    String regid = prefs.getString( "registration_id", "" );
                    if( regid.isEmpty() )
                    {
                        DebugUtils.logD( "Registration not found." );
                    }

                    // A missing entry reads as Integer.MIN_VALUE, which differs from the current
                    // versionCode and forces a fresh registration.
                    int registeredVersion = prefs.getInt( "appVersion", Integer.MIN_VALUE );
                    int currentVersion;
                    try
                    {
                        PackageInfo packageInfo = _gcmContext.getPackageManager().getPackageInfo( _gcmContext.getPackageName(), 0 );
                        currentVersion = packageInfo.versionCode;
                    }
                    catch( PackageManager.NameNotFoundException e )
                    {
                        // Wrapped in a RuntimeException, so it is not caught by the IOException
                        // handler below.
                        throw new RuntimeException("Could not get package name: " + e);
                    }
                    if( registeredVersion != currentVersion )
                    {
                        DebugUtils.logD( "App version changed." );
                        regid = "";
                    }

                    if( regid == null || regid.isEmpty() )
                    {
                        DebugUtils.logD( "register gcm." );
                        regid = _gcm.register( projectNumber );
                        // The ID and versionCode are written together, so the next run compares
                        // against the version that produced this ID.
                        prefs.edit().putString( "registration_id", regid ).putInt( "appVersion", currentVersion ).commit();
                    }

                    // Sent from the background thread with either the cached or the new ID; after
                    // an IOException nothing is sent to Unity.
                    UnityPlayer.UnitySendMessage( _pushNotificationGameObjectName, "onActivate", regid );

                    msg = "Device registered, registration ID=" + regid;
                }
                catch( IOException ex )
                {
                    msg = "Error :" + ex.getMessage();
                    // If there is an error, don't just keep trying to register.
                    // Require the user to click a button again, or perform
                    // exponential back-off.
                }
                // The message only reaches onPostExecute, which ignores it.
                return msg;
            }

            @Override
            protected void onPostExecute(String msg)
            {
            }
        }.execute(null, null, null);
    }
    /**
     * Runs the unregister call off the main thread; no result is sent to Unity and no
     * SharedPreferences entry is written.
     */
    public void deactivatePushNotificationProc()
    {
        DebugUtils.logD( "deactivatePushNotificationProc" );

        new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground(Void... params)
            {
                DebugUtils.logD( "doInBackGround" );

                String msg = "";
                try
                {
                    if( _gcm == null )
                    {
                        DebugUtils.logD( "instantiate gcm." );
                        _gcm = GoogleCloudMessaging.getInstance( _gcmContext );
                    }
                    DebugUtils.logD( "unregister gcm." );
                    _gcm.unregister();
                    msg = "Device unregistered";
                }
                catch( IOException ex )
                {
                    msg = "Error :" + ex.getMessage();
                    // If there is an error, don't just keep trying to unregister.
                    // Require the user to click a button again, or perform
                    // exponential back-off.
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg)
            {
            }
        }.execute(null, null, null);
    }
    public boolean isActivePushNotificationProc()
    {
        final SharedPreferences prefs = MainActivity.this.getSharedPreferences( MainActivity.class.getSimpleName(), Context.MODE_PRIVATE );
        String regid = prefs.getString( "registration_id", "" );
        // True whenever any registration_id is stored, without checking whether appVersion still
        // matches.
        return !( regid == null || regid.isEmpty() );
    }
    public void setPushNotificationGameObjectNameProc( String name )
    {
        _pushNotificationGameObjectName = name;
    }

    public boolean isInstalledProc( String packageName )
    {
        boolean isInstalled = false;
        try
        {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo( packageName, 0 );
            // Any exception, including the one thrown for a package that is not installed, leaves
            // the result false.
            isInstalled = ( appInfo != null );
        }
        catch( Exception e )
        {
            // インストールされていない場合は false のまま
        }

        return isInstalled;
    }

/////////////////////////////////////////////////

    private void setFullscreen()
    {
        // Hides both the navigation and status bars; the sticky immersive flag lets a swipe show
        // them briefly before they hide again, and the flags need API 19.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY );
        }
    }
}
