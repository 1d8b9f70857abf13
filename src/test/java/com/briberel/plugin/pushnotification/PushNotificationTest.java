/*
 * Checks push notifications through MainActivity's activation calls and through GCM broadcasts
 * that reach GcmIntentService. The first test waits on Unity messages and on the GCM registration
 * id, because activation and deactivation finish on background work. The second test runs the
 * broadcast receiver, service and wake lock by hand through the receive helper, then inspects the
 * notifications that were posted.
 */
package com.briberel.plugin.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.briberel.plugin.Host;
import com.briberel.plugin.MainActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest
{
	@Test
	public void activationSendsTheRegistrationIdAndKeepsIt()
	{
		UnityPlayer.messages.clear();
		MainActivity activity = Robolectric.buildActivity( MainActivity.class ).setup().get();
		MainActivity.setPushNotificationGameObjectName( "Push" );
		assertFalse( MainActivity.isActivePushNotification() );

		// An empty sender id sends nothing. Only one message arrives for these two calls.
		MainActivity.activatePushNotification( "" );
		MainActivity.activatePushNotification( "1234567890" );
		String sent = Host.awaitMessage( "Push.onActivate(" );
		assertEquals( 1, UnityPlayer.messages.size() );
		assertTrue( MainActivity.isActivePushNotification() );

		UnityPlayer.messages.clear();
		MainActivity.activatePushNotification( "1234567890" );
		// Activating again sends the same message, so the registration id was kept, not replaced.
		assertEquals( sent, Host.awaitMessage( "Push.onActivate(" ) );

		final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance( activity );
		MainActivity.deactivatePushNotification();
		// Deactivation completes in the background, so the test polls until GCM's registration id
		// is cleared.
		Host.await( () -> gcm.registrationId == null );
	}

	@Test
	public void gcmMessagePostsOneNotification()
	{
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager manager = (NotificationManager) app.getSystemService( Context.NOTIFICATION_SERVICE );
		receive( app, GoogleCloudMessaging.MESSAGE_TYPE_DELETED, "lost" );
		receive( app, GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR, "failed" );
		// Deleted and send-error messages must not post a notification.
		assertEquals( 0, shadowOf( manager ).size() );

		// A message without a type is an ordinary message, and it posts exactly one notification.
		receive( app, null, "Your stamina is full" );
		List<Notification> posted = shadowOf( manager ).getAllNotifications();
		assertEquals( 1, posted.size() );
		assertEquals( "Your stamina is full", posted.get( 0 ).extras.getString( Notification.EXTRA_TEXT ) );
		assertEquals( "Omega", posted.get( 0 ).extras.getString( Notification.EXTRA_TITLE ) );
		assertEquals( app.getApplicationInfo().icon, posted.get( 0 ).icon );
		// Tapping the notification opens MainActivity.
		assertEquals( MainActivity.class.getName(), shadowOf( posted.get( 0 ).contentIntent ).getSavedIntent().getComponent().getClassName() );
	}

	/** GCM's broadcast reaches the receiver, which starts the service under a wake lock. */
	private void receive( Application app, String messageType, String message )
	{
		Intent intent = new Intent( "com.google.android.c2dm.intent.RECEIVE" ).putExtra( "message", message );
		if( messageType != null )
		{
			intent.putExtra( "message_type", messageType );
		}
		app.sendOrderedBroadcast( intent, null );
		// Idling the main looper lets the ordered broadcast reach its receiver before the started
		// service is read.
		shadowOf( Looper.getMainLooper() ).idle();
		Intent started = shadowOf( app ).getNextStartedService();
		// The wake lock must already be held when the service is started.
		assertTrue( ShadowPowerManager.getLatestWakeLock().isHeld() );
		Robolectric.buildIntentService( GcmIntentService.class, started ).create().startCommand( 0, 1 );
		// The wake lock is released only after the service finishes, so the helper waits for that
		// rather than asserting at once.
		Host.await( () -> !ShadowPowerManager.getLatestWakeLock().isHeld() );
	}
}
