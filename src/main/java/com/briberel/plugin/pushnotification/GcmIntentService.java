/*
 * Handles intents forwarded by GcmBroadcastReceiver on the IntentService worker thread. It
 * classifies each one with GoogleCloudMessaging, only logs send-error and deleted events, and
 * turns regular messages into a status-bar notification. onMessage builds that notification from
 * the "message" extra, the app's own icon and label, and a launch intent for this package. The
 * receiver's wake lock is released at the end of onHandleIntent whichever branch ran.
 */
package com.briberel.plugin.pushnotification;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.briberel.plugin.util.DebugUtils;

public class GcmIntentService extends IntentService {

	public GcmIntentService(){
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		DebugUtils.logD("onHandleIntent");

		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		String messageType = gcm.getMessageType(intent);

		DebugUtils.logD("messageType: " + messageType);

		// If the extras are empty, all handling is skipped, but the wake lock is still released
		// below.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				DebugUtils.logD("messageType: " + messageType + ",body:" + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				DebugUtils.logD("messageType: " + messageType + ",body:" + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				DebugUtils.logD("messageType: " + messageType + ",body:" + extras.toString());
				onMessage(intent);
			}
		}

		// This must run for every intent, including empty or unrecognized ones, or the wake lock
		// taken by the receiver stays held.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	protected void onMessage(Intent intent) {
		DebugUtils.logD("onMessage");

		Bundle extras = intent.getExtras();
		String msg = extras.getString("message");

		// Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
		// PendingIntent, whose extras are replaced by the newest launch intent.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, getPackageManager().getLaunchIntentForPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);
		PackageManager pm = getPackageManager();

		ApplicationInfo applicationInfo;
		try {
			DebugUtils.logD("getApplicationInfo");
			applicationInfo = pm.getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			DebugUtils.logE("push notification failed.");
			e.printStackTrace();
			// Without application info there is no icon or label, so the message is dropped and no
			// notification is posted.
			return;
		}

		DebugUtils.logD("appIconResId");
		int appIconResId = applicationInfo.icon;
		// The launcher icon resource is reused as the large icon bitmap.
		Bitmap appIconLargeBitmap = BitmapFactory.decodeResource(this.getResources(), appIconResId);

		DebugUtils.logD("create Builder");
		NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(this);
		notificationCompatBuilder.setContentIntent(contentIntent);
		notificationCompatBuilder.setTicker(msg);
		notificationCompatBuilder.setSmallIcon(appIconResId);
		notificationCompatBuilder.setContentTitle(applicationInfo.loadLabel(pm).toString());
		notificationCompatBuilder.setContentText(msg);
		notificationCompatBuilder.setLargeIcon(appIconLargeBitmap);
		notificationCompatBuilder.setWhen(System.currentTimeMillis());
		notificationCompatBuilder.setDefaults(Notification.DEFAULT_VIBRATE | 
											  Notification.DEFAULT_SOUND | 
											  Notification.DEFAULT_LIGHTS);
		// Tapping the notification opens the app and removes the notification.
		notificationCompatBuilder.setAutoCancel(true);

		NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 1 makes each new message replace the previous notification instead of
		// adding another.
		notificationManager.notify(1, notificationCompatBuilder.build());
		DebugUtils.logD("notify");

	}
}
