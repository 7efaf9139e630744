/*
 * Shows a notification's message, taken from the intent extras, in a dialog that the back key
 * cannot dismiss. Pressing OK closes the dialog and the activity. When GCMIntentService holds a
 * pending intent, OK also removes that notification and cancels the intent.
 */
package com.taldavo.carpooling.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.taldavo.carpooling.GCMIntentService;
import com.taldavo.carpooling.R;

public class ConfirmMessage extends Activity {
	String message;
	String route_id = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_message);
		// The launching intent must carry extras, with the text under "Message".
		Bundle bundle = getIntent().getExtras();
		route_id = bundle.getString("RouteId");
		message = bundle.getString("Message");
		Log.d("message", "" + message);
		showAlert(message);
	}

	public void showAlert(String msg) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								finish();
								// These steps run after finish, which only schedules the end of
								// the activity, so the cleanup below still executes.
								if (GCMIntentService.intent != null) {
									if (Context.NOTIFICATION_SERVICE != null) {
										String ns = Context.NOTIFICATION_SERVICE;
										NotificationManager nMgr = (NotificationManager) getApplicationContext()
												.getSystemService(ns);
										nMgr.cancel(GCMIntentService.NOTIFICATION_ID);
									}
									GCMIntentService.intent.cancel();
								}
							}
						});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
}
