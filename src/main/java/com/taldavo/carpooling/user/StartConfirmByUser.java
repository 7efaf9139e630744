/*
 * Asks a passenger to confirm or decline the start of the ride named by the UserId and RideId
 * extras, then reports the server's answer. onCreate opens the first dialog at once. Choosing an
 * option opens a second are-you-sure dialog, and Yes posts user_id, ride_id and a flag to the
 * start-confirmation endpoint. The reply's ResponseType text appears in a final dialog whose OK
 * closes the activity; request and parse failures show alerts instead.
 */
package com.taldavo.carpooling.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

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
import com.taldavo.carpooling.AlertDialogManager;
import com.taldavo.carpooling.ApplicationController;
import com.taldavo.carpooling.R;
import com.taldavo.carpooling.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StartConfirmByUser extends Activity {

	ProgressDialog progressDialog;

	/**
	 * jsonConfirm holds the raw body of the latest response.
	 */
	String user_id,ride_id,jsonConfirm;
	String startURL = Utils.URL+"sendStartConfirmation.php";
	RequestQueue queue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_satrt_confirm_by_user);

		Bundle bundle = getIntent().getExtras();

		// The extras must carry these exact capitalised keys; a missing one leaves the id null,
		// and rideConfirm then shows an error without sending anything.
		user_id = bundle.getString("UserId");
		ride_id = bundle.getString("RideId");

		progressDialog = new ProgressDialog(this);

		confirmAlert(getResources().getString(R.string.confirmride));
	}

	public void confirmAlert(final String msg)
	{
		// The dialog cannot be cancelled, so the user must pick one of the two buttons, and each
		// button hands its text on to confirmShow.
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(msg)
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				confirmShow(getResources().getString(R.string.confirm));
				dialog.dismiss();
			}
		})

		.setNegativeButton(getResources().getString(R.string.notconfirm),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				confirmShow(getResources().getString(R.string.notconfirmmsg));
				dialog.dismiss();
			}
		});

		final AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	public void confirmShow(final String msg)
	{
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// The message is the "sure" string followed by the chosen text and a question mark.
		alertDialogBuilder.setMessage(getResources().getString(R.string.sure)+msg+"?")
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.yes),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The flag is chosen by comparing the passed text with these literals, ignoring
				// case. A match with the first sends "1", a match with the second sends "0", and
				// any other text sends nothing and just closes the dialog.
				if(msg.equalsIgnoreCase("Confirm"))
				{
					rideConfirm("1");
				}
				if(msg.equalsIgnoreCase("not Confirm.It will delete ride"))
				{
					rideConfirm("0");
				}
				dialog.dismiss();
			}
		})

		.setNegativeButton(getResources().getString(R.string.no),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				// No closes this dialog without sending a request.
				dialog.cancel();
			}
		});

		final AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}


	/**
	 * Shows a progress dialog that can be cancelled with the back key, which drops requests tagged
	 * with TAG. The request is queued only when both ids are non-empty; otherwise the dialog is
	 * closed and a server error is shown.
	 */
	public void rideConfirm(final String flag){

		progressDialog.setMessage(getResources().getString(R.string.loadingmsg));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();

		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {

				queue.cancelAll(TAG);
			}
		});

		queue = ApplicationController.getInstance().getRequestQueue();
		StringRequest myReq = new StringRequest(Request.Method.POST, startURL, createMyReqSuccessListener(),createMyReqErrorListener()) {
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String>  params = new HashMap<String, String>();
				params.put("user_id", user_id);
				params.put("ride_id",ride_id);
				// flag is "1" to confirm the start or "0" to decline, as chosen in confirmShow.
				params.put("flag",flag);
				return params;
			};

		};

		// 10-second first timeout with up to 5 retries, the timeout doubling on each retry with
		// multiplier 1.0.
		myReq.setRetryPolicy(new DefaultRetryPolicy(10000,5,1.0f));
		myReq.setTag(TAG);
		if(user_id!=null&&!user_id.isEmpty()&&ride_id!=null&&!ride_id.isEmpty()){
			queue.add(myReq);
		}
		if(user_id==null||user_id.isEmpty()||ride_id==null||ride_id.isEmpty()){
			//Hide progress Bar..
			progressDialog.dismiss();
			new AlertDialogManager().showAlertDialog(StartConfirmByUser.this,
					getResources().getString(R.string.serverproblem),
					getResources().getString(R.string.genricerror), false);
		}
	}

	String TAG="StartConfirmByUser";
	private Response.Listener<String> createMyReqSuccessListener() {
		return new Response.Listener<String>() {
			public void onResponse(String response){
				progressDialog.dismiss();
				Log.d(getClass().getName(),response.toString());
				jsonConfirm=response.toString();

				if(jsonConfirm!=null&&!jsonConfirm.isEmpty()){
					try {
						JSONObject jsonConfirmObject = new JSONObject(jsonConfirm);
						if(jsonConfirmObject!=null){
						String responseCheck = jsonConfirmObject.getString("Response");
						// OK and Error are both reported by showing ResponseType; a missing
						// ResponseType throws and falls to the catch below.
						if (responseCheck.equalsIgnoreCase("OK")){
							String responseType = jsonConfirmObject.getString("ResponseType");
							showAlert(responseType);
						} 
						if(responseCheck.equalsIgnoreCase("Error")){
							String responseType = jsonConfirmObject.getString("ResponseType");
							showAlert(responseType);
						}
					  }
					} catch (JSONException e) {
						e.printStackTrace();
						// Unparseable JSON is reported with the no-internet message.
						new AlertDialogManager().showAlertDialog(StartConfirmByUser.this,
								getResources().getString(R.string.networkproblem),
								getResources().getString(R.string.nointernet), false);
					}
				} 
				if(jsonConfirm==null||jsonConfirm.isEmpty()){
					new AlertDialogManager().showAlertDialog(StartConfirmByUser.this,
							getResources().getString(R.string.networkproblem),
							getResources().getString(R.string.nointernet), false);
				}
			}
		};
	}

	private Response.ErrorListener createMyReqErrorListener() {
		return new Response.ErrorListener() {

			// Only timeouts, lost connections and server errors show an alert; any other error
			// just closes the progress dialog.
			public void onErrorResponse(VolleyError error) {

				//Hide progress Bar..
				Log.d("UserLoginTab", "Getting error" +error);
				progressDialog.dismiss();

				if (error instanceof TimeoutError){
					new AlertDialogManager().showAlertDialog(StartConfirmByUser.this,
							getResources().getString(R.string.connectiontimeout),
							getResources().getString(R.string.connectiontimeoutmessage), false);
				}

				if (error instanceof NoConnectionError){
					new AlertDialogManager().showAlertDialog(StartConfirmByUser.this,
							getResources().getString(R.string.networkproblem),
							getResources().getString(R.string.nointernet), false);
				}

				if (error instanceof ServerError){
					new AlertDialogManager().showAlertDialog(StartConfirmByUser.this,
							getResources().getString(R.string.serverproblem),
							getResources().getString(R.string.genricerror), false);
				}
			}
		};
	}

	/**
	 * The dialog cannot be cancelled, so the user must press OK, which closes the dialog and
	 * finishes the activity.
	 */
	public void showAlert(final String msg)
	{
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(StartConfirmByUser.this);
		alertDialogBuilder.setMessage(msg).setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
				finish();
			}
		});

		final AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
}
