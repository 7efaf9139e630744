/*
 * Shows a driver's current route and the passengers booked on it, and lets the driver mark the
 * route as completed. onCreateView builds the views and calls getCurrentRoute, which posts the
 * stored user id. On an "ok" reply it adds a routeinfo to the static data list, and setViewDetails
 * fills the text fields from the first entry, wires the completion button and calls
 * getCurrentRouteDetails with the route id. Parsedata turns that reply into CurrentRideData
 * entries in the shared Utils.currentRideDatas list and one pager page per ride. Pressing the
 * completion button posts the route id through changetoCompleted, shows the server's ResponseType
 * and restarts ServiceProviderActivity.
 */
package com.taldavo.carpooling.Driver;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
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
import com.taldavo.carpooling.AlertDialogManager;
import com.taldavo.carpooling.ApplicationController;
import com.taldavo.carpooling.R;
import com.taldavo.carpooling.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurrentRunningRoute extends Fragment implements
		View.OnClickListener {
	TextView source, destination, bookingtime, traveltime, message,
			errorMessage;
	RequestQueue queue;
	StringRequest myReq;
	/* View pager data */
	ViewPager mViewPager;
	/**
	 * Static, so every instance of this fragment shares it, but onCreate replaces it with a new
	 * list each time a fragment is created; setViewDetails only ever reads index 0.
	 */
	static ArrayList<routeinfo> data;
	LinearLayout userdetails, datalayout, emptylayout,progressLayout;
	TextView nouser;
	ProgressBar bar;
	LinearLayout ridecompletedbutton;
	/**
	 * Pager pages, one per booked ride, rebuilt by Parsedata; the adapter holds this same list
	 * object through getFragments.
	 */
	List<Fragment> fList;
	SharedPreferences preferences = null;
	String SessionUserid;
	AlertDialog alertDialog;
	/**
	 * Loading dialog shared by getCurrentRoute and changetoCompleted; it is created in onCreate,
	 * which must run before onCreateView calls getCurrentRoute.
	 */
	ProgressDialog dialog;
	String Source;
	String Destination;
	String Booking_time;
	String Travel_time;
	int Routeid;
	/**
	 * TAG is both the log tag and the request tag that onDestroy uses to cancel pending loads.
	 */
	String Status,TAG="CURRENT";

	/**
	 * Creates the dialog and both lists before any view exists; both lists start empty again each
	 * time the fragment is created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dialog = new ProgressDialog(getActivity());
		data = new ArrayList<routeinfo>();
		fList = new ArrayList<Fragment>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater
				.inflate(R.layout.activity_currentroutedetails, null);
		userdetails = (LinearLayout) v.findViewById(R.id.userdetails_layout);
		source = (TextView) v.findViewById(R.id.sourcetv);
		destination = (TextView) v.findViewById(R.id.destinationtv);
		bookingtime = (TextView) v.findViewById(R.id.bookingtimetv);
		nouser = (TextView) v.findViewById(R.id.nouser);
		traveltime = (TextView) v.findViewById(R.id.journeytimetv);
		mViewPager = (ViewPager) v.findViewById(R.id.pager);
		message = (TextView) v.findViewById(R.id.message);
		errorMessage = (TextView) v.findViewById(R.id.errormessage);
		bar = (ProgressBar) v.findViewById(R.id.progressBar);
		datalayout = (LinearLayout) v.findViewById(R.id.journeydeails_layout);
		emptylayout = (LinearLayout) v.findViewById(R.id.empty_layout);
		progressLayout = (LinearLayout) v.findViewById(R.id.progresslayout);
		ridecompletedbutton = (LinearLayout) v
				.findViewById(R.id.ride_completed);
		// The route load starts as soon as the view is built, so every view field above must be
		// assigned first.
		getCurrentRoute(0);
		return v;
	}

	void getCurrentRoute(final int pagenumber) {
		dialog.setMessage(getResources().getString(R.string.loadingmsg));
		// Cancelling the loading dialog, for example with Back, leaves this screen by starting
		// ServiceProviderActivity and finishing the host activity.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				startActivity(new Intent(getActivity(),
						ServiceProviderActivity.class));
				getActivity().finish();
			}
		});
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The id comes from the default shared preferences and is null if "userid" was never
		// stored; it is sent as user_id in getParams.
		SessionUserid = preferences.getString("userid", null);
		String updationurl = Utils.URL
				+ "getMyCurrentRoute.php";
		queue = ApplicationController.getInstance().getRequestQueue();
		/* Fetching the driver's current route from the server */
		myReq = new StringRequest(Request.Method.POST, updationurl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						dialog.dismiss();
						// Only a non-empty body is parsed; a body without a "Response" key throws
						// JSONException and reaches the generic error below.
						if (response != null && !response.toString().isEmpty()) {
							Log.w("", "" + response.toString());
							try {
								JSONObject jsonObject = new JSONObject(response
										.toString());
								if (jsonObject != null) {
									String Result = jsonObject
											.getString("Response");

									// On "ok", the spinner and message are hidden, the journey
									// layout is shown, and the route_data fields are copied into a
									// routeinfo before the view is filled.
									if (Result.equalsIgnoreCase("ok")) {
										bar.setVisibility(View.GONE);
										message.setVisibility(View.GONE);
										datalayout.setVisibility(View.VISIBLE);
										emptylayout.setVisibility(View.GONE);
										dialog.dismiss();
										JSONObject routedata = jsonObject.getJSONObject("route_data");
										routeinfo data1 = new routeinfo();
										data1.setId(routedata.getString("route_id")); 
										data1.setlocation(routedata.getString("source_name"));
										data1.setDestinationlocation(routedata.getString("destination_name"));
										data1.setTravelTime(routedata.getString("time_start"));
										data1.setstartTime(routedata.getString("date"));
										data1.setStatus(routedata.getString("status"));
										// The entry is appended, and setViewDetails reads index 0,
										// so only the first route ever stored in this list is
										// displayed.
										data.add(data1);
										setViewDetails();
									}
									// "Error" replaces the progress layout with the
									// no-current-route text; any other Response value changes no
									// view after the dialog is dismissed.
									if (Result.equalsIgnoreCase("Error")) {
										 dialog.dismiss();
										 progressLayout.setVisibility(View.GONE);
										 errorMessage.setVisibility(View.VISIBLE);
										 errorMessage.setText(getResources().getString(R.string.currentnodata));
										 errorMessage.setTextSize(20);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								dialog.dismiss();
								progressLayout.setVisibility(View.GONE);
								errorMessage.setText(getResources().getString(R.string.genricerror));
								errorMessage.setVisibility(View.VISIBLE);
								errorMessage.setTextSize(20);
							}
						}
						// A null or empty body shows the generic error in place of the progress
						// layout.
						if (response == null || response.toString().isEmpty()) {
							dialog.dismiss();
							progressLayout.setVisibility(View.GONE);
							errorMessage.setText(getResources().getString(
									R.string.genricerror));
							errorMessage.setVisibility(View.VISIBLE);
							errorMessage.setTextSize(20);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						dialog.dismiss();
						// Only timeout, no-connection and server errors get a message; any other
						// VolleyError only dismisses the dialog and leaves the progress layout
						// showing.
						if (error instanceof TimeoutError) {
							progressLayout.setVisibility(View.GONE);
							errorMessage.setText(getResources().getString(R.string.connectiontimeout));
							errorMessage.setVisibility(View.VISIBLE);
							errorMessage.setTextSize(20);
						}
						if (error instanceof NoConnectionError) {
							progressLayout.setVisibility(View.GONE);
							errorMessage.setText(getResources().getString(R.string.nointernet));
							errorMessage.setVisibility(View.VISIBLE);
							errorMessage.setTextSize(20);
						}
						if (error instanceof ServerError) {
							progressLayout.setVisibility(View.GONE);
							errorMessage.setText(getResources().getString(R.string.servererror));
							errorMessage.setVisibility(View.VISIBLE);
							errorMessage.setTextSize(20);
						}

					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_id", SessionUserid);
				return params;
			}
		};
		// 5000 ms first timeout, 3 retries, multiplier 1.0; Volley adds timeout × multiplier after
		// each retry, so attempts wait 5000, 10000, 20000 and 40000 ms.
		myReq.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
		// Tagged so onDestroy can cancel it before its callbacks touch views that are gone.
		myReq.setTag(TAG);
		queue.add(myReq);
	}

	/**
	 * Requires data to be non-empty, since get(0) throws otherwise; it is only called right after
	 * an entry is added. The route id must be integer text, because parseInt throws
	 * NumberFormatException for anything else.
	 */
	void setViewDetails() {
		routeinfo info = data.get(0);

		if (info != null) {
			Source = info.sourcelocation;
			Destination = info.Destinationlocation;
			Booking_time = info.Time;
			Travel_time = info.TravelTime;
			Routeid = Integer.parseInt(info.routeid);
			source.setText(Source);
			destination.setText(Destination);
			bookingtime.setText(Booking_time);
			traveltime.setText(Travel_time);
			Status = "0";
			source.setEnabled(false);
			Log.w(TAG, "Sending route"+info.routeid);
			// The button is wired only after Routeid has been set, so onClick always sends a
			// loaded route id.
			ridecompletedbutton.setOnClickListener(this);
			// The rides request uses the original string id, not the parsed Routeid.
			getCurrentRouteDetails(info.routeid);
		}
	}

	/*
	 * Current ride info
	 */
	void getCurrentRouteDetails(final String routeid) {
		String updationurl = Utils.URL
				+ "getRideDetails.php";
		queue = ApplicationController.getInstance().getRequestQueue();
		/* Fetching the rides booked on this route */
		myReq = new StringRequest(Request.Method.POST, updationurl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// All parsing and page building happen in Parsedata, which also gets the
						// route id so that each ride can carry it.
						Parsedata(response.toString(), routeid);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (error instanceof TimeoutError) {
							nouser.setText(getResources().getString(
									R.string.connectiontimeout));
							nouser.setVisibility(View.VISIBLE);
							mViewPager.setVisibility(View.GONE);
							nouser.setTextSize(20);
						}
						if (error instanceof NoConnectionError) {
							nouser.setText(getResources().getString(
									R.string.nointernet));
							nouser.setVisibility(View.VISIBLE);
							mViewPager.setVisibility(View.GONE);
							nouser.setTextSize(20);
						}
						if (error instanceof ServerError) {
							nouser.setText(getResources().getString(
									R.string.servererror));
							nouser.setVisibility(View.VISIBLE);
							mViewPager.setVisibility(View.GONE);
							nouser.setTextSize(20);
						}
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("route_id", routeid);
				return params;
			}
		};
		// 10000 ms first timeout, 5 retries, multiplier 1.0, so the waits run 10, 20, 40, 80, 160
		// and 320 seconds.
		myReq.setRetryPolicy(new DefaultRetryPolicy(10000, 5, 1.0f));
		myReq.setTag(TAG);
		// The request is queued only for a non-empty id; a null or empty id shows the try-again
		// dialog instead.
		if (routeid!=null && !routeid.isEmpty()) {
			queue.add(myReq);
		}
		if (routeid==null  || routeid.isEmpty()) {
			showError();
		}
	}

	/**
	 * Turns the rides reply into parallel lists: page fragments in fList and ride details in
	 * Utils.currentRideDatas, then hands the pages to a new pager adapter.
	 */
	void Parsedata(String response, String routeid) {
		if (response.toString().length() > 0 && response != null) {
			Log.w("", "" + response.toString());
			try {
				JSONObject jsonObject = new JSONObject(response.toString());
				if (jsonObject != null) {
					String Result = jsonObject.getString("Response");

					if (Result.equalsIgnoreCase("ok")) {
						// Both lists are cleared before the loop so that they grow in step, with
						// page i and detail i added in the same pass.
						Utils.currentRideDatas.clear();
						JSONArray listArray = jsonObject.getJSONArray("list");
						fList.clear();
						for (int i = 0; i < listArray.length(); i++) {
							JSONObject listdetails = listArray
									.getJSONObject(i);

							// Every key is read with getString, so one missing key throws
							// JSONException, stops the loop and shows the try-again dialog.
							String ride_id = listdetails.getString("ride_id");
							String user_id = listdetails.getString("user_id");
							String pickup_latlong = listdetails
									.getString("pickup_latlong");
							String pickup_name = listdetails
									.getString("pickup_name");
							String pickup_time = listdetails
									.getString("pickup_time");
							String dropping_latlong = listdetails
									.getString("dropping_latlong");
							String dropping_name = listdetails
									.getString("dropping_name");
							String dropping_time = listdetails
									.getString("dropping_time");
							String waiting_time = listdetails
									.getString("waiting_time");
							String no_of_persons = listdetails
									.getString("no_of_persons");
							String charges = listdetails.getString("charges");
							String user_full_name = listdetails
									.getString("user_full_name");
							String distance = listdetails
									.getString("distance");
							String user_image = listdetails
									.getString("user_image");
							String status = listdetails.getString("status");
							String confirm_status = listdetails.getString("confirm_status");

							CurrentRideData details = new CurrentRideData();
							details.setUser_full_name(user_full_name);
							details.setCharges(charges);
							details.setDistance(distance);
							details.setDropping_latlong(dropping_latlong);
							details.setDropping_name(dropping_name);
							details.setDropping_time(dropping_time);
							details.setNo_of_persons(no_of_persons);
							details.setPickup_latlong(pickup_latlong);
							details.setPickup_name(pickup_name);
							details.setPickup_time(pickup_time);
							details.setRide_id(ride_id);
							details.setStatus(status);
							details.setUser_id(user_id);
							details.setUser_image(user_image);
							details.setWaiting_time(waiting_time);
							details.setRouteid(routeid);
							details.setConfirm_status(confirm_status);
							// Each page gets its index and the total count; for three rides the
							// pages carry DATA 0, 1 and 2, each with Total 3.
							Bundle b = new Bundle();
							b.putInt("DATA", i);
							b.putInt("Total", listArray.length());

							fList.add(RidesUserDetailsActivity.newInstance(b));
							Utils.currentRideDatas.add(details);
						}

						List<Fragment> fragments = getFragments();
						MyPageAdapter pageAdapter = new MyPageAdapter(
								getChildFragmentManager(), fragments);

						// A new adapter is built for every reply; because getItemPosition returns
						// POSITION_NONE, a data change makes the pager recreate all of its pages.
						pageAdapter.notifyDataSetChanged();
						mViewPager.setAdapter(pageAdapter);
						// An "ok" reply with an empty list hides the pager and shows the nouser
						// view with its layout text.
						if (fList.isEmpty()) {
							nouser.setVisibility(View.VISIBLE);
							mViewPager.setVisibility(View.GONE);
						}
					}
					// "Error" means no rides are booked, so the same empty state is shown.
					if (Result.equalsIgnoreCase("Error")) {
						nouser.setVisibility(View.VISIBLE);
						mViewPager.setVisibility(View.GONE);
					}
				}
			} catch (JSONException e) {
				showError();
				e.printStackTrace();
			}
		}
	}

	/**
	 * Serves pages straight from the list it is given, which is fList itself, so its count follows
	 * any later change to that list.
	 */
	private class MyPageAdapter extends FragmentStatePagerAdapter {

		private List<Fragment> fragments;

		public MyPageAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;

		}

		@Override
		public Fragment getItem(int position) {
			return this.fragments.get(position);

		}

		@Override
		public int getCount() {
			return this.fragments.size();

		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager treat every page as gone after a data change, so all
			// pages are rebuilt.
			return POSITION_NONE;

		}

	}

	/**
	 * Shows the try-again dialog with the generic error text through AlertDialogManager.
	 */
	private void showError() {
		AlertDialogManager alert = new AlertDialogManager();
		alert.showAlertDialog(getActivity(), getResources().getString(R.string.tryagain),
				getResources().getString(R.string.genricerror),
				false);
	}

	/**
	 * Returns fList itself, not a copy.
	 */
	private List<Fragment> getFragments() {
		return fList;

	}

	/**
	 * Only the ride-completed view reaches this listener.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ride_completed) {
			Toast.makeText(getActivity(), "Completed", Toast.LENGTH_SHORT)
					.show();
			Log.w("", "Sending route "+Routeid);
			// Routeid is turned back into text, so the id sent is never null.
			changetoCompleted(""+Routeid);
		}
	}

	/* Change Status of the route */
	void changetoCompleted(final String route_id) {
		dialog.setMessage("Changing status..");
		dialog.setCancelable(false);
		dialog.show();
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String updationurl = Utils.URL
				+ "endMyRoute.php";
		queue = ApplicationController.getInstance().getRequestQueue();
		/* Telling the server that the route has ended */
		myReq = new StringRequest(Request.Method.POST, updationurl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						dialog.dismiss();
						Log.w("", "" + response.toString());
						if (response.toString().length() > 0 && response != null) {
							try {
								JSONObject responseObject = new JSONObject(response);
								if (responseObject!=null) {
								boolean Result = responseObject
										.getString("Response").equalsIgnoreCase("ok");
								}

								// The dialog text is the server's ResponseType with its first
								// letter upper-cased, so "done" is shown as "Done".
								AlertDialog.Builder builder = new AlertDialog.Builder(
										getActivity());
								builder.setMessage("" + responseObject.getString("ResponseType").substring(0,1).toUpperCase()+responseObject.getString("ResponseType").substring(1));
								// Ok restarts ServiceProviderActivity. The alert and the restart
								// happen for any Response value, not only "ok".
								builder.setPositiveButton("Ok",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												alertDialog.dismiss();
												startActivity(new Intent(
														getActivity(),
														ServiceProviderActivity.class));
												getActivity().finish();
											}
										});
								alertDialog = builder.create();
								alertDialog.show();

							} catch (JSONException e) {
								showError();
								e.printStackTrace();
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						dialog.dismiss();
						// Timeout and no-connection errors show a long toast; every error is
						// logged below.
						if (error instanceof TimeoutError) {
							Toast.makeText(getActivity(), getResources().getString(R.string.connectiontimeout),
									Toast.LENGTH_LONG).show();
						}
						if (error instanceof NoConnectionError) {
							Toast.makeText(getActivity(), getResources().getString(R.string.nointernet),
									Toast.LENGTH_LONG).show();
							try {
								myReq.getRetryPolicy().retry(error);
							} catch (VolleyError e1) {
								e1.printStackTrace();
							}
						}
						if (error instanceof ServerError) {
							try {
								myReq.getRetryPolicy().retry(error);
							} catch (VolleyError e1) {
								e1.printStackTrace();
							}
						}
						Log.w("", "Getting Error.. " + error);

					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("route_id", route_id);
				return params;
			}
		};
		// Same retry schedule as the rides request. This request carries no tag, so onDestroy does
		// not cancel it.
		myReq.setRetryPolicy(new DefaultRetryPolicy(10000, 5, 1.0f));
		// From onClick the id is built from an int, so this branch always queues the request.
		if (route_id!=null) {
			queue.add(myReq);
		}
		if (route_id==null) {
			dialog.dismiss();
			queue.add(myReq);
		}
	}

	/**
	 * Cancelling by TAG stops the two tagged loads from delivering replies to a destroyed view;
	 * the shared dialog is dismissed as well.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		ApplicationController.getInstance().getRequestQueue().cancelAll(TAG);
		dialog.dismiss();
	}

}
