package com.taldavo.carpooling;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

/**
 * Two roles. As an Activity it is the plain screen that GCM notifications without extras open. Made
 * with new GCMActivity(context), it is the helper that registers the device with GCM after sign-in;
 * such an instance has no context of its own, so it works only with the one it was given.
 */
public class GCMActivity extends Activity {

	/** Read by GCMIntentService when the registration id arrives. */
	static String IMEINO;
	/** No e-mail address is stored anywhere, so an empty one is sent. */
	static String email = "";

	/**
	 * Shows the messages that Utils.displayMessage broadcasts. Registered by the login tabs before
	 * any instance exists.
	 */
	public static BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String newMessage = intent.getStringExtra(Utils.EXTRA_MESSAGE);
			Log.i(Utils.TAG, "GCM: " + newMessage);
			Toast.makeText(context, newMessage, Toast.LENGTH_SHORT).show();
		}
	};

	Context context;

	public GCMActivity() {
	}

	public GCMActivity(Context context) {
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_gcm);
	}

	/**
	 * Asks GCM for a registration id; GCMIntentService.onRegistered then sends it to the server. If
	 * the device already has an id the server does not know yet, it is sent from here.
	 */
	public void Register(String imei) {
		IMEINO = imei;
		GCMRegistrar.checkDevice(context);
		GCMRegistrar.checkManifest(context);
		final String regId = GCMRegistrar.getRegistrationId(context);
		if (regId.equals("")) {
			GCMRegistrar.register(context, Utils.SENDER_ID);
		} else if (!GCMRegistrar.isRegisteredOnServer(context)) {
			final Context appContext = context.getApplicationContext();
			new Thread(new Runnable() {
				@Override
				public void run() {
					ServerUtilities.register(appContext, IMEINO, email, regId);
				}
			}).start();
		}
	}
}
