/*
 * Shows one passenger's ride to the driver and moves it through its states with POST requests to
 * the server. onCreate reads a CurrentRideData from the launching intent and chooses which buttons
 * to show from its status and confirm status. Confirm or reject goes through a yes/no dialog to
 * updateRideSatus. The joined button calls sendConfirmation, which marks the ride running. The
 * completed button opens a seat and waiting-time form that leads to RequestForBill, then the bill
 * dialog in showDialog, then sendBillForConfirmation, which marks the ride completed; these bill
 * steps share the fields seats, waitingTime_val, traveleddistance and billingLocation.
 */
package com.taldavo.carpooling.Driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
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
import com.android.volley.toolbox.StringRequest;
import com.taldavo.carpooling.AlertDialogManager;
import com.taldavo.carpooling.ApplicationController;
import com.taldavo.carpooling.GCMIntentService;
import com.taldavo.carpooling.R;
import com.taldavo.carpooling.Utils;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the screen's own buttons and for both buttons of the bill dialog,
 * so onClick dispatches on the view id.
 */
public class ViewDetailsToDriver extends Activity implements View.OnClickListener {
	TextView username, sourcename, sourcetime, destinationname, destinationtime, no_persons, waitingtime, charges,
			distance;
	String SessionUserid;
	ImageView userimage;
	Button joinedButton, rejectRide, confirmRide, completedButton;
	LinearLayout operationsLayout, journeyDataLayout;
	/**
	 * Seat and waiting-time form opened by the completed button; kept in a field so its send and
	 * cancel buttons can dismiss it.
	 */
	Dialog details_dialog;
	SharedPreferences preferences = null;
	Bundle bundle = null;
	boolean confirmationFlag;
	/**
	 * Endpoint used by updateRideSatus for both confirming and rejecting a passenger; the
	 * confirm_flag parameter tells them apart.
	 */
	String confiemUrl = Utils.URL + "confirmRide.php";
	RequestQueue queue;
	/**
	 * Holds the request most recently built by sendConfirmation, RequestForBill or
	 * sendBillForConfirmation; the bill error listener reaches its retry policy through this
	 * field.
	 */
	StringRequest myReq;
	/**
	 * Progress dialog shared by the requests: each sets its message and shows it, and its
	 * listeners dismiss it. updateRideSatus replaces it with a new ProgressDialog.
	 */
	ProgressDialog dialog;
	boolean BillGeneration = false;
	/**
	 * Kept so the OK button of the error alert in updateRideSatus can dismiss it.
	 */
	AlertDialog alertDialog;
	/**
	 * Ride shown on this screen, read once in onCreate; its ids fill the params of every request.
	 */
	CurrentRideData currentRideData = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_userdetails_to_driver);
		username = (TextView) findViewById(R.id.Username);
		userimage = (ImageView) findViewById(R.id.userimage);
		sourcename = (TextView) findViewById(R.id.sourcename);
		sourcetime = (TextView) findViewById(R.id.sourcetime);
		destinationname = (TextView) findViewById(R.id.destinationname);
		destinationtime = (TextView) findViewById(R.id.destinationtime);
		no_persons = (TextView) findViewById(R.id.no_of_persons);
		waitingtime = (TextView) findViewById(R.id.waitingtime);
		charges = (TextView) findViewById(R.id.charges);
		distance = (TextView) findViewById(R.id.distance);
		joinedButton = (Button) findViewById(R.id.joinedbutton);
		rejectRide = (Button) findViewById(R.id.notconfirmbutton);
		confirmRide = (Button) findViewById(R.id.confirmbutton);
		completedButton = (Button) findViewById(R.id.completedbutton);
		journeyDataLayout = (LinearLayout) findViewById(R.id.journey_details);
		operationsLayout = (LinearLayout) findViewById(R.id.operations);
		dialog = new ProgressDialog(this);
		// Expects the intent to carry a Bundle extra named BUNDLE holding a CurrentRideData under
		// DATA; without that Bundle, bundle.get throws a NullPointerException.
		bundle = getIntent().getBundleExtra("BUNDLE");
		currentRideData = (CurrentRideData) bundle.get("DATA");
		username.setText(currentRideData.getUser_full_name());
		sourcename.setText(currentRideData.getPickup_name());
		sourcetime.setText(currentRideData.getPickup_time());
		destinationname.setText(currentRideData.getDropping_name());
		destinationtime.setText(currentRideData.getDropping_time());
		no_persons.setText(currentRideData.getNo_of_persons());
		waitingtime.setText(currentRideData.getWaiting_time());
		charges.setText(String.valueOf(currentRideData.getCharges()) + " Points");
		distance.setText(String.valueOf(currentRideData.getDistance()) + " KM");

		// A not-started ride shows only the joined button once the passenger is confirmed, or the
		// confirm and reject buttons while still unconfirmed. Listeners are attached only to the
		// buttons made visible for the status.
		if (currentRideData.getStatus().equalsIgnoreCase(Contstants.NOT_STARTED_STATUS)) {
			if (currentRideData.getConfirm_status().equalsIgnoreCase(Contstants.RIDE_CONFIRM_STATUS)) {
				journeyDataLayout.setVisibility(View.GONE);
				completedButton.setVisibility(View.GONE);
				operationsLayout.setVisibility(View.VISIBLE);
				joinedButton.setVisibility(View.VISIBLE);
				confirmRide.setVisibility(View.GONE);
				rejectRide.setVisibility(View.GONE);
				joinedButton.setOnClickListener(this);
			} else if (currentRideData.getConfirm_status().equalsIgnoreCase(Contstants.RIDE_NOT_CONFIRM_STATUS)) {
				journeyDataLayout.setVisibility(View.GONE);
				completedButton.setVisibility(View.GONE);
				operationsLayout.setVisibility(View.VISIBLE);
				joinedButton.setVisibility(View.GONE);
				confirmRide.setVisibility(View.VISIBLE);
				rejectRide.setVisibility(View.VISIBLE);
				rejectRide.setOnClickListener(this);
				confirmRide.setOnClickListener(this);
			}
		}
		// A completed ride shows the journey details and hides the actions.
		if (currentRideData.getStatus().equalsIgnoreCase(Contstants.COMPLETED_STATUS)) {
			journeyDataLayout.setVisibility(View.VISIBLE);
			completedButton.setVisibility(View.GONE);
			operationsLayout.setVisibility(View.GONE);
			joinedButton.setVisibility(View.GONE);
		}
		// A running ride shows the completed button, which opens the billing form.
		if (currentRideData.getStatus().equalsIgnoreCase(Contstants.RUNNING_STATUS)) {
			journeyDataLayout.setVisibility(View.GONE);
			completedButton.setVisibility(View.VISIBLE);
			operationsLayout.setVisibility(View.VISIBLE);
			joinedButton.setVisibility(View.GONE);
			completedButton.setOnClickListener(this);
		}
		ImageLoader imageLoader = ApplicationController.getImageLoader();
		// Volley's image listener shows no_image while the image loads and profileicon if loading
		// fails.
		imageLoader.get(currentRideData.getUser_image(),
				ImageLoader.getImageListener(userimage, R.drawable.no_image, R.drawable.profileicon));
		// Enables the Up arrow handled in onOptionsItemSelected, which closes this screen.
		getActionBar().setDisplayHomeAsUpEnabled(true);

	}

	@Override
	public void onClick(View v) {

		// Ids regeneratebill and confirmbill come from the bill dialog built in showDialog; they
		// read the seats, waiting time and distance saved by getSeatDialog and by the bill dialog.
		switch (v.getId()) {
		case R.id.regeneratebill:
			op_dialog.dismiss();
			// Regenerating sends the distance the driver typed, which the dialog's text watcher
			// stored in traveleddistance.
			RequestForBill(waitingTime_val, seats, traveleddistance);
			break;
		case R.id.confirmbill:
			op_dialog.dismiss();
			// billingLocation was recorded when the last bill request built its params.
			sendBillForConfirmation(waitingTime_val, seats, traveleddistance, billingLocation, billingTime);
			break;
		case R.id.confirmbutton:
			// True confirms the passenger and false rejects; both first ask in showdialog.
			showdialog(true);
			break;
		case R.id.notconfirmbutton:
			showdialog(false);
			break;
		case R.id.joinedbutton:
			sendConfirmation();
			break;
		case R.id.completedbutton:
			getSeatDialog();
			break;
		}
	}

	// Home button Actionbar
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);

	}

	/**
	 * Yes sends confirm_flag 1 with the passenger_added message when flag is true, or 0 with
	 * passenger_declined when false. No only closes the dialog.
	 */
	void showdialog(final boolean flag) {
		AlertDialog.Builder alert_box = new AlertDialog.Builder(this);

		alert_box.setMessage(getString(R.string.generic_confirm));
		alert_box.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (flag) {
					updateRideSatus(currentRideData.getRide_id(), "1", getString(R.string.passenger_added));
				}
				if (!flag) {
					updateRideSatus(currentRideData.getRide_id(), "0", getString(R.string.passenger_declined));
				}
			}
		});
		alert_box.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}

		});
		alert_box.show();
	}

	/**
	 * Collects the seat count and the waiting time in minutes before the first bill request; the
	 * seat field starts with the ride's booked persons.
	 */
	public void getSeatDialog() {
		details_dialog = new Dialog(ViewDetailsToDriver.this);
		details_dialog.setContentView(R.layout.seat_dialog);
		details_dialog.setTitle(getString(R.string.billing_dialog_title));
		final EditText edtSeat = (EditText) details_dialog.findViewById(R.id.edtSeat);
		final EditText edtWaitingTime = (EditText) details_dialog.findViewById(R.id.edtwaitingTime);
		edtSeat.setText(currentRideData.getNo_of_persons());
		edtWaitingTime.setVisibility(View.VISIBLE);
		Button btnBook = (Button) details_dialog.findViewById(R.id.btnBookSeat);
		Button btnCancel = (Button) details_dialog.findViewById(R.id.btnCancelSeat);
		btnBook.setText("Send Bill");
		btnBook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String seat = edtSeat.getText().toString().trim();
				String waitingTime = edtWaitingTime.getText().toString().trim();
				// Checks run in order: empty seats, empty waiting time, negative waiting time,
				// then a positive seat count. Non-digit input makes Integer.parseInt throw. A seat
				// count of 0 matches no branch, so the form stays open with no error shown.
				if (seat.length() < 1) {
					edtSeat.setError(getString(R.string.seats_validation));
				} else if (waitingTime.length() < 1) {
					edtWaitingTime.setError(getString(R.string.seats_validation));
				} else if (Integer.parseInt(waitingTime) < 0) {
					edtWaitingTime.setError(getString(R.string.waiting_charge_validation));
				} else if (seat.length() > 0 && Integer.parseInt(seat) > 0 && waitingTime.length() > 0) {
					details_dialog.dismiss();
					// The first bill always sends distance 0, and the waiting time goes out as
					// hh:mm:ss, e.g. 90 becomes 01:30:00. Seats and waiting time are kept for the
					// bill dialog's regenerate and confirm buttons.
					RequestForBill(getConvertedFormat(waitingTime), seat, "0");
					waitingTime_val = getConvertedFormat(waitingTime);
					seats = seat;
				}
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				details_dialog.dismiss();
			}
		});
		details_dialog.show();
	}

	/**
	 * Tells the server the passenger has joined, sending the passenger's user id, the route id,
	 * the current location and the time; an ok reply marks the ride running in the shared list and
	 * closes the screen.
	 */
	void sendConfirmation() {
		dialog.setMessage(getString(R.string.request_for_confirmation));
		dialog.show();

		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SessionUserid = preferences.getString("userid", null);

		String updationurl = Utils.URL + "getStartConfirmation.php";

		queue = ApplicationController.getInstance().getRequestQueue();

		myReq = new StringRequest(Method.POST, updationurl, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {

				dialog.dismiss();

				Log.w("", "" + response.toString());
				if (response.toString().length() > 0 && response != null) {
					try {

						JSONObject jsonObject = new JSONObject(response.toString());

						if (jsonObject != null) {

							String Result = jsonObject.getString("Response");
							if (Result.equalsIgnoreCase("ok")) {
								journeyDataLayout.setVisibility(View.GONE);
								completedButton.setVisibility(View.VISIBLE);
								operationsLayout.setVisibility(View.VISIBLE);
								joinedButton.setVisibility(View.GONE);
								// Every entry whose ride id matches, ignoring case, is set to
								// running; removing and re-adding at the same index keeps the list
								// order and size.
								for (int i = 0; i < Utils.currentRideDatas.size(); i++) {
									CurrentRideData RideData = Utils.currentRideDatas.get(i);
									if (RideData.getRide_id().equalsIgnoreCase(currentRideData.getRide_id())) {
										RideData.setStatus(Contstants.RUNNING_STATUS);
										Log.w("", "Getting " + RideData.getStatus());
										Utils.currentRideDatas.remove(i);
										Utils.currentRideDatas.add(i, RideData);
									}
								}

								// finish() runs right after the list update, so the layout changes
								// above last only until the screen closes.
								ViewDetailsToDriver.this.finish();

							}
							// An Error reply shows the server's ResponseType in an alert whose OK
							// closes the screen; other reply values only dismiss the progress
							// dialog.
							if (Result.equalsIgnoreCase("Error")) {
								showAlert(jsonObject.getString("ResponseType"), "Try Again");
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();

						dialog.dismiss();

					}
				} else {
					dialog.dismiss();
				}
			}

		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Timeouts and lost connections get a toast; a ServerError only dismisses the
				// progress dialog.
				if (error instanceof TimeoutError) {
					Toast.makeText(getApplicationContext(), getString(R.string.connectiontimeout), Toast.LENGTH_LONG)
							.show();
					dialog.dismiss();

				}
				if (error instanceof NoConnectionError) {
					dialog.dismiss();
					Toast.makeText(getApplicationContext(), getString(R.string.nointernet), Toast.LENGTH_LONG).show();
				}
				if (error instanceof ServerError) {
					dialog.dismiss();
				}
			}
		}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_id", currentRideData.getUser_id());
				params.put("route_id", currentRideData.getRouteid());
				params.put("location", Utils.currentLocation);
				params.put("time", getCurrentTime());
				Log.w("", "Data before " + currentRideData.getUser_id() + "  " + currentRideData.getRouteid() + "  "
						+ getCurrentTime());
				return params;
			}
		};

		// 7 second timeout with up to 3 retries.
		myReq.setRetryPolicy(new DefaultRetryPolicy(7000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// The request is queued only when the passenger's user id is present; otherwise a generic
		// error toast appears.
		if (currentRideData.getUser_id() == null || currentRideData.getUser_id().isEmpty()) {
			Toast.makeText(getApplicationContext(), getString(R.string.genricerror), Toast.LENGTH_LONG).show();
		}
		if (currentRideData.getUser_id() != null && !currentRideData.getUser_id().isEmpty()) {
			// Adding the request to the queue
			queue.add(myReq);
		}
	}

	/**
	 * billingLocation is filled by RequestForBill's getParams and passed back to the server by the
	 * bill dialog's confirm button.
	 */
	String billingLocation, billingTime;

	/**
	 * Asks the server to compute the bill for the given seats, waiting time in hh:mm:ss and
	 * distance; an ok reply opens the bill dialog with the server's figures. Called first from
	 * getSeatDialog with distance 0 and again from the regenerate button with the typed distance.
	 */
	void RequestForBill(String waitingTime, String numberSeats, String distance) {
		dialog.setMessage(getString(R.string.generating_bill));
		dialog.show();
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SessionUserid = preferences.getString("userid", null);
		String updationurl = Utils.URL + "generateBill.php";
		queue = ApplicationController.getInstance().getRequestQueue();
		myReq = new StringRequest(Method.POST, updationurl, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				dialog.dismiss();
				Log.w("", "" + response.toString());
				if (response.toString().length() > 0 && response != null) {
					try {
						JSONObject jsonObject = new JSONObject(response.toString());
						if (jsonObject != null) {
							String Result = jsonObject.getString("Response");
							if (Result.equalsIgnoreCase("ok")) {
								String pickup_location = jsonObject.getString("pickup_location");
								String dropping_location = jsonObject.getString("dropping_location");
								String no_seats = jsonObject.getString("no_seats");
								String waiting_time = jsonObject.getString("waiting_time");
								String trip_distance = jsonObject.getString("distance");
								String charges = jsonObject.getString("charges");
								String total_charges = jsonObject.getString("total_charges");
								showDialog(pickup_location, dropping_location, trip_distance, waiting_time, charges,
										no_seats, total_charges);
								// Set after showDialog has filled its fields, so confirming
								// without an edit sends the server's distance.
								traveleddistance = trip_distance;
							}
							if (Result.equalsIgnoreCase("Error")) {
								showAlert(jsonObject.getString("ResponseType"), "Try Again");
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();

						dialog.dismiss();

					}
				} else {
					// An empty reply shows a generic alert, which closes the screen on OK.
					dialog.dismiss();
					showAlert(getString(R.string.genricerror), getString(R.string.tryagain));
				}
			}

		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dialog.dismiss();
				if (error instanceof TimeoutError) {
					Toast.makeText(getApplicationContext(), getString(R.string.connectiontimeout), Toast.LENGTH_LONG)
							.show();

				}
				if (error instanceof NoConnectionError) {
					Toast.makeText(getApplicationContext(), getString(R.string.nointernet), Toast.LENGTH_LONG).show();
					try {
						myReq.getRetryPolicy().retry(error);
					} catch (VolleyError e) {
						e.printStackTrace();
					}
				}
				// The else branch below applies to every error that is not a ServerError,
				// including timeouts and lost connections. They get the toast above and then a
				// generic alert that closes the screen; a ServerError gets the same alert.
				if (error instanceof ServerError) {

					try {
						myReq.getRetryPolicy().retry(error);
					} catch (VolleyError e) {
						e.printStackTrace();
					}
					showAlert(getString(R.string.genricerror), getString(R.string.tryagain));
				} else {
					showAlert(getString(R.string.genricerror), getString(R.string.tryagain));
				}
			}
		}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// Volley calls getParams when it builds the request body, so billingLocation takes
				// Utils.currentLocation at send time.
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_id", currentRideData.getUser_id());
				params.put("route_id", currentRideData.getRouteid());
				params.put("no_seats", numberSeats);
				params.put("waiting_time", waitingTime);
				params.put("location", Utils.currentLocation);
				params.put("time", getCurrentTime());
				billingTime = Utils.currentLocation;
				billingLocation = Utils.currentLocation;
				params.put("distance", distance);
				return params;
			}
		};
		// 2 second timeout with up to 3 retries.
		myReq.setRetryPolicy(new DefaultRetryPolicy(2000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		try {
			Thread.sleep(1000);

			if (currentRideData.getUser_id() == null || currentRideData.getUser_id().isEmpty()) {
				Toast.makeText(getApplicationContext(), getString(R.string.genricerror), Toast.LENGTH_LONG).show();
			}
			if (currentRideData.getUser_id() != null && !currentRideData.getUser_id().isEmpty()) {
				// Adding the request to the queue
				queue.add(myReq);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Bill dialog from showDialog; onClick dismisses it before the next request.
	 */
	Dialog op_dialog;
	/**
	 * Saved by getSeatDialog: the seat count, and the waiting time already in hh:mm:ss form.
	 */
	String seats, waitingTime_val;
	/**
	 * Distance for the next regenerate or confirm: set from the server's bill and overwritten by
	 * the driver's edits in the bill dialog.
	 */
	String traveleddistance;

	/**
	 * Fills the bill dialog from the server's reply; distance, total and charge must parse as
	 * doubles or parseDouble throws. DecimalFormat #0.00 shows 3.14159 as 3.14 and 0.5 as 0.50.
	 */
	void showDialog(String source, String destination, String tripdistance, String waitingTime, String charge,
			String persons, String total) {
		op_dialog = new Dialog(this);
		op_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		op_dialog.setContentView(R.layout.activity_confirmbill);
		TextView tv_source = (TextView) op_dialog.findViewById(R.id.source);
		TextView tv_destination = (TextView) op_dialog.findViewById(R.id.destination);
		final Button btn_Regenerate = (Button) op_dialog.findViewById(R.id.regeneratebill);
		final Button btn_SendBill = (Button) op_dialog.findViewById(R.id.confirmbill);
		final EditText et_distance = (EditText) op_dialog.findViewById(R.id.txtdistancevalue);
		TextView tv_waitingtime = (TextView) op_dialog.findViewById(R.id.txtwaitingvalue);
		TextView tv_totalCharge = (TextView) op_dialog.findViewById(R.id.texttotalcharge);
		TextView tv_charge = (TextView) op_dialog.findViewById(R.id.txtchargevalue);
		TextView tv_noofpersons = (TextView) op_dialog.findViewById(R.id.noofpersons);
		// Regenerate stays hidden until the distance is edited; both buttons go to the activity's
		// onClick.
		btn_Regenerate.setVisibility(View.GONE);
		btn_Regenerate.setOnClickListener(this);
		btn_SendBill.setOnClickListener(this);
		// Addresses are shortened by getSubstring, which drops their last three comma parts.
		tv_source.setText(getSubstring(source));
		tv_destination.setText(getSubstring(destination));
		tv_waitingtime.setText(waitingTime);
		DecimalFormat twoDForm = new DecimalFormat("#0.00");
		et_distance.setText(twoDForm.format(Double.parseDouble(tripdistance)) + " Km");
		tv_totalCharge.setText("" + twoDForm.format(Double.parseDouble(total)));
		tv_charge.setText("" + twoDForm.format(Double.parseDouble(charge)));
		tv_noofpersons.setText(persons);
		// Added after the setText calls, so filling the field does not fire it. Any edit hides
		// Send and shows Regenerate, so a changed distance is billed again before it can be sent;
		// e.g. 13.00 Km is stored as 13.00.
		et_distance.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				btn_Regenerate.setVisibility(View.VISIBLE);
				btn_SendBill.setVisibility(View.GONE);
				traveleddistance = et_distance.getText().toString().replace("Km", "").trim();

			}
		});
		op_dialog.show();
	}

	/**
	 * Sends the accepted bill; an ok reply shows a success alert, which closes the screen on OK,
	 * and marks the ride completed in the shared list.
	 */
	void sendBillForConfirmation(String waitingTime, String numberSeats, String distance, String location, String time) {
		dialog.setMessage(getString(R.string.bill_for_confirmation));
		dialog.show();
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SessionUserid = preferences.getString("userid", null);
		String updationurl = Utils.URL + "getEndConfirmation.php";
		queue = ApplicationController.getInstance().getRequestQueue();
		myReq = new StringRequest(Method.POST, updationurl, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				dialog.dismiss();
				Log.w("", "" + response.toString());
				if (response.toString().length() > 0 && response != null) {
					try {
						JSONObject jsonObject = new JSONObject(response.toString());
						if (jsonObject != null) {
							String Result = jsonObject.getString("Response");
							if (Result.equalsIgnoreCase("ok")) {
								showAlert(getString(R.string.bill_sent), getString(R.string.congrats));
								// Same in-place status update as in sendConfirmation, here to
								// completed.
								for (int i = 0; i < Utils.currentRideDatas.size(); i++) {
									CurrentRideData RideData = Utils.currentRideDatas.get(i);
									if (RideData.getRide_id().equalsIgnoreCase(currentRideData.getRide_id())) {
										RideData.setStatus(Contstants.COMPLETED_STATUS);
										Log.w("", "Getting " + RideData.getStatus());
										Utils.currentRideDatas.remove(i);
										Utils.currentRideDatas.add(i, RideData);
									}
								}

							}
							if (Result.equalsIgnoreCase("Error")) {
								showAlert(jsonObject.getString("ResponseType").toString(), "Error");
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();

						dialog.dismiss();

					}
				} else {
					dialog.dismiss();
				}
			}

		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dialog.dismiss();
				// Each of the three error types gets its own alert from AlertDialogManager rather
				// than a toast.
				if (error instanceof TimeoutError) {
					new AlertDialogManager().showAlertDialog(ViewDetailsToDriver.this,
							getString(R.string.connectiontimeout), getString(R.string.connectiontimeoutmessage), false);

				}
				if (error instanceof NoConnectionError) {
					new AlertDialogManager().showAlertDialog(ViewDetailsToDriver.this, getString(R.string.tryagain),
							getString(R.string.nointernet), false);
				}
				if (error instanceof ServerError) {
					new AlertDialogManager().showAlertDialog(ViewDetailsToDriver.this, getString(R.string.tryagain),
							getString(R.string.servererror), false);
				}
			}
		}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_id", currentRideData.getUser_id());
				params.put("route_id", currentRideData.getRouteid());
				params.put("no_seats", numberSeats);
				params.put("waiting_time", waitingTime);
				// Uses the location passed in, saved by the last bill request, while the time is
				// taken fresh.
				params.put("location", location);
				params.put("time", getCurrentTime());
				params.put("distance", distance);
				Log.w("", "distance " + distance);
				return params;
			}
		};
		// 10 second timeout with up to 3 retries.
		myReq.setRetryPolicy(new DefaultRetryPolicy(10000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		try {
			Thread.sleep(1000);
			if (currentRideData.getUser_id() == null || currentRideData.getUser_id().isEmpty()) {
				showError();
			}
			if (currentRideData.getUser_id() != null && !currentRideData.getUser_id().isEmpty()) {
				// Adding the request to the queue
				queue.add(myReq);
			}
		} catch (InterruptedException e) {
			showError();
			e.printStackTrace();

		}
	}

	/**
	 * Generic try-again alert, shown when the user id is missing, the one-second wait is
	 * interrupted, or a reply is not valid JSON.
	 */
	private void showError() {
		new AlertDialogManager().showAlertDialog(this, getString(R.string.tryagain), getString(R.string.genricerror),
				false);
	}

	/**
	 * Builds local time as yyyy-MM-dd HH:mm. Calendar.MONTH counts from 0, hence the +1: index 2
	 * becomes 03. pad adds a zero only below 10, so the year is unchanged.
	 */
	String getCurrentTime() {
		Calendar c = Calendar.getInstance();

		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		final String Time = new StringBuilder().append(pad(c.get(Calendar.HOUR_OF_DAY))).append(":")
				.append(pad(c.get(Calendar.MINUTE))).toString();

		String Date = "" + new StringBuilder().append(pad(year)).append("-").append(pad(month + 1)).append("-")
				.append(pad(day)).append(" ");
		return Date + Time;
	}

	/**
	 * Non-cancelable alert whose OK also finishes the activity, so each caller's success or error
	 * path ends on the previous screen. Takes the message first, then the title.
	 */
	public void showAlert(String msg, String title) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(msg).setTitle(title).setCancelable(false)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						ViewDetailsToDriver.this.finish();
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();

	}

	/**
	 * Turns whole minutes into hh:mm:00: 75 gives 1 hour and 15 minutes, 01:15:00, and 5 gives
	 * 00:05:00. Non-numeric input makes parseInt throw; getSeatDialog rejects negatives before
	 * calling it.
	 */
	String getConvertedFormat(String source) {
		String formatedtime = "";
		if (Integer.parseInt(source) >= 60) {
			int hour = Integer.parseInt(source) / 60;
			int minutes = Integer.parseInt(source) % 60;
			formatedtime = pad(hour) + ":" + pad(minutes) + ":00";
		} else if (Integer.parseInt(source) < 60) {
			int hour = 0;
			int minutes = Integer.parseInt(source) % 60;
			formatedtime = pad(hour) + ":" + pad(minutes) + ":00";
		}
		return formatedtime;
	}

	/**
	 * Left-pads with one zero below 10: 7 becomes 07 and 12 stays 12.
	 */
	private static String pad(int c) {
		return c >= 10 ? String.valueOf(c) : "0" + String.valueOf(c);
	}

	/**
	 * Drops the last three comma-separated parts of an address: A, B, C, D, E gives A, B. With two
	 * or three parts the result is empty, and text without commas comes back whole. Parts keep
	 * their spaces because nothing is trimmed.
	 */
	String getSubstring(String source) {
		String s = source;
		if (source.contains(",")) {
			String[] address = source.split(",");
			s = "";
			for (int i = 0; i < address.length - 3; i++) {
				if (s.equals("")) {
					s = s + address[i];
				} else {
					s = s + "," + address[i];
				}
			}
		}
		return s;
	}

	/**
	 * Posts the ride id with confirm_flag 1 to confirm or 0 to reject, using a local request that
	 * leaves the myReq field unchanged. On ok, the message alert's OK switches to the confirmed
	 * layout and closes the screen; otherwise the server's ResponseType appears in an alert kept
	 * in the alertDialog field.
	 */
	void updateRideSatus(final String ride_id, final String confirm_flag, final String message) {

		queue = ApplicationController.getInstance().getRequestQueue();
		StringRequest myReq = new StringRequest(Method.POST, confiemUrl, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				final String tag = getClass().getName();
				if (response != null && response.length() > 0) {
					try {
						JSONObject responseObject = new JSONObject(response);
						if (responseObject != null) {
							String responseStatus = responseObject.getString("Response");
							if (responseStatus.equalsIgnoreCase("ok")) {

								Log.w(tag, "Getting intent " + GCMIntentService.intent);
								dialog.dismiss();
								AlertDialog.Builder builder = new AlertDialog.Builder(ViewDetailsToDriver.this);
								builder.setMessage(message);
								builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										journeyDataLayout.setVisibility(View.GONE);
										completedButton.setVisibility(View.GONE);
										operationsLayout.setVisibility(View.VISIBLE);
										joinedButton.setVisibility(View.VISIBLE);
										confirmRide.setVisibility(View.GONE);
										rejectRide.setVisibility(View.GONE);
										joinedButton.setOnClickListener(ViewDetailsToDriver.this);
										finish();
									}
								});
								builder.create();
								builder.show();

							}
							if (!responseStatus.equalsIgnoreCase("ok")) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										ViewDetailsToDriver.this);
								builder.setMessage(responseObject.getString("ResponseType"));
								builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										alertDialog.dismiss();
									}
								});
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
			@Override
			public void onErrorResponse(VolleyError error) {

				if (error instanceof TimeoutError) {
					new AlertDialogManager().showAlertDialog(ViewDetailsToDriver.this,
							getString(R.string.connectiontimeout), getString(R.string.connectiontimeoutmessage), false);
				}
				if (error instanceof NoConnectionError) {
					new AlertDialogManager().showAlertDialog(ViewDetailsToDriver.this,
							getString(R.string.networkproblem), getString(R.string.nointernet), false);
				}
				if (error instanceof ServerError) {
					new AlertDialogManager().showAlertDialog(ViewDetailsToDriver.this, getString(R.string.tryagain),
							getString(R.string.servererror), false);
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
		// 10 second timeout with up to 5 retries.
		myReq.setRetryPolicy(new DefaultRetryPolicy(10000, 5, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// Queued only when both the user id and the ride id are non-null; the progress dialog
		// created here replaces the dialog field, and the ok branch of onResponse dismisses it.
		if (currentRideData.getUser_id() != null && currentRideData.getRide_id() != null) {
			queue.add(myReq);
			dialog = ProgressDialog.show(ViewDetailsToDriver.this, null, getString(R.string.update_msg), true, true);
		}
	}
}
