/*
 * Runs MainActivity's billing calls against the PlayStoreStandIn store object, which is bound in
 * as the billing service, and checks the callback code Unity receives for each outcome. Each test
 * binds the store and initializes billing with the store key pair's public key. Purchases are then
 * answered by having the store sign data with either the matching or the other private key, which
 * exercises IabHelper's signature check from both sides.
 */
package com.briberel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.PlayStoreStandIn;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
	/**
	 * Generated once and shared by every test. Only purchases signed with sStoreKeys match the
	 * public key given at initialize.
	 */
	private static KeyPair sStoreKeys;
	private static KeyPair sOtherKeys;
	private MainActivity mActivity;
	private PlayStoreStandIn mStore;

	@BeforeClass
	public static void makeKeys() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance( "RSA" );
		generator.initialize( 2048 );
		sStoreKeys = generator.generateKeyPair();
		sOtherKeys = generator.generateKeyPair();
	}

	@Before
	public void setUp()
	{
		// Messages sit in a static list, so they are cleared here to keep an earlier test's
		// callback from satisfying awaitMessage.
		UnityPlayer.messages.clear();
		// This name becomes the "Billing." prefix of the OnCallback messages that the tests wait
		// for.
		UnityAdapter.setUnityCallBackObjName( "Billing" );
		mActivity = Robolectric.buildActivity( MainActivity.class ).setup().get();
		mStore = new PlayStoreStandIn( mActivity.getApplication() );
		mStore.addProduct( "gem_100", "100 Gems", "A pouch of gems", "¥120", "JPY" );
		mStore.addProduct( "gem_500", "500 Gems", "A chest of gems", "$4.99", "USD" );
	}

	/** Binds the store as the device would, then sets up billing as the game's scripts do. */
	private String initialize( boolean bindStore, String... skus )
	{
		if( bindStore )
		{
			// Makes the app's bindService hand mStore to IabHelper's connection. Without this
			// binding, the test expects callback 7 and billing not ready.
			shadowOf( mActivity.getApplication() ).setComponentNameAndServiceForBindService(
				new ComponentName( "com.android.vending", "InAppBillingService" ), mStore );
		}
		for( String sku : skus )
		{
			MainActivity.setSKU( sku );
		}
		// The key is sent as Base64 of its X.509 encoding, the form verifyPurchase decodes with
		// X509EncodedKeySpec.
		MainActivity.initialize( Base64.getEncoder().encodeToString( sStoreKeys.getPublic().getEncoded() ), "player-1" );
		// Setup ends with an inventory query whose listener is posted to the main looper, so the
		// helper keeps running that looper until the callback arrives.
		return Host.awaitMessage( "Billing.OnCallback(" );
	}

	/** The store's purchase screen answers; MainActivity receives it as Android delivers it. */
	private String purchase( String sku )
	{
		UnityPlayer.messages.clear();
		MainActivity.requestPurchase( sku );
		// Picks up the purchase screen that launchPurchaseFlow started, together with its request
		// code.
		ShadowActivity.IntentSenderRequest screen = shadowOf( mActivity ).getLastIntentSenderRequest();
		Intent answer = shadowOf( ( (RoboIntentSender) screen.intentSender ).getPendingIntent() ).getSavedIntent();
		// Delivers the store's saved answer under the same request code, so handleActivityResult
		// accepts it instead of returning false.
		mActivity.onActivityResult( screen.requestCode, Activity.RESULT_OK, answer );
		return Host.awaitMessage( "Billing.OnCallback(" );
	}

	@Test
	public void setUpQueriesTheInventoryAndIsReady()
	{
		assertFalse( MainActivity.isReady() );
		assertEquals( "Billing.OnCallback(3)", initialize( true, "gem_100" ) );
		assertTrue( MainActivity.isReady() );
	}

	@Test
	public void noBillingServiceSendsErrRequest()
	{
		assertEquals( "Billing.OnCallback(7)", initialize( false, "gem_100" ) );
		assertFalse( MainActivity.isReady() );
	}

	@Test
	public void productInfoComesFromTheStore()
	{
		assertEquals( "", MainActivity.getProductInfoTitle( "gem_100" ) );
		initialize( true, "gem_100", "gem_500" );
		assertEquals( "100 Gems", MainActivity.getProductInfoTitle( "gem_100" ) );
		assertEquals( "A pouch of gems", MainActivity.getProductInfoDescription( "gem_100" ) );
		assertEquals( "¥120", MainActivity.getProductInfoPrice( "gem_100" ) );
		assertEquals( "JPY", MainActivity.getProductInfoPriceCurrency( "gem_100" ) );
		assertEquals( "500 Gems", MainActivity.getProductInfoTitle( "gem_500" ) );
		assertEquals( "USD", MainActivity.getProductInfoPriceCurrency( "gem_500" ) );
		assertEquals( "", MainActivity.getProductInfoPrice( "gem_999" ) );
	}

	@Test
	public void boughtPurchaseIsConsumedAndCancelledOneIsReported()
	{
		initialize( true, "gem_100" );
		// With no answer prepared first, the test expects code 2, the case its name calls
		// cancelled.
		assertEquals( "Billing.OnCallback(2)", purchase( "gem_100" ) );

		mStore.answerNextPurchase( "player-1", sStoreKeys.getPrivate() );
		assertEquals( "Billing.OnCallback(0)", purchase( "gem_100" ) );
		assertTrue( MainActivity.getReceipt().contains( "\"productId\":\"gem_100\"" ) );
		assertFalse( MainActivity.getSignature().isEmpty() );
		// The store's owned list is empty, which shows the successful purchase was consumed.
		assertTrue( mStore.getPurchases( 3, "", "inapp", null ).getStringArrayList( "INAPP_PURCHASE_DATA_LIST" ).isEmpty() );
	}

	@Test
	public void wrongPayloadOrBadSignatureIsRefused()
	{
		initialize( true, "gem_100" );
		mStore.answerNextPurchase( "player-2", sStoreKeys.getPrivate() );
		// The signature is correct, but the payload differs from the player-1 given at initialize.
		assertEquals( "Billing.OnCallback(1)", purchase( "gem_100" ) );
		mStore.answerNextPurchase( "player-1", sOtherKeys.getPrivate() );
		// The payload is right, but the signature was made with the other key, so verifyPurchase
		// rejects it.
		assertEquals( "Billing.OnCallback(1)", purchase( "gem_100" ) );
		assertEquals( "", MainActivity.getReceipt() );
	}

	@Test
	public void ownedPurchaseIsRestoredAndConsumed() throws Exception
	{
		String[] owned = mStore.addPurchase( "gem_500", "player-1", sStoreKeys.getPrivate() );
		// Signed with the other key, so queryInventory drops this purchase and gem_100 reads as
		// not owned.
		mStore.addPurchase( "gem_100", "player-1", sOtherKeys.getPrivate() );
		initialize( true );

		assertTrue( MainActivity.isPatchaseItem( "gem_500" ) );
		assertFalse( MainActivity.isPatchaseItem( "gem_100" ) );
		assertTrue( MainActivity.restorePurchase( "gem_500" ) );
		assertEquals( owned[0], MainActivity.getReceipt() );
		assertEquals( owned[1], MainActivity.getSignature() );

		assertTrue( MainActivity.consumeItem( "gem_500" ) );
		assertFalse( MainActivity.isPatchaseItem( "gem_500" ) );
		// Once consumed, gem_500 is gone from the inventory, so consuming it again returns false.
		assertFalse( MainActivity.consumeItem( "gem_500" ) );
	}
}
