/*
 * Drives MainActivity through Robolectric and checks its non-billing duties: keeping system bars
 * hidden, forwarding VIEW intent URLs to Unity, asking the package manager about packages,
 * clipboard text and debug logging. Each test builds its own activity or calls static helpers, and
 * Unity's static message list is cleared before each test so that assertions see only that test's
 * messages.
 */
package com.briberel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;

import com.briberel.plugin.clipboard.ClipBoardHelper;
import com.briberel.plugin.util.DebugUtils;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * Only these three bits are compared. The masks below ignore any other visibility flags the
	 * platform sets.
	 */
	private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	@Before
	public void setUp()
	{
		UnityPlayer.messages.clear();
	}

	@Test
	public void launchHidesSystemBarsAndHidesThemAgain()
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity( MainActivity.class ).setup();
		View decor = controller.get().getWindow().getDecorView();
		assertEquals( IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE );

		// Clearing the flags and then regaining focus must bring all three back.
		decor.setSystemUiVisibility( 0 );
		controller.windowFocusChanged( true );
		assertEquals( IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE );

		decor.setSystemUiVisibility( 0 );
		// A visibility change reported with no flags must also restore immersive mode.
		decor.dispatchSystemUiVisibilityChanged( 0 );
		assertEquals( IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE );
	}

	@Test
	public void viewIntentSendsItsUrlToUnity()
	{
		Intent launch = new Intent( Intent.ACTION_VIEW, Uri.parse( "briberel://open?id=1" ) );
		ActivityController<MainActivity> controller = Robolectric.buildActivity( MainActivity.class, launch ).setup();
		// The launch intent's URL reaches Unity exactly once, in a receiveUrl message.
		assertEquals( Arrays.asList( "URLSchemeReceiver.receiveUrl(briberel://open?id=1)" ), UnityPlayer.messages );

		UnityPlayer.messages.clear();
		// A new intent arriving while the activity is paused is forwarded as well, once the
		// activity resumes.
		controller.pause().newIntent( new Intent( Intent.ACTION_VIEW, Uri.parse( "briberel://gift/7" ) ) ).resume();
		assertEquals( Arrays.asList( "URLSchemeReceiver.receiveUrl(briberel://gift/7)" ), UnityPlayer.messages );

		UnityPlayer.messages.clear();
		// A VIEW intent without a URL sends nothing.
		controller.pause().newIntent( new Intent( Intent.ACTION_VIEW ) ).resume();
		assertEquals( Collections.emptyList(), UnityPlayer.messages );
	}

	@Test
	public void isInstalledAsksThePackageManager()
	{
		MainActivity activity = Robolectric.buildActivity( MainActivity.class ).setup().get();
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.installed";
		// Registers the package with the shadow package manager so that the lookup can find it.
		shadowOf( activity.getPackageManager() ).installPackage( info );

		assertTrue( MainActivity.isInstalled( "com.example.installed" ) );
		assertFalse( MainActivity.isInstalled( "com.example.missing" ) );
	}

	@Test
	public void clipboardRoundTrips()
	{
		Robolectric.buildActivity( MainActivity.class ).setup();
		// An empty clipboard reads as an empty string, not null.
		assertEquals( "", ClipBoardHelper.getText() );
		ClipBoardHelper.setText( "invite-code 42" );
		assertEquals( "invite-code 42", ClipBoardHelper.getText() );

		// Styled text copied in another app.
		SpannableString styled = new SpannableString( "bold 7" );
		// Bold is applied to the first four characters, and getText must still return only the
		// characters.
		styled.setSpan( new StyleSpan( Typeface.BOLD ), 0, 4, 0 );
		( (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService( Context.CLIPBOARD_SERVICE ) ).setPrimaryClip( ClipData.newPlainText( "note", styled ) );
		assertEquals( "bold 7", ClipBoardHelper.getText() );
	}

	@Test
	public void debugLogsReachTheLogInADebugBuild()
	{
		assertTrue( DebugUtils.isDebugMode() );
		DebugUtils.logD( "d-msg" );
		DebugUtils.logW( "w-msg" );
		DebugUtils.logE( "e-msg" );
		StringBuilder seen = new StringBuilder();
		// All three levels are written under one tag, and their order and priorities are checked
		// in a single string.
		for( ShadowLog.LogItem item : ShadowLog.getLogsForTag( "BRIBEREL.Inc JavaLayer." ) )
		{
			seen.append( item.type ).append( item.msg ).append( ' ' );
		}
		assertEquals( Log.DEBUG + "d-msg " + Log.WARN + "w-msg " + Log.ERROR + "e-msg ", seen.toString() );
	}
}
