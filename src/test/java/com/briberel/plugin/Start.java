package com.briberel.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.android.vending.billing.PlayStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the host's part (Android launches the game's activity, the device's Google Play
 * answers binds) and makes the calls that the game's scripts make at start. Unity's messages are
 * printed by the UnityPlayer stand-in. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start()
	{
		MainActivity activity = Robolectric.buildActivity( MainActivity.class ).setup().get();
		PlayStoreStandIn store = new PlayStoreStandIn( activity.getApplication() );
		store.addProduct( "gem_100", "100 Gems", "A pouch of gems", "¥120", "JPY" );
		store.addProduct( "gem_500", "500 Gems", "A chest of gems", "¥600", "JPY" );
		shadowOf( activity.getApplication() ).setComponentNameAndServiceForBindService(
			new ComponentName( "com.android.vending", "InAppBillingService" ), store );

		UnityAdapter.setUnityCallBackObjName( "BillingManager" );
		MainActivity.setSKU( "gem_100" );
		MainActivity.setSKU( "gem_500" );
		MainActivity.setPayload( "player-1" );
		MainActivity.initialize( "the game's Google Play public key", "player-1" );
		Host.awaitMessage( "BillingManager.OnCallback(" );

		for( String sku : new String[] { "gem_100", "gem_500" } )
		{
			System.out.println( sku + ": " + MainActivity.getProductInfoTitle( sku ) + " / " + MainActivity.getProductInfoDescription( sku )
				+ " / " + MainActivity.getProductInfoPrice( sku ) + " " + MainActivity.getProductInfoPriceCurrency( sku ) );
		}
	}
}
