package com.taldavo.carpooling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows a one-button alert. Called off the main thread, it posts itself to the main looper; given a
 * context that is not an Activity, where no dialog can be shown, it shows the message as a Toast.
 */
public class AlertDialogManager {

	/**
	 * status true shows the success icon, false the fail icon, null no icon.
	 */
	public void showAlertDialog(final Context context, final String title,
			final String message, final Boolean status) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					showAlertDialog(context, title, message, status);
				}
			});
			return;
		}
		if (!(context instanceof Activity)) {
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			return;
		}
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		if (status != null)
			alertDialog.setIcon((status) ? R.drawable.success : R.drawable.fail);
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.create().show();
	}
}
