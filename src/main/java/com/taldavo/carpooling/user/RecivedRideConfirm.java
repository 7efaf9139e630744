/*
 * Shows the outcome of a passenger's ride request, chosen by the "status" extra of the launching
 * intent. For "Accepted" it posts the user and ride ids to the driver-details endpoint and fills
 * the driver, route, time, vehicle and phone views from the JSON reply. For "Rejected" it fills
 * the same views straight from the intent extras and hides the vehicle and phone rows. The no-data
 * text shows the loading message until details replace that layout or a failure replaces the text.
 * The OK button closes the screen and clears the ride notification.
 */
package com.taldavo.carpooling.user;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.taldavo.carpooling.AlertDialogManager;
import com.taldavo.carpooling.ApplicationController;
import com.taldavo.carpooling.GCMIntentService;
import com.taldavo.carpooling.R;
import com.taldavo.carpooling.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RecivedRideConfirm extends Activity {
	ImageView imgDriver; Button btnOk;
	/**
	 * rideId and userId are set only on the accepted path and are then passed on to getRideData.
	 */
	String confirmStatus,rideId,userId;

	LinearLayout dataLayout,noDataLayout,mobileLayout,vehicleLayout;

	TextView textNoData,txtMsg,txtDriverName,txtRideSource,txtRideDestination,txtRideTime;
	TextView txtCarno,txtDriverPhone;

	ProgressDialog progressDialog;
	RequestQueue queue;

	/**
	 * Built from the shared base URL; it receives user_id and ride_id as POST form fields.
	 */
	String confirmedURL = Utils.URL+"getRideDriverDetails.php";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_recived_ride_confirm);

		Bundle bundle=getIntent().getExtras();

		// Compared case-insensitively below; a status other than Accepted or Rejected sends no
		// request and leaves the loading message showing.
		confirmStatus=bundle.getString("status");

		//Linearlayout
		dataLayout=(LinearLayout)findViewById(R.id.datalayout);
		noDataLayout=(LinearLayout)findViewById(R.id.noDataLayout);

		vehicleLayout=(LinearLayout)findViewById(R.id.vehicleLayout);
		mobileLayout=(LinearLayout)findViewById(R.id.mobileLayout);

		//Text View
		textNoData=(TextView)findViewById(R.id.textNoData);
		txtMsg=(TextView)findViewById(R.id.txtMsg);
		txtDriverName=(TextView)findViewById(R.id.txtDriverName);
		txtRideSource=(TextView)findViewById(R.id.txtRideSource);
		txtRideDestination=(TextView)findViewById(R.id.txtRideDestination);
		txtRideTime=(TextView)findViewById(R.id.txtRideTime);
		txtCarno=(TextView)findViewById(R.id.txtCarno);
		txtDriverPhone=(TextView)findViewById(R.id.txtDriverPhone);

		//Image View
		imgDriver=(ImageView)findViewById(R.id.imgDriver);

		//Button
		btnOk=(Button)findViewById(R.id.btnOk);

		//Progress Dialog
		progressDialog=new ProgressDialog(this);

		// Shown until a reply or error replaces it; on the rejected path it is never seen, because
		// getNotConfirmRide hides the no-data layout.
		textNoData.setText(getResources().getString(R.string.loadingmsg));

		if(confirmStatus.equalsIgnoreCase("Accepted")){
			rideId=bundle.getString("rideId");
			userId=bundle.getString("userId");
			txtMsg.setText(getResources().getString(R.string.congratulation));
		// Returns at once; the result arrives later on the Volley callbacks, which fill the views.
		getRideData(rideId,userId);
		}

		if(confirmStatus.equalsIgnoreCase("Rejected")){
			txtMsg.setText(getResources().getString(R.string.sorry));
			// The rejected path takes its data from the extras bundle itself, so the keys it reads
			// must be present in the intent.
			getNotConfirmRide(bundle);
		}

		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// finish() only marks the activity to close, so the notification cleanup below
				// still runs.
				finish();
				if(GCMIntentService.intent!=null){
					if(Context.NOTIFICATION_SERVICE!=null){
					    String ns = Context.NOTIFICATION_SERVICE;
					    NotificationManager nMgr = (NotificationManager) getApplicationContext().getSystemService(ns);
					    // Removes the posted ride notification by the id it was shown under.
					    nMgr.cancel(GCMIntentService.NOTIFICATION_ID);
					    }
					 GCMIntentService.intent.cancel();           
				}
				
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Replies after this would show dialogs on a finished screen.
		ApplicationController.getInstance().getRequestQueue().cancelAll(TAG);
		// Dismissing here keeps a still-showing progress dialog from outliving the activity
		// window.
		progressDialog.dismiss();
	}

	/**
	 * Starts the accepted-ride lookup: the progress dialog can be cancelled with the back key,
	 * which drops every queued request tagged with TAG. The request is queued only when both ids
	 * are non-empty; otherwise the dialog is closed and a server error is shown at once.
	 */
	public  void getRideData(final String rideId,final String userId){

		progressDialog.setMessage(getResources().getString(R.string.loadingmsg));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();

		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {

				// queue is read only when the dialog is cancelled, by which time the line below
				// has assigned it.
				queue.cancelAll(TAG);
			}
		});

		queue=ApplicationController.getInstance().getRequestQueue();
		StringRequest myReq = new StringRequest(Request.Method.POST, confirmedURL, 
				createMyReqSuccessListener(),
				createMyReqErrorListener()) {
			// Volley calls this when it builds the form body, so the ids captured as final
			// parameters are sent as user_id and ride_id.
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String>  params = new HashMap<String, String>();
				params.put("user_id",userId);
				params.put("ride_id",rideId);

				return params;
			};

		};

		// 10-second first timeout with up to 5 retries; Volley adds timeout times multiplier on
		// each retry, so with 1.0 the timeout doubles: 10 s, 20 s, 40 s and so on.
		myReq.setRetryPolicy(new DefaultRetryPolicy(10000,5,1.0f));
		// The tag lets onDestroy and the dialog's cancel listener drop this request.
		myReq.setTag(TAG);
		if(userId!=null&&!userId.isEmpty()&&rideId!=null&&!rideId.isEmpty()){
			queue.add(myReq);
		}
		if(userId==null||userId.isEmpty()||rideId==null||rideId.isEmpty()){
			progressDialog.dismiss();
			textNoData.setText("Server Error");
			new AlertDialogManager().showAlertDialog(RecivedRideConfirm.this,
					getResources().getString(R.string.serverproblem),
					getResources().getString(R.string.genricerror), false);
		 }
	}
	/**
	 * Instance field initializers run before onCreate, so TAG is already set although it is
	 * declared after its first use.
	 */
	String TAG="RecivedRideConfirm";
	private Response.Listener<String> createMyReqSuccessListener() {
		return new Response.Listener<String>() {
			public void onResponse(String response){
				
				progressDialog.dismiss();
				Log.d("Response", ""+response.toString());
				Log.d("Response", ""+response.toString());
		         // Volley delivers responses on the main thread, so setData can update views
		         // directly.
		         setData(response.toString());
			}

		};
	}

	private Response.ErrorListener createMyReqErrorListener() {
		return new Response.ErrorListener() {

			// Only timeouts, lost connections and server errors get a message; any other
			// VolleyError, such as an auth or parse failure, just closes the progress dialog and
			// leaves the loading text.
			public void onErrorResponse(VolleyError error) {

				//Hide progress Bar..
				Log.d("UserLoginTab", "Getting error" +error);
				progressDialog.dismiss();

				if (error instanceof TimeoutError){
					textNoData.setText(getResources().getString(R.string.connectiontimeout));
					new AlertDialogManager().showAlertDialog(RecivedRideConfirm.this,
							getResources().getString(R.string.connectiontimeout),
							getResources().getString(R.string.connectiontimeoutmessage), false);
				}

				if (error instanceof NoConnectionError){
					textNoData.setText(getResources().getString(R.string.nointernet));
					new AlertDialogManager().showAlertDialog(RecivedRideConfirm.this,
							getResources().getString(R.string.networkproblem),
							getResources().getString(R.string.nointernet), false);
				}

				if (error instanceof ServerError){
					textNoData.setText(getResources().getString(R.string.servererror));
					new AlertDialogManager().showAlertDialog(RecivedRideConfirm.this,
							getResources().getString(R.string.serverproblem),
							getResources().getString(R.string.genricerror), false);
				}
			}
		};
	}

	/**
	 * Expects an outer object whose "Response" is OK or Error. On OK, its "data" field is read as
	 * a string and parsed again, so it may be a nested object or a JSON-encoded string, e.g.
	 * {"Response":"OK","data":{"driver_name":...}}.
	 */
	public void setData(String response){
		if(response!=null&&!response.isEmpty()){	
			try {
				JSONObject responseObject=new JSONObject(response);
				if(responseObject!=null){
					// getString throws JSONException when a key is missing, which jumps to the
					// catch and stops any further view updates.
					if(responseObject.getString("Response").equalsIgnoreCase("OK")){
						String responseData = responseObject.getString("data");
						if (responseData != null && !responseData.isEmpty()){

							JSONObject dataobject = new JSONObject(responseData);
							if (dataobject != null){
							
								// The layouts are swapped before the fields are set, so a missing
								// field part way through leaves the data layout showing with only
								// the earlier fields filled.
								dataLayout.setVisibility(View.VISIBLE);
								noDataLayout.setVisibility(View.GONE);
								txtDriverName.setText(dataobject.getString("driver_name"));
								txtRideSource.setText(dataobject.getString("pickup_name"));
								txtRideDestination.setText(dataobject.getString("dropping_name"));
								txtRideTime.setText(dataobject.getString("pickup_time"));
								txtCarno.setText(dataobject.getString("vehicle_number"));
								txtDriverPhone.setText(dataobject.getString("driver_mobile"));
								
								ImageLoader imageLoader=ApplicationController.getImageLoader();
								// Volley's ImageLoader shows no_image while loading and
								// error_image if the URL fails to load.
								imageLoader.get(dataobject.getString("driver_image"),ImageLoader.getImageListener(imgDriver,R.drawable.no_image,R.drawable.error_image));
							}
					
						}

						if(responseData==null||responseData.isEmpty()){
							textNoData.setText("Server Error");
							new AlertDialogManager().showAlertDialog(RecivedRideConfirm.this,
									getResources().getString(R.string.serverproblem),
									getResources().getString(R.string.genricerror), false);
						}
					}
					// Checked separately from OK; a Response value that is neither leaves the
					// screen unchanged and raises no alert.
					if (responseObject.getString("Response").equalsIgnoreCase("Error")) {
						textNoData.setText(getResources().getString(R.string.nodata));
						new AlertDialogManager().showAlertDialog(RecivedRideConfirm.this,
								getResources().getString(R.string.serverproblem),
								getResources().getString(R.string.genricerror), false);
                       }
				}
			} catch (JSONException e) {
				// Parse failures are only logged, so the loading text stays in place.
				e.printStackTrace();
			}
		}
		
		// Covers the null or empty body, the one case the block above skips entirely.
		if (response == null || response.isEmpty()) {
			textNoData.setText("No data available.");
			new AlertDialogManager().showAlertDialog(RecivedRideConfirm.this,
					getResources().getString(R.string.serverproblem),
					getResources().getString(R.string.genricerror), false);
		}
	}

	/**
	 * Fills the rejected-ride view from intent extras only, with no request. The vehicle and phone
	 * rows are hidden because nothing sets them from the bundle.
	 */
	public void getNotConfirmRide(Bundle b){
		if (b != null){

		dataLayout.setVisibility(View.VISIBLE);
		noDataLayout.setVisibility(View.GONE);
		txtDriverName.setText(b.getString("driver_name"));
		txtRideSource.setText(b.getString("pickup_name"));
		txtRideDestination.setText(b.getString("dropping_name"));
		txtRideTime.setText(b.getString("pickup_time"));
		
		ImageLoader imageLoader=ApplicationController.getImageLoader();
		imageLoader.get(b.getString("driver_image"),ImageLoader.getImageListener(imgDriver,R.drawable.no_image,R.drawable.error_image));
		vehicleLayout.setVisibility(View.GONE);
		mobileLayout.setVisibility(View.GONE);
		
		}
		if (b == null){
			textNoData.setText(getResources().getString(R.string.serverproblem));
			new AlertDialogManager().showAlertDialog(RecivedRideConfirm.this,
					getResources().getString(R.string.serverproblem),
					getResources().getString(R.string.genricerror), false);
		}
	}
}
