/*
 * Shows one booked ride to a rider and drives every server call made from that screen. onCreate
 * reads the ride's text fields and id from the launching intent's "data" bundle, then
 * getRideDetails posts the id and fills the driver fields, the route coordinate strings and a
 * bundle for ViewRideAllInfo. The driver-location, call, navigation and resend buttons read those
 * fields, so they only act once that reply has arrived. Navigation goes from getFavRoute through
 * GetRouteDetails, getResult, showpath and decodePoly to NavigationActivity. The three server
 * calls share queue, myReq and progressDialog, and each carries its own tag so a cancel or
 * onDestroy can drop it.
 */
package com.taldavo.carpooling.user;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.taldavo.carpooling.AlertDialogManager;
import com.taldavo.carpooling.ApplicationController;
import com.taldavo.carpooling.Driver.Contstants;
import com.taldavo.carpooling.R;
import com.taldavo.carpooling.Utils;
import com.taldavo.model.Bounds;
import com.taldavo.model.Distance;
import com.taldavo.model.Duration;
import com.taldavo.model.End_location;
import com.taldavo.model.Legs;
import com.taldavo.model.Polyline;
import com.taldavo.model.Response1;
import com.taldavo.model.Routes;
import com.taldavo.model.Start_location;
import com.taldavo.model.Steps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserRideDetailsActivity extends FragmentActivity {

	/**
	 * Compared with Contstants.COMPLETED_STATUS, both on open and on each tap of the driver image.
	 */
	String Status;
	String Booking_time;
	String Destination;
	String Travel_time;
	String rideid;
	String Source;
	/**
	 * A "lat,lng" text from pickup_latlong, set only by getRideDetails; getFavRoute splits it at
	 * the first comma, and GetRouteDetails puts it straight into the directions URL.
	 */
	String sourceLatLng;
	String destinationLatLng;
	/**
	 * From google_id in the details reply; GetRouteDetails parses it to an int and showpath uses
	 * that as the index of the route to follow.
	 */
	String googleID;
	/**
	 * Chooses which of confirmLayout and NotConfirmLayout is visible after the details reply.
	 */
	String confirmStatus;

	TextView source;
	TextView destination;
	TextView bookingtime;
	TextView traveltime;
	TextView carNumber;
	TextView driver;
	ImageView driverimg;
	LinearLayout confirmLayout, NotConfirmLayout;

	/**
	 * Fetched again from ApplicationController before each request; the cancel listeners read this
	 * field when they run, not when they are set.
	 */
	RequestQueue queue;
	/**
	 * One dialog shared by all three server calls; each call resets its message and its cancel
	 * listener, so a cancel only drops the requests of whichever call ran last.
	 */
	ProgressDialog progressDialog;
	/**
	 * This and the other driver_ fields start as null and are filled from the details reply; the
	 * button handlers test them for null or empty before use.
	 */
	String driver_id;
	String driver_image;
	String driver_mobile;
	String driver_name;
	String vehicle_number;
	/**
	 * Starts empty, so a tap on the image before the reply finds no pickup_name and shows the
	 * network alert.
	 */
	Bundle bundle;
	Dialog mapDialog;

	/**
	 * Overwritten by each request method before it is queued, so it only ever refers to the latest
	 * request built.
	 */
	StringRequest myReq;
	Button btnDriverCall, btnDriverLocation, btnNavigation, btnSendConfirm;
	/**
	 * Resolves to "UserRideDetailsActivity"; TAG1 and TAG2 add "1" and "2", so the details,
	 * location and resend requests can each be cancelled without touching the others.
	 */
	String TAG = UserRideDetailsActivity.this.getClass().getSimpleName();
	String TAG1 = UserRideDetailsActivity.this.getClass().getSimpleName() + "1";
	String TAG2 = UserRideDetailsActivity.this.getClass().getSimpleName() + "2";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to come before setContentView; Android refuses a window feature request once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_user_ride_details);

		progressDialog = new ProgressDialog(UserRideDetailsActivity.this);
		source = (TextView) findViewById(R.id.txtsource);
		destination = (TextView) findViewById(R.id.txtdestination);
		bookingtime = (TextView) findViewById(R.id.txtbookingtime);
		traveltime = (TextView) findViewById(R.id.txtjourneytime);
		carNumber = (TextView) findViewById(R.id.txtCarNumber);
		driver = (TextView) findViewById(R.id.txtDriver);
		driverimg = (ImageView) findViewById(R.id.imgdriver);
		btnDriverLocation = (Button) findViewById(R.id.btnDriverLocation);
		btnDriverCall = (Button) findViewById(R.id.btnCallDriver);
		btnNavigation = (Button) findViewById(R.id.btnNavigation);
		confirmLayout = (LinearLayout) findViewById(R.id.confirmLayout);
		NotConfirmLayout = (LinearLayout) findViewById(R.id.NotConfirmLayout);
		btnSendConfirm = (Button) findViewById(R.id.btnSendConfirm);

		bundle = new Bundle();

		// The launching intent must carry a "data" bundle with Source, Destination, Booking_time,
		// Travel_time, Status and ID; without the bundle the next line throws, and a null Status
		// throws at the check below.
		Bundle b = getIntent().getBundleExtra("data");

		Source = b.getString("Source");
		Destination = b.getString("Destination");
		Booking_time = b.getString("Booking_time");
		Travel_time = b.getString("Travel_time");
		Status = b.getString("Status");
		rideid = b.getString("ID");

		source.setText(Source);
		destination.setText(Destination);
		bookingtime.setText(Booking_time);
		traveltime.setText(Travel_time);
		Log.d("status", "" + Status);
		Log.d("status", "" + Status);

		// Hides both confirmation panels for a completed ride; the details reply can still make
		// one of them visible again, because that handler looks only at confirmStatus.
		if (Status.equalsIgnoreCase(Contstants.COMPLETED_STATUS)) {
			confirmLayout.setVisibility(View.GONE);
			NotConfirmLayout.setVisibility(View.GONE);
		}

		// Kept unclickable until getRideDetails has a good reply and enables it.
		driverimg.setClickable(false);

		// The only request made on open; every button below depends on the fields its reply sets.
		UserRideDetailsActivity.this.getRideDetails(rideid);

		driverimg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// A completed ride opens ViewRideAllInfo with the bundle built from the reply, but
				// only if pickup_name is filled in; an absent or empty one means the details never
				// loaded, so the user gets the network alert.
				if (Status.equalsIgnoreCase(Contstants.COMPLETED_STATUS)) {
					if (bundle.getString("pickup_name") != null
							&& !bundle.getString("pickup_name").isEmpty()) {
						Intent i = new Intent(UserRideDetailsActivity.this,
								ViewRideAllInfo.class);
						i.putExtras(bundle);
						startActivity(i);
					}

					if (bundle.getString("pickup_name") == null
							|| bundle.getString("pickup_name").isEmpty()) {

						new AlertDialogManager()
								.showAlertDialog(
										UserRideDetailsActivity.this,
										getResources().getString(
												R.string.networkproblem),
										getResources().getString(
												R.string.nointernet), false);
					}
				}

				// For a ride that is not completed the image only shows a toast.
				if (!Status.equalsIgnoreCase(Contstants.COMPLETED_STATUS)) {

					Toast.makeText(
							getApplicationContext(),
							UserRideDetailsActivity.this.getResources()
									.getString(R.string.notcomplete),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		btnDriverLocation.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// driver_id is empty until the details reply arrives, so a tap before then gets
				// the network alert and no request.
				if (driver_id != null && !driver_id.isEmpty()) {

					UserRideDetailsActivity.this.driverLocation(driver_id);
				}

				if (driver_id == null || driver_id.isEmpty()) {

					new AlertDialogManager().showAlertDialog(
							UserRideDetailsActivity.this,
							getResources().getString(R.string.networkproblem),
							getResources().getString(R.string.nointernet),
							false);
				}
			}
		});

		btnDriverCall.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (driver_mobile != null && !driver_mobile.isEmpty()) {

					// ACTION_CALL places the call at once rather than opening the dialler, which
					// Android allows only with the CALL_PHONE permission.
					Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse("tel:" + driver_mobile));
					startActivity(intent);
				}

				if (driver_mobile == null || driver_mobile.isEmpty()) {

					Toast.makeText(
							getApplicationContext(),
							UserRideDetailsActivity.this.getResources()
									.getString(R.string.genricerror),
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		btnNavigation.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Log.d("SL", "" + sourceLatLng);
				Log.d("DL", "" + destinationLatLng);
				Log.d("GID", "" + googleID);

				// With GPS off the user only gets the settings prompt; nothing re-runs this check
				// after they return, so they have to tap again.
				LocationManager service = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				if (!service.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					showSettingsAlert();
				}

				if (service.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

					// Both coordinate strings must be present, because getFavRoute parses them
					// without checking.
					if (sourceLatLng != null && !sourceLatLng.isEmpty()
							&& destinationLatLng != null
							&& !destinationLatLng.isEmpty()) {

						getFavRoute(sourceLatLng, destinationLatLng);
					}

					if (sourceLatLng == null || destinationLatLng == null
							|| sourceLatLng.isEmpty()
							|| destinationLatLng.isEmpty()) {

						new AlertDialogManager()
								.showAlertDialog(
										UserRideDetailsActivity.this,
										getResources().getString(
												R.string.serverproblem),
										getResources().getString(
												R.string.genricerror), false);
					}
				}
			}
		});

		btnSendConfirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The resend needs both ids; driver_id comes only from the details reply.
				if (rideid != null && !rideid.isEmpty() && driver_id != null
						&& !driver_id.isEmpty()) {

					UserRideDetailsActivity.this.confirmationResend(rideid,
							driver_id);
				}

				if (rideid == null || rideid.isEmpty() || driver_id == null
						|| driver_id.isEmpty()) {

					new AlertDialogManager()
							.showAlertDialog(
									UserRideDetailsActivity.this,
									getResources().getString(
											R.string.serverproblem),
									getResources()
											.getString(R.string.genricerror),
									false);
				}

			}
		});

	}

	/**
	 * Shows the spinner, then POSTs ride_id to getMyRideDetails.php. A reply with Response "ok"
	 * fills the driver fields, the coordinate strings, confirmStatus and bundle from the "list"
	 * array. It then loads the driver image, makes the image tappable and sets the confirmation
	 * panels. Any other outcome shows an alert.
	 */
	public void getRideDetails(final String ride_id) {

		progressDialog.setMessage(getResources()
				.getString(R.string.loadingmsg));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();

		// Cancelling the spinner drops only requests tagged TAG; queue is set further down, before
		// any cancel can happen.
		progressDialog.setCancelable(true);
		progressDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						queue.cancelAll(TAG);
					}
				});

		String updationurl = Utils.URL + "getMyRideDetails.php";

		queue = ApplicationController.getInstance().getRequestQueue();
		myReq = new StringRequest(Method.POST, updationurl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

						// Dismissed first, on every reply, so the alerts below are not shown under
						// a running spinner.
						progressDialog.dismiss();

						Log.w("", "" + response.toString());

						if (response != null && !response.toString().isEmpty()) {

							try {
								JSONObject jsonObject = new JSONObject(response
										.toString());

								if (jsonObject != null) {
									String Result = jsonObject
											.getString("Response");

									// Compared ignoring case; a Response other than "ok" or
									// "Error" closes the spinner and shows nothing.
									if (Result.equalsIgnoreCase("ok")) {
										JSONArray listArray = jsonObject
												.getJSONArray("list");

										// Each element overwrites the same fields and replaces
										// bundle, so with two elements the second one's values are
										// kept; an empty array leaves them as they were.
										for (int i = 0; i < listArray.length(); i++) {
											JSONObject listdetails = listArray
													.getJSONObject(i);

											// getString throws JSONException for a missing key,
											// which ends the loop and lands in the catch below
											// with the server-problem alert.
											String pickup_name = listdetails
													.getString("pickup_name");
											String pickup_time = listdetails
													.getString("pickup_time");
											String dropping_name = listdetails
													.getString("dropping_name");
											String dropping_time = listdetails
													.getString("dropping_time");
											String waiting_time = listdetails
													.getString("waiting_time");
											String no_of_persons = listdetails
													.getString("no_of_persons");
											String charges = listdetails
													.getString("charges");
											String distance = listdetails
													.getString("distance");
											driver_image = listdetails
													.getString("user_image");
											driver_name = listdetails
													.getString("driver_name");
											String date = listdetails
													.getString("date");
											vehicle_number = listdetails
													.getString("vehicle_number");
											driver_id = listdetails
													.getString("driver_id");
											driver_mobile = listdetails
													.getString("driver_mobile");
											sourceLatLng = listdetails
													.getString("pickup_latlong");
											destinationLatLng = listdetails
													.getString("dropping_latlong");
											googleID = listdetails
													.getString("google_id");
											confirmStatus = listdetails
													.getString("confirm_status");

											// This bundle is what the image tap passes to
											// ViewRideAllInfo; it holds display values only, not
											// the driver id or phone.
											bundle = new Bundle();
											bundle.putString("driver_name",
													driver_name);
											bundle.putString("user_image",
													driver_image);
											bundle.putString("pickup_name",
													pickup_name);
											bundle.putString("pickup_time",
													pickup_time);
											bundle.putString("dropping_name",
													dropping_name);
											bundle.putString("dropping_time",
													dropping_time);
											bundle.putString("date", date);
											bundle.putString("vehicle_number",
													vehicle_number);
											bundle.putString("waiting_time",
													waiting_time);
											bundle.putString("no_of_persons",
													no_of_persons);
											bundle.putString("charges", charges);
											bundle.putString("distance",
													distance);

										}

										// Shows no_image while loading and profileicon if the load
										// fails.
										ImageLoader imageLoader = ApplicationController
												.getImageLoader();
										imageLoader
												.get(driver_image,
														ImageLoader
																.getImageListener(
																		driverimg,
																		R.drawable.no_image,
																		R.drawable.profileicon));

										driverimg.setClickable(true);
										driver.setText("" + driver_name);
										carNumber.setText("" + vehicle_number);
										
										// Only the two Contstants values change the panels; any
										// other non-empty value leaves them as set in onCreate.
										if(confirmStatus!=null && !confirmStatus.isEmpty()){
											
											if(confirmStatus.equalsIgnoreCase(Contstants.RIDE_CONFIRM_STATUS)){
												
												confirmLayout.setVisibility(View.VISIBLE);
												NotConfirmLayout.setVisibility(View.GONE);
											}
											
										if(confirmStatus.equalsIgnoreCase(Contstants.RIDE_NOT_CONFIRM_STATUS)){
												
												confirmLayout.setVisibility(View.GONE);
												NotConfirmLayout.setVisibility(View.VISIBLE);
											}
										}
										
										// A missing confirmation state is treated as a server
										// problem, even though the rest of the reply has already
										// been shown.
										if(confirmStatus==null || confirmStatus.isEmpty()){
											
											new AlertDialogManager()
													.showAlertDialog(
															UserRideDetailsActivity.this,
															getResources()
																	.getString(
																			R.string.serverproblem),
															getResources()
																	.getString(
																			R.string.genricerror),
															false);
										}
									}

									if (Result.equalsIgnoreCase("Error")) {
										new AlertDialogManager()
												.showAlertDialog(
														UserRideDetailsActivity.this,
														getResources()
																.getString(
																		R.string.serverproblem),
														getResources()
																.getString(
																		R.string.genricerror),
														false);
									}
								}
							} catch (JSONException e) {
								// Also catches the case where the body is not JSON at all.
								e.printStackTrace();

								new AlertDialogManager().showAlertDialog(
										UserRideDetailsActivity.this,
										getResources().getString(
												R.string.serverproblem),
										getResources().getString(
												R.string.genricerror), false);
							}
						}

						if (response == null || response.toString().isEmpty()) {
							new AlertDialogManager()
									.showAlertDialog(UserRideDetailsActivity.this,
											getResources().getString(
													R.string.serverproblem),
											getResources().getString(
													R.string.genricerror),
											false);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d("UserLoginTab", "Getting error" + error);

						progressDialog.dismiss();

						// Only timeouts, no connection and server errors get a dialog; other
						// Volley errors such as ParseError only close the spinner and are logged.
						if (error instanceof TimeoutError) {

							new AlertDialogManager()
									.showAlertDialog(
											UserRideDetailsActivity.this,
											getResources()
													.getString(
															R.string.connectiontimeout),
											getResources()
													.getString(
															R.string.connectiontimeoutmessage),
											false);
						}

						if (error instanceof NoConnectionError) {

							new AlertDialogManager()
									.showAlertDialog(UserRideDetailsActivity.this,
											getResources().getString(
													R.string.networkproblem),
											getResources().getString(
													R.string.nointernet), false);
						}

						if (error instanceof ServerError) {

							new AlertDialogManager()
									.showAlertDialog(UserRideDetailsActivity.this,
											getResources().getString(
													R.string.serverproblem),
											getResources().getString(
													R.string.genricerror),
											false);
						}
					}
				}) {

			// Sent as a form-encoded POST body; ride_id is the captured method argument, not the
			// field.
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();

				params.put("ride_id", ride_id);

				return params;
			}
		};

		// 10 s first timeout, up to 5 retries, and Volley adds the timeout times 1.0 on each
		// retry, so attempts wait 10, 20, 40, 80, 160 and 320 s, about 630 s at most.
		myReq.setRetryPolicy(new DefaultRetryPolicy(10000, 5, 1.0f));

		myReq.setTag(TAG);

		// An empty id never reaches the network: the spinner shown above is closed at once and the
		// server-problem alert is shown.
		if (ride_id != null && !ride_id.isEmpty()) {
			queue.add(myReq);
		}

		if (ride_id == null || ride_id.isEmpty()) {
			progressDialog.dismiss();
			new AlertDialogManager().showAlertDialog(
					UserRideDetailsActivity.this, getResources()
							.getString(R.string.serverproblem), getResources()
							.getString(R.string.genricerror), false);
		}

	}

	/**
	 * POSTs the driver id under the key user_id to getDriverLocation.php. On "ok" it reads
	 * latitude and longitude and opens showMapDialog. Spinner, error handling, retries and the
	 * empty-id guard work as in getRideDetails, under TAG1.
	 */
	public void driverLocation(final String driverid) {

		progressDialog.setMessage(getResources()
				.getString(R.string.loadingmsg));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();

		progressDialog.setCancelable(true);
		progressDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						queue.cancelAll(TAG1);
					}
				});

		String updationurl = Utils.URL + "getDriverLocation.php";

		queue = ApplicationController.getInstance().getRequestQueue();
		myReq = new StringRequest(Method.POST, updationurl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

						progressDialog.dismiss();

						Log.w("", "" + response.toString());

						if (response != null && !response.toString().isEmpty()) {

							try {
								JSONObject jsonObject = new JSONObject(response
										.toString());

								if (jsonObject != null) {
									String Result = jsonObject
											.getString("Response");

									if (Result.equalsIgnoreCase("ok")) {

										// The key really contains a space; its value is read as
										// text and parsed again below as its own JSON object.
										String responseType = jsonObject
												.getString("Response Type");

										JSONObject jobjLocation = new JSONObject(
												responseType);

										if (jobjLocation != null) {

											String lat = jobjLocation
													.getString("latitude");
											String lon = jobjLocation
													.getString("longitude");

											if (lat != null && lon != null) {

												// Joined as the map centre, for example latitude
												// "12.5" and longitude "77.6" give "12.5,77.6".
												UserRideDetailsActivity.this
														.showMapDialog(lat
																+ ","
																+ lon);
											}

											if (lat == null || lon == null) {
												new AlertDialogManager()
														.showAlertDialog(
																UserRideDetailsActivity.this,
																getResources()
																		.getString(
																				R.string.serverproblem),
																getResources()
																		.getString(
																				R.string.genricerror),
																false);
											}

										}
									}

									if (Result.equalsIgnoreCase("Error")) {
										new AlertDialogManager()
												.showAlertDialog(
														UserRideDetailsActivity.this,
														getResources()
																.getString(
																		R.string.serverproblem),
														getResources()
																.getString(
																		R.string.genricerror),
														false);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();

								new AlertDialogManager().showAlertDialog(
										UserRideDetailsActivity.this,
										getResources().getString(
												R.string.serverproblem),
										getResources().getString(
												R.string.genricerror), false);
							}
						}

						if (response == null || response.toString().isEmpty()) {
							new AlertDialogManager()
									.showAlertDialog(UserRideDetailsActivity.this,
											getResources().getString(
													R.string.serverproblem),
											getResources().getString(
													R.string.genricerror),
											false);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d("UserLoginTab", "Getting error" + error);

						progressDialog.dismiss();

						if (error instanceof TimeoutError) {

							new AlertDialogManager()
									.showAlertDialog(
											UserRideDetailsActivity.this,
											getResources()
													.getString(
															R.string.connectiontimeout),
											getResources()
													.getString(
															R.string.connectiontimeoutmessage),
											false);
						}

						if (error instanceof NoConnectionError) {

							new AlertDialogManager()
									.showAlertDialog(UserRideDetailsActivity.this,
											getResources().getString(
													R.string.networkproblem),
											getResources().getString(
													R.string.nointernet), false);
						}

						if (error instanceof ServerError) {

							new AlertDialogManager()
									.showAlertDialog(UserRideDetailsActivity.this,
											getResources().getString(
													R.string.serverproblem),
											getResources().getString(
													R.string.genricerror),
											false);
						}
					}
				}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();

				params.put("user_id", driverid);

				return params;
			}
		};

		myReq.setRetryPolicy(new DefaultRetryPolicy(10000, 5, 1.0f));

		myReq.setTag(TAG1);

		if (driverid != null && !driverid.isEmpty()) {
			queue.add(myReq);
		}

		if (driverid == null || driverid.isEmpty()) {
			progressDialog.dismiss();
			new AlertDialogManager().showAlertDialog(
					UserRideDetailsActivity.this, getResources()
							.getString(R.string.serverproblem), getResources()
							.getString(R.string.genricerror), false);
		}
	}

	/**
	 * Opens a title-less dialog holding a static road map image centred on the given "lat,lng"
	 * text at zoom 20, with a green marker there and a fixed blue marker labelled S. The close
	 * icon dismisses it. While loading the image shows no_image, and error_image if the load
	 * fails.
	 */
	void showMapDialog(String LatLng) {
		mapDialog = new Dialog(UserRideDetailsActivity.this);
		mapDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mapDialog.setContentView(R.layout.custom_dialog);

		ImageView location = (ImageView) mapDialog
				.findViewById(R.id.userlocation);
		ImageView close = (ImageView) mapDialog.findViewById(R.id.close);

		ImageLoader imageLoader = ApplicationController.getImageLoader();
		// %7C is the URL-encoded "|" that separates marker style from marker position in each
		// markers parameter.
		imageLoader
				.get("http://maps.googleapis.com/maps/api/staticmap?center="
						+ LatLng
						+ "&zoom=20&size=400x400&maptype=roadmap&markers=color:blue%7Clabel:S%7C40.702147,-74.015794&markers=color:green%7C"
						+ LatLng + "&sensor=true",
						ImageLoader.getImageListener(location,
								R.drawable.no_image, R.drawable.error_image));

		close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mapDialog.dismiss();
			}
		});

		mapDialog.show();
	}

	/**
	 * Static, so it is shared by every instance; the route reply callback writes it and showpath
	 * reads it straight after.
	 */
	public static Response1 statusresponse;

	/**
	 * Turns the two "lat,lng" texts into LatLng values and starts GetRouteDetails with googleID.
	 */
	public void getFavRoute(String sourceLatLng1, String destinationLatLng1) {

		// Splits at the first comma: "12.97,77.59" gives "12.97" from substring(0, 5) and "77.59"
		// from substring(6). Text with no comma makes indexOf return -1, and substring(0, -1)
		// throws StringIndexOutOfBoundsException.
		LatLng sLatLng = new LatLng(
				Double.parseDouble(sourceLatLng1.substring(0,
						sourceLatLng1.indexOf(","))),
				Double.parseDouble(sourceLatLng1.substring(sourceLatLng1
						.indexOf(",") + 1)));

		LatLng dLatLng = new LatLng(Double.parseDouble(destinationLatLng1
				.substring(0, destinationLatLng1.indexOf(","))),
				Double.parseDouble(destinationLatLng1
						.substring(destinationLatLng1.indexOf(",") + 1)));

		try {
			queue = ApplicationController.getInstance().getRequestQueue();
			// get() waits for doInBackground, which only queues the request, so it returns before
			// the directions reply arrives; the rest happens in the Volley listener.
			new GetRouteDetails(queue, UserRideDetailsActivity.this, ""
					+ googleID).execute(new LatLng[] { sLatLng, dLatLng })
					.get();

		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a cancelable spinner, then queues a directions request in the background. The reply is
	 * parsed into statusresponse, and getResult sets Size. showpath runs only when at least one
	 * route came back. The error listener is empty, so after a failure the spinner stays until the
	 * user cancels it.
	 */
	public class GetRouteDetails extends AsyncTask<LatLng, Void, Void> {
		ProgressDialog progressDialog;
		String tag = GetRouteDetails.this.getClass().getName();
		Gson gson;
		Context context;
		RequestQueue mrequestQueue;
		/**
		 * The route index passed to showpath.
		 */
		int Googleid;
		boolean Flag = true;
		/**
		 * Route count of the latest reply, set in getResult; 0 means nothing to navigate.
		 */
		int Size;

		public GetRouteDetails(RequestQueue queue, Context _context,
				String googleid) {
			this.mrequestQueue = queue;
			this.context = _context;
			// Parsing fails with NumberFormatException for non-numeric text; a null googleID
			// arrives here as the text "null", since getFavRoute prepends "".
			this.Googleid = Integer.parseInt(googleid);
			Flag = false;
		}

		private Object lock = new Object();

		@Override
		protected void onPostExecute(Void result) {

			Log.w("", "Before Starting activity" + statusresponse);
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			// Indeterminate and cancelable, with no title.
			progressDialog = ProgressDialog.show(context, null,
					getResources().getString(R.string.loadingmsg), true, true);
			super.onPreExecute();
		}

		/**
		 * The URL uses the activity's sourceLatLng and destinationLatLng texts, not the LatLng
		 * values passed to execute.
		 */
		@Override
		protected Void doInBackground(LatLng... params) {

			Log.w("", "Sending lat ln " + sourceLatLng + "  "
					+ destinationLatLng);
			// alternatives=true asks for more than one route, which is what gives showpath several
			// indices to choose from.
			String url = "http://maps.googleapis.com/maps/api/directions/json?origin="
					+ sourceLatLng
					+ "&destination="
					+ destinationLatLng
					+ "&sensor=false&units=metric&mode=driving&alternatives=true";

			// A null request body makes Volley send a GET, and the listener runs on the main
			// thread, where it can start an activity.
			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url,
					null, new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {

							Log.w(tag, response.toString());

							gson = new Gson();
							statusresponse = gson.fromJson(response.toString(),
									Response1.class);
							// getResult runs first. Without a route there is nothing to navigate,
							// so showpath is skipped and only the dialog is dismissed.
							getResult();
							if (Size > 0) {
								showpath(Googleid);
							}
							progressDialog.dismiss();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {

						}
					});

			// 5 s timeout and one retry, so the second attempt waits 10 s.
			jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1,
					1.0f));
			mrequestQueue.add(jsonObjectRequest);
			// Nothing is produced here; onPostExecute only logs statusresponse, which at that
			// point may still be null or hold an earlier reply.
			return null;
		}

		String Summary;
		String dis, Duration;
		Bounds response;

		/**
		 * Sets Size from the route count, then walks every route, leg and step. Summary, dis and
		 * Duration end up holding the text of the last route and last leg walked. Must run before
		 * showpath, because Size decides whether showpath is called.
		 */
		void getResult() {
			Size = statusresponse.getRoutes().size();
			for (Routes route : statusresponse.getRoutes()) {
				Summary = route.getSummary();

				for (Legs legs : route.getLegs()) {
					Distance Distance = legs.getDistance();
					legs.getStart_address();
					legs.getEnd_address();
					dis = Distance.getText();
					Duration duration = legs.getDuration();
					Duration = duration.getText();
					for (Steps steps : legs.getSteps()) {

						End_location end_location = steps.getEnd_location();
						end_location.getLat();
						end_location.getLng();

					}

				}
			}
			System.out.println("" + statusresponse);
			JsonArray routes = new JsonArray();
			if (Size > 0) {
				Routes firstRoute = statusresponse.getRoutes().get(0);
			}
		}

	}

	/**
	 * Picks the route whose index equals position by counting with pos. It builds the point list
	 * for the chosen route and starts NavigationActivity with it and with the index. If position
	 * is at or past the route count, latLngs stays null and that null is what is passed on.
	 */
	void showpath(int position) {

		ArrayList<LatLng> latLngs = null;
		int pos = 0;
		for (Routes route : statusresponse.getRoutes()) {

			if (pos == position) {
				for (Legs legs : route.getLegs()) {

					// A fresh list per leg, so for a route with several legs only the last leg's
					// points are sent.
					latLngs = new ArrayList<LatLng>();
					Distance Distance = legs.getDistance();

					legs.getStart_address();
					legs.getEnd_address();

					Duration duration = legs.getDuration();

					// Per step the order is start point, then the decoded polyline points, then
					// end point, so the list runs from the start of the leg to its end.
					for (Steps steps : legs.getSteps()) {

						Start_location startLocation = steps.getStart_location();
						Number startlatitude = startLocation.getLat();
						Number startlongitude = startLocation.getLng();
						LatLng latLng2 = new LatLng(
								startlatitude.doubleValue(),
								startlongitude.doubleValue());
						latLngs.add(latLng2);

						Polyline polyline = steps.getPolyline();
						String Point = polyline.getPoints();
						List<LatLng> points = decodePoly(Point);

						for (LatLng latLng : points) {
							latLngs.add(latLng);
						}

						End_location end_location = steps.getEnd_location();
						Number latitude = end_location.getLat();
						Number longitude = end_location.getLng();
						LatLng latLng = new LatLng(latitude.doubleValue(),
								longitude.doubleValue());

						latLngs.add(latLng);

					}

				}
			}

			pos++;
		}

		Bundle bundle = new Bundle();
		// NavigationActivity reads the points under "latitude" and the route index under
		// "position".
		bundle.putSerializable("latitude", latLngs);
		bundle.putInt("position", position);
		startActivity(new Intent(getApplicationContext(),
				NavigationActivity.class).putExtras(bundle));
	}

	// Decodes a Google encoded polyline string into a list of points
	public ArrayList<LatLng> decodePoly(String encoded) {

		// An empty string gives an empty list; a string cut off inside a number makes charAt throw
		// StringIndexOutOfBoundsException.
		ArrayList<LatLng> poly = new ArrayList<LatLng>();
		int index = 0, len = encoded.length();
		int lat = 0, lng = 0;

		// Each pass reads one latitude delta and then one longitude delta, so the text must hold
		// them in pairs.
		while (index < len) {
			int b, shift = 0, result = 0;
			// Each character minus 63 gives 5 data bits plus a 0x20 continue flag, least
			// significant chunk first; "_@" gives b=32 (data 0, go on), then b=1 (data 1 shifted
			// by 5), so result=32.
			do {
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			// The low bit marks the sign: result 32 gives +16, result 1 gives ~0 = -1, and "A"
			// (b=2) gives +1.
			int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
			lat += dlat;

			shift = 0;
			result = 0;
			do {
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
			lng += dlng;

			// The sums are in units of 1e-5 degrees, so a running lat of 16 becomes 0.00016.
			LatLng position = new LatLng((double) lat / 1E5, (double) lng / 1E5);
			poly.add(position);
		}
		return poly;
	}

	/**
	 * Closes the screen with finish() rather than calling super.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Replies after this would show dialogs on a finished screen.
		ApplicationController.getInstance().getRequestQueue().cancelAll(TAG);
		// The directions request has no tag, so these cancels do not cover it.
		ApplicationController.getInstance().getRequestQueue().cancelAll(TAG1);
		ApplicationController.getInstance().getRequestQueue().cancelAll(TAG2);
		progressDialog.dismiss();
	}
	
	/**
	 * POSTs ride_id, and driver_id under the key user_id, to sendNotificationToDriver.php under
	 * TAG2. Both an "ok" and an "Error" reply show the server's ResponseType text. Spinner,
	 * errors, retries and the empty-id guard match getRideDetails.
	 */
	public void confirmationResend(final String ride_id, final String driver_id) {

		progressDialog.setMessage(getResources().getString(R.string.request_for_confirmation));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();

		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				queue.cancelAll(TAG2);
			}
		});

		String updationurl = Utils.URL + "sendNotificationToDriver.php";

		queue = ApplicationController.getInstance().getRequestQueue();
		myReq = new StringRequest(Method.POST, updationurl, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {

				progressDialog.dismiss();

				Log.w("", "" + response.toString());

				if (response != null && !response.toString().isEmpty()) {

					try {
						JSONObject jsonObject = new JSONObject(response.toString());

						if (jsonObject != null) {
							String Result = jsonObject.getString("Response");

							if (Result.equalsIgnoreCase("ok")) {

								// Same key in both branches; if it is missing, getString throws
								// and the catch shows the server-problem alert.
								String responseType = jsonObject.getString("ResponseType");

								showAlert(responseType);
							}

							if (Result.equalsIgnoreCase("Error")) {

								String responseType = jsonObject.getString("ResponseType");

								showAlert(responseType);
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();

						new AlertDialogManager().showAlertDialog(
								UserRideDetailsActivity.this, getResources()
										.getString(R.string.serverproblem),
								getResources().getString(R.string.genricerror), false);
					}
				}

				if (response == null || response.toString().isEmpty()) {
					new AlertDialogManager().showAlertDialog(
							UserRideDetailsActivity.this, getResources()
									.getString(R.string.serverproblem),
							getResources().getString(R.string.genricerror), false);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d("UserLoginTab", "Getting error" + error);

				progressDialog.dismiss();

				if (error instanceof TimeoutError) {

					new AlertDialogManager().showAlertDialog(
							UserRideDetailsActivity.this, getResources()
									.getString(R.string.connectiontimeout),
							getResources().getString(R.string.connectiontimeoutmessage),
							false);
				}

				if (error instanceof NoConnectionError) {

					new AlertDialogManager().showAlertDialog(
							UserRideDetailsActivity.this, getResources()
									.getString(R.string.networkproblem),
							getResources().getString(R.string.nointernet), false);
				}

				if (error instanceof ServerError) {

					new AlertDialogManager().showAlertDialog(
							UserRideDetailsActivity.this, getResources()
									.getString(R.string.serverproblem),
							getResources().getString(R.string.genricerror), false);
				}
			}
		}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();

				params.put("ride_id", ride_id);
				params.put("user_id", driver_id);

				return params;
			}
		};

		myReq.setRetryPolicy(new DefaultRetryPolicy(10000, 5, 1.0f));

		myReq.setTag(TAG2);

		if (ride_id != null && !ride_id.isEmpty() && driver_id != null
				&& !driver_id.isEmpty()) {
			queue.add(myReq);
		}

		if (ride_id == null || ride_id.isEmpty() || driver_id == null
				|| driver_id.isEmpty()) {
			progressDialog.dismiss();
			new AlertDialogManager().showAlertDialog(UserRideDetailsActivity.this,
					getResources().getString(R.string.serverproblem), getResources()
							.getString(R.string.genricerror), false);
		}
	}
	
	/**
	 * "Settings" opens the system location-source screen, and "Cancel" only closes the prompt.
	 */
	public void showSettingsAlert() {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(
				UserRideDetailsActivity.this);
		alertDialog.setTitle(getResources().getString(R.string.gps_settings_title));
		alertDialog
				.setMessage(getResources().getString(R.string.gps_settings_msg));
		alertDialog.setPositiveButton(getResources().getString(R.string.settings),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
					}
				});

		alertDialog.setNegativeButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		alertDialog.show();
	}
	
	public void showAlert(String msg) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				UserRideDetailsActivity.this);
		
		// Not cancelable, so the back key does not close it; only OK does.
		alertDialogBuilder.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								
								dialog.cancel();
							}
						});
		
		AlertDialog alertDialog = alertDialogBuilder.create();
		
		alertDialog.show();
	}
}
