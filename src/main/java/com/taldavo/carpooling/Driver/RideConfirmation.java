/*
 * Shows a rider's request to a driver and sends the driver's accept or decline. On creation it
 * reads the user and route ids from the launching intent, fetches the requester's details from the
 * server and fills the layout from the "user_details" JSON object. Tapping confirm or decline asks
 * for confirmation, then posts the choice. An "ok" reply clears the pending ride notification and
 * closes the screen once the user acknowledges it. The profile link and the map image use the
 * requester id and drop-off coordinates saved during parsing, so both depend on the details having
 * loaded.
 */
package com.taldavo.carpooling.Driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.android.volley.Request.Method;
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
import com.taldavo.carpooling.UserDetailsForDriver;
import com.taldavo.carpooling.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RideConfirmation extends Activity implements View.OnClickListener{
	
	TextView userName,userGender,userAddress,userJSource,userJDestination,userJTime,userCompany,message;
	TextView moredetails;
	ImageView userImage,mapView;
	Button confirm,notinterested;
	RequestQueue queue;
	String userid;
	String routeid;
	/**
	 * datalayout holds the filled-in details and emptyview holds the loading or no-data message;
	 * parsing a non-empty reply swaps which one is visible.
	 */
	LinearLayout datalayout,emptyview;
	AlertDialog alertDialog;
	/**
	 * Progress dialog shared by both requests. updateRideSatus replaces it with a new one, so the
	 * cancel listener set in onCreate applies only to the first dialog.
	 */
	ProgressDialog dialog;
	String url=Utils.URL + "getRideUserDetails.php";
	String confiemUrl=Utils.URL + "confirmRide.php";
	Dialog op_dialog;
	/**
	 * Both are filled by Parsedata: LatLng with the drop-off "lat,lng" text used in the map URL,
	 * and requesterId with the requester's id for the profile screen.
	 */
	String LatLng = null,requesterId=null;
	/**
	 * Tag on the details request, so that cancelling the progress dialog can drop that request
	 * from the shared queue.
	 */
	String TAG="GetDetails";
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rideconfirmation);
		dialog = new ProgressDialog(this);
		dialog.setMessage(getResources().getString(R.string.loadingmsg));
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				// Cancels only requests tagged with TAG, which means the details fetch; the
				// confirm request carries no tag.
				queue.cancelAll(TAG);
			}
		});
		
	 	// getExtras() must be non-null here. A missing key leaves the id null, and a null id later
	 	// stops both requests from being queued.
	 	userid=getIntent().getExtras().getString("Userid");
		routeid=getIntent().getExtras().getString("route_id");
		userName=(TextView)findViewById(R.id.userName);
		userGender=(TextView)findViewById(R.id.userGender);
		userAddress=(TextView)findViewById(R.id.userAddress);
		userJSource=(TextView)findViewById(R.id.userSourcetv);
		userCompany=(TextView)findViewById(R.id.userCompany);
		userJDestination=(TextView)findViewById(R.id.userDestinationtv);
		userJTime=(TextView)findViewById(R.id.userJourneyTimetv);
		userImage=(ImageView)findViewById(R.id.userProfileimage);
		moredetails=(TextView)findViewById(R.id.userprofileview);
		confirm=(Button)findViewById(R.id.confirmride);
		notinterested=(Button)findViewById(R.id.notinterested);
		mapView = (ImageView) findViewById(R.id.mapview);
		datalayout=(LinearLayout)findViewById(R.id.datalayout);
		emptyview=(LinearLayout)findViewById(R.id.emptyview);
		message=(TextView)findViewById(R.id.message);
		moredetails.setOnClickListener(this);
		confirm.setOnClickListener(this);
		notinterested.setOnClickListener(this);
		mapView.setOnClickListener(this);
		message.setText(getResources().getString(R.string.loadingmsg));
		fetchdetails();
	}
	
	@Override
	public void onClick(View v) {
		// Confirm and decline differ only in the flag passed to showdialog; updateRideSatus shows
		// which values are sent.
		switch(v.getId()){
		case R.id.confirmride:
			showdialog(true);
			break;
		case R.id.notinterested:
			showdialog(false);
			break;
		case R.id.userprofileview:
			// requesterId is set only after details parse, so before that the profile opens with a
			// null user_id.
			startActivity(new Intent(RideConfirmation.this,UserDetailsForDriver.class).putExtra("user_id", requesterId));
			overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
			break;
		case R.id.mapview:
			showMapDialog();
			break;
		}
	}
	
	/**
	 * Shows the progress dialog, then posts user_id and ride_id. The reply goes to Parsedata, and
	 * Volley errors are turned into alert dialogs.
	 */
	void fetchdetails(){
		dialog.show();
		queue = ApplicationController.getInstance().getRequestQueue();
		StringRequest myReq = new StringRequest(Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						dialog.dismiss();
						Log.w("", response.toString());
						Parsedata(response.toString());
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						dialog.dismiss();
						// Each of the three error types gets its own alert; any other VolleyError
						// only dismisses the progress dialog.
						if (error instanceof TimeoutError) {
							new AlertDialogManager().showAlertDialog(
									RideConfirmation.this,
									getResources().getString(
											R.string.connectiontimeout),
									getResources().getString(
											R.string.connectiontimeoutmessage),
									false);
						}
						if (error instanceof NoConnectionError) {
							new AlertDialogManager()
									.showAlertDialog(
											RideConfirmation.this,
											getResources().getString(
													R.string.tryagain),
											getResources().getString(
													R.string.nointernet), false);
						}

						if (error instanceof ServerError) {
							new AlertDialogManager().showAlertDialog(
									RideConfirmation.this,
									getResources()
											.getString(R.string.tryagain),
									getResources().getString(
											R.string.servererror), false);
						}
					}
				}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_id", userid);
				params.put("ride_id", routeid);
				return params;
			}
		};
		// Uses the same 10 second timeout, 5 retries and default backoff as the location upload.
		myReq.setRetryPolicy(new DefaultRetryPolicy(10000,
				5,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// The request is sent only when both ids came from the intent; otherwise nothing is sent.
		if (userid != null && routeid != null) {
			myReq.setTag(TAG);
			queue.add(myReq);
		}
	}
	
	/**
	 * A null or empty body only changes the loading text to the no-data message. A non-empty body
	 * reveals the details layout before parsing, so a JSONException leaves the layout visible with
	 * the fields set before the failing key, plus an error alert.
	 */
	void Parsedata(String jsonobject){
		if (jsonobject == null || jsonobject.length() < 1) {
			message.setText(getResources().getString(R.string.nodata));
		}
		
		if (jsonobject != null && jsonobject.length() > 0) {
			try {
				datalayout.setVisibility(View.VISIBLE);
				emptyview.setVisibility(View.GONE);
				JSONObject object = new JSONObject(jsonobject);
				// Each key below is read with getString, which throws if the key is absent, so one
				// missing field stops every later field from being set.
				JSONObject Success_object=object.getJSONObject("user_details");
				
				userName.setText(Success_object.getString("user_full_name"));
				userGender.setText(Success_object.getString("user_gender"));
				userAddress.setText(Success_object.getString("address"));
				userCompany.setText(Success_object.getString("user_comapany_name"));
				userJSource.setText(Success_object.getString("pickup_name"));
				userJDestination.setText(Success_object.getString("dropping_name"));
				userJTime.setText(Success_object.getString("pickup_time"));
				LatLng=Success_object.getString("dropping_latlong");
				requesterId=Success_object.getString("userid");
				ImageLoader imageLoader = ApplicationController.getImageLoader();
				// Volley shows no_image while loading and error_image if the download fails.
				imageLoader.get(Success_object.getString("user_image"),
						ImageLoader.getImageListener(userImage,
								R.drawable.no_image, R.drawable.error_image));
			} catch (JSONException e) {
				showError();
				e.printStackTrace();
			}
		}
		dialog.dismiss();
	}
	
	/**
	 * Dismisses the progress dialog only if it is still showing, then shows a generic retry alert.
	 */
	private void showError() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		new AlertDialogManager().showAlertDialog(RideConfirmation.this,
				getResources().getString(R.string.tryagain), getResources()
						.getString(R.string.genricerror), false);
	}
	
	/**
	 * Builds a new dialog on each tap and loads a static map centred on the drop-off point in
	 * LatLng, with a green marker there and a fixed blue marker. Before the details load, LatLng
	 * is null, so string concatenation puts the text "null" into the URL.
	 */
	void showMapDialog(){
		op_dialog = new Dialog(RideConfirmation.this);
		op_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		op_dialog.setContentView(R.layout.custom_dialog);
		ImageView location=(ImageView)op_dialog.findViewById(R.id.userlocation);
		ImageView close=(ImageView)op_dialog.findViewById(R.id.close);
		
		ImageLoader imageLoader = ApplicationController.getImageLoader();
		imageLoader.get("http://maps.googleapis.com/maps/api/staticmap?center="+LatLng+"&zoom=20&size=400x400&maptype=roadmap&markers=color:blue%7Clabel:S%7C40.702147,-74.015794&markers=color:green%7C"+LatLng+"&sensor=true",
				ImageLoader.getImageListener(location,
						R.drawable.no_image, R.drawable.error_image));
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				op_dialog.dismiss();
			}
		});
		op_dialog.show();
	}
	
	/**
	 * flag true sends confirm_flag "1" with the passenger-added message, and false sends "0" with
	 * the declined message. Choosing No does nothing.
	 */
	void showdialog(final boolean flag){
		AlertDialog.Builder alert_box = new AlertDialog.Builder(RideConfirmation.this);
	    alert_box.setMessage(getResources().getString(R.string.generic_confirm));
	    alert_box.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

	        public void onClick(DialogInterface dialog, int which) {
	            	if(flag)updateRideSatus(routeid,"1",getResources().getString(R.string.passenger_added));
	        		if(!flag)updateRideSatus(routeid,"0",getResources().getString(R.string.passenger_declined));
	        }
	    });
	    alert_box.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {    
	        public void onClick(DialogInterface dialog, int which) {
	        }
	    }); 
	    alert_box.show();
	}
	
	/**
	 * Posts ride_id and confirm_flag to the confirm endpoint; message is the text shown after an
	 * "ok" reply. The request is queued only when the userid and routeid fields, not the
	 * parameters, are both non-null.
	 */
	void updateRideSatus(final String ride_id, final String confirm_flag,final String message) {
		queue = ApplicationController.getInstance().getRequestQueue();
		StringRequest myReq = new StringRequest(Method.POST, confiemUrl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// This local TAG names the anonymous listener class and shadows the field
						// of the same name.
						String TAG = getClass().getName();
						if (response != null && response.length() > 0) {
							try {
								JSONObject ResultObject = new JSONObject(
										response);
								if (ResultObject != null) {
									String responseStatus = ResultObject
											.getString("Response");
									// The comparison ignores case, so "OK" also counts as success.
									// Any other status leads to an alert showing the ResponseType
									// value.
									if (responseStatus.equalsIgnoreCase("ok")) {
										Log.w(TAG, "Getting intent " + GCMIntentService.intent);

										// Clear the pending ride notification once it has been handled
										if(GCMIntentService.intent!=null)
										{
											String ns = Context.NOTIFICATION_SERVICE;
											if( ns!=null)
											{
											NotificationManager nMgr = (NotificationManager) getApplicationContext()
											.getSystemService(ns);
											nMgr.cancel(LocationUpdationService.NOTIFICATION_ID);
											}
										// Along with the notification, the intent held by
										// GCMIntentService is cancelled.
										GCMIntentService.intent.cancel();
										}
										
										dialog.dismiss();
										AlertDialog.Builder builder=new AlertDialog.Builder(RideConfirmation.this);
										builder.setMessage(message);
										builder.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface arg0, int arg1) {
												// The screen closes only after the user taps OK, so
												// the result message stays readable until then.
												RideConfirmation.this.finish();
											}
										});
										builder.create();
										builder.show();
									}
									if (!responseStatus.equalsIgnoreCase("ok")) {
										AlertDialog.Builder builder = new AlertDialog.Builder(RideConfirmation.this);
										builder.setMessage(ResultObject.getString("ResponseType"));
										builder.setPositiveButton(
												getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog,int which) {
														alertDialog.dismiss();

													}
												});
										// Kept in the field so the button's listener, whose dialog
										// parameter shadows the progress dialog field, can dismiss
										// it.
										alertDialog = builder.create();
										alertDialog.show();
									}
								}
							} catch (JSONException e) {
								showError();
								e.printStackTrace();
							}
						}

					}
				}, new Response.ErrorListener() {
					// Shows the same timeout, no-connection and server-error alerts as the details
					// fetch.
					@Override
					public void onErrorResponse(VolleyError error) {
						if (error instanceof TimeoutError) {
							dialog.dismiss();
							new AlertDialogManager().showAlertDialog(
									RideConfirmation.this, getResources().getString(
											R.string.connectiontimeout),
									getResources().getString(R.string.connectiontimeoutmessage),
									false);
						}
						if (error instanceof NoConnectionError) {
							new AlertDialogManager().showAlertDialog(RideConfirmation.this,
									getResources().getString(R.string.tryagain),
									getResources().getString(R.string.nointernet), false);
						}

						if (error instanceof ServerError) {
							new AlertDialogManager().showAlertDialog(RideConfirmation.this,
									getResources().getString(R.string.tryagain),
									getResources().getString(R.string.servererror),
									false);
						}
					}
				}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("ride_id", ride_id);
				params.put("confirm_flag", confirm_flag);
				return params;
			}
		};
		// Uses the same timeout and retry settings as the details request.
		myReq.setRetryPolicy(new DefaultRetryPolicy(10000,
				5,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		if (userid != null && routeid != null) {

			queue.add(myReq);
			// Shown after queueing. Its last argument makes it cancelable, but it has no cancel
			// listener, so cancelling hides the dialog without stopping the request.
			dialog = ProgressDialog.show(RideConfirmation.this, null,
					getResources().getString(R.string.update_msg), true, true);
		}
	}
}
