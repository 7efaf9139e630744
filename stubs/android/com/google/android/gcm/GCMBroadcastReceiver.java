// Stand-in for the GCM client library: com.google.android.gcm.GCMBroadcastReceiver (that library is not served by any registry).
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the GCM client library's GCMBroadcastReceiver: declared in the app manifest for
 * the REGISTRATION and RECEIVE actions, it starts the service <app package>.GCMIntentService with
 * the intent it received.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		intent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
		context.startService(intent);
	}
}
