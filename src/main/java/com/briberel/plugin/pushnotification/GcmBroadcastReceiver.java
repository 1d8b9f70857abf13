/*
 * Receives incoming GCM broadcasts and retargets each intent at GcmIntentService in this package.
 * It then starts that service as a wakeful service, so a wake lock is held until the service calls
 * completeWakefulIntent.
 */
package com.briberel.plugin.pushnotification;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.briberel.plugin.util.DebugUtils;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		DebugUtils.logD("onReceive");

		ComponentName comp = new ComponentName(context.getPackageName(),GcmIntentService.class.getName());
		DebugUtils.logD("contextName" + context.getPackageName());

		// setComponent changes the received intent itself, and that same object is what the
		// service later gets.
		startWakefulService(context, (intent.setComponent(comp)));

		// バックグランドにいる場合、通知を受け取って頂く
		setResultCode(Activity.RESULT_OK);
	}
}
