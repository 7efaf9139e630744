/*
 * Shows a route alert dialog when started with a "routeid" extra, letting the user either dismiss
 * the pending notification or cancel that route on the server. onCreate stores the id and opens
 * confirm(); its cancel button leads to the yes/no dialog in show(), whose "no" loops back to
 * confirm() and whose "yes" calls deleteroute(). deleteroute posts the id through the shared
 * Volley queue and finishes the activity once a non-empty reply arrives, with a progress dialog
 * shown meanwhile.
 */
package com.taldavo.carpooling;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class AlertFromService extends Activity{

	/**
	 * Route id read from the launching intent in onCreate and passed to deleteroute when the user
	 * confirms cancellation.
	 */
	String routeId;
	RequestQueue queue;
	ProgressDialog dialog;
	StringRequest myReq;
	SharedPreferences preferences = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The progress dialog is created up front so deleteroute can reuse it while the request
		// runs.
		dialog = new ProgressDialog(this);

		routeId = getIntent().getStringExtra("routeid");
		confirm();
	}
	
	void confirm(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.route_alert));
		alert.setMessage(getString(R.string.route_pre_notification));
		alert.setPositiveButton(getString(R.string.continue_btn),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
						// The notification and GCMIntentService's static intent are cleared only
						// when that intent is set; otherwise the button just closes the activity.
						if (GCMIntentService.intent != null) {
							if (Context.NOTIFICATION_SERVICE != null) {
								String ns = Context.NOTIFICATION_SERVICE;
								NotificationManager nMgr = (NotificationManager) getApplicationContext()
										.getSystemService(ns);
								nMgr.cancel(GCMIntentService.NOTIFICATION_ID);
							}
							GCMIntentService.intent.cancel();
						}
						if (GCMIntentService.intent != null) {
							if (Context.NOTIFICATION_SERVICE != null) {
								String ns = Context.NOTIFICATION_SERVICE;
								NotificationManager nMgr = (NotificationManager) getApplicationContext()
										.getSystemService(ns);
								nMgr.cancel(GCMIntentService.NOTIFICATION_ID);
							}
							GCMIntentService.intent.cancel();
						}
						finish();
					}
				});

		alert.setNegativeButton(getString(R.string.cancel_route),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Cancelling goes through a second confirmation rather than deleting at
						// once.
						show();
					}
				});
		alert.create();
		alert.show();
	}
	
	void show(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(getString(R.string.cancel_confirm));
		alert.setPositiveButton(getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						deleteroute(routeId);
					}
				});

		alert.setNegativeButton(getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Answering no reopens the first dialog, so the user can move between the
						// two until choosing continue or yes.
						confirm();
					}
				});
		alert.create();
		alert.show();
	}
	
	/**
	 * routeid is final because the anonymous getParams below reads it later, when Volley builds
	 * the POST body.
	 */
	void deleteroute(final String routeid){
		dialog.setMessage(getString(R.string.cancel_route_msg));
		dialog.show();
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String updationurl = Utils.URL+"deleteMyRoute.php";
		queue = ApplicationController.getInstance().getRequestQueue();
		myReq = new StringRequest(Request.Method.POST, updationurl,
			new Response.Listener<String>(){
				public void onResponse(String response) {
					Log.w("", "" + response.toString());
					// Only a non-empty reply closes the progress dialog and the activity; the
					// body's content is not inspected, so any text counts as success.
					if (response.toString().length() > 0
							&& response != null) {
					dialog.dismiss();
					finish();
					}
				}
			}, new Response.ErrorListener() {
				public void onErrorResponse(VolleyError error) {
					// Timeouts and missing connectivity get a toast, every error is logged, and
					// the activity stays open.
					if (error instanceof TimeoutError) {
						Toast.makeText(AlertFromService.this.getApplicationContext(),
								getString(R.string.connectiontimeout),
								Toast.LENGTH_LONG).show();
					}
					if (error instanceof NoConnectionError) {
						Toast.makeText(AlertFromService.this.getApplicationContext(),
								getString(R.string.nointernet),
								Toast.LENGTH_LONG).show();
						try {
							myReq.getRetryPolicy().retry(error);
						} catch (VolleyError e) {
							e.printStackTrace();
						}
					}
					if (error instanceof ServerError) {
						try {
							myReq.getRetryPolicy().retry(error);
						} catch (VolleyError e) {
							e.printStackTrace();
						}
					}
					Log.w("", "Getting Error.. " + error);
				}
			}) {
			protected Map<String, String> getParams()
					throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("route_id", routeid);
				return params;
			}
		};
		// Ten-second first timeout with up to five retries; with Volley's default multiplier of 1
		// each retry doubles the timeout, giving 10, 20, 40, 80, 160 and 320 seconds across six
		// attempts.
		myReq.setRetryPolicy(new DefaultRetryPolicy(10000,
				5,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		queue.add(myReq);
	}
}
