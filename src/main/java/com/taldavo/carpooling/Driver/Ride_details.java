/*
 * Shows one driver route and the entries booked on it. onCreate reads the route's source,
 * destination, times, status and numeric ID from the "data" bundle of the launching intent and
 * fills the header views. Each onResume posts that ID to getRideDetails.php through the shared
 * Volley queue. On an "ok" reply, Parsedata rebuilds the static Utils.currentRideDatas list and a
 * matching list of RidesUserDetailsActivity pages, then installs a new pager adapter. Each page
 * holds only its index and the total, and reads its entry from that static list, so both lists
 * must stay the same length and order.
 */
package com.taldavo.carpooling.Driver;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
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

public class Ride_details extends FragmentActivity implements View.OnClickListener {
	/**
	 * Pages rebuilt on each successful parse; getFragments hands this same list to the adapter, so
	 * clearing it also empties what the current adapter sees.
	 */
	List<Fragment> fList;
	ViewPager mViewPager;
	MyPageAdapter pageAdapter;
	ProgressBar progressBar;
	LinearLayout userdetails;
	TextView nouser;
	StringRequest myReq;
	RequestQueue queue;
	String Source,Destination,Booking_time,Travel_time,Status;
	/**
	 * Parsed from the "ID" string, which must be a decimal integer or Integer.parseInt throws.
	 */
	int Routeid;
	TextView source,destination,bookingtime,traveltime;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ridedetails);
		fList= new ArrayList<Fragment>();
		userdetails=(LinearLayout) findViewById(R.id.userdetails_layout);
		source=(TextView) findViewById(R.id.sourcetv);
		destination=(TextView) findViewById(R.id.destinationtv);
		bookingtime=(TextView) findViewById(R.id.bookingtimetv);
		traveltime=(TextView) findViewById(R.id.journeytimetv);
		nouser=(TextView) findViewById(R.id.nouser);
		mViewPager=(ViewPager) findViewById(R.id.pager);
		mViewPager.setPageMargin(50);
		progressBar=(ProgressBar) findViewById(R.id.progressBar1);
		// The launching intent must carry a bundle under "data" with the keys read below.
		Bundle b=getIntent().getBundleExtra("data");
		Source=b.getString("Source");
		Destination=b.getString("Destination");
		Booking_time=b.getString("Booking_time");
		Travel_time= b.getString("Travel_time");
		Status=b.getString("Status");
		Routeid=Integer.parseInt(b.getString("ID"));
		source.setText(Source);
		destination.setText(Destination);
		bookingtime.setText(Booking_time);
		traveltime.setText(Travel_time);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onResume() {
		// Refetches on every resume, so returning from a detail screen shows fresh data; a string
		// built from an int is never empty, so getRouteDetails always queues the request here.
		getRouteDetails(""+Routeid);
		super.onResume();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds a POST carrying routeId as the "route_id" form field; success goes to Parsedata, and
	 * three Volley error types each swap the pager for the nouser text with a matching message.
	 */
	void getRouteDetails(final String routeId) {
		String updationurl = Utils.URL + "getRideDetails.php";
		queue = ApplicationController.getInstance().getRequestQueue();
		myReq = new StringRequest(Request.Method.POST, updationurl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// Passes the Routeid field rather than the routeId argument; the two are
						// equal when called from onResume.
						Parsedata(response.toString(), "" + Routeid);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Other VolleyError subclasses match none of these checks and leave the
						// views unchanged.
						if (error instanceof TimeoutError) {
							nouser.setText(getResources().getString(R.string.connectiontimeout));
							nouser.setVisibility(View.VISIBLE);
							mViewPager.setVisibility(View.GONE);
							progressBar.setVisibility(View.GONE);
						}
						if (error instanceof NoConnectionError) {
							nouser.setText(getResources().getString(R.string.nointernet));
							nouser.setVisibility(View.VISIBLE);
							mViewPager.setVisibility(View.GONE);
							progressBar.setVisibility(View.GONE);
						}
						if (error instanceof ServerError) {
							nouser.setText(getResources().getString(R.string.servererror));
							nouser.setVisibility(View.VISIBLE);
							mViewPager.setVisibility(View.GONE);
							progressBar.setVisibility(View.GONE);
						}
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("route_id", routeId);
				return params;
			}
		};
		// Volley adds timeout times multiplier to the timeout on each retry, so with 1.0 the
		// attempts wait 10 s, 20 s, 40 s and so on, across up to six attempts.
		myReq.setRetryPolicy(new DefaultRetryPolicy(10000,
				5, 1.0f));
		if (routeId !=null && !routeId.isEmpty()) {
			queue.add(myReq);
		}
		if (routeId == null || routeId.isEmpty()) {
			showError();
		}
	}
	
	

	/**
	 * Only a non-empty response is parsed. "Response" equal to "ok" (any case) rebuilds the pages,
	 * "Error" shows nouser, and any other value changes nothing. A missing key throws
	 * JSONException and raises the retry dialog.
	 */
	void Parsedata(String response, String routeid) {
		if (response.toString() != null && response.toString().length() > 0) {
			Log.w("", response.toString() + "");
			try {
				JSONObject jsonObject = new JSONObject(response.toString());
				if (jsonObject != null) {
					String Result = jsonObject.getString("Response");
					if (Result.equalsIgnoreCase("ok")) {
						nouser.setVisibility(View.GONE);
						progressBar.setVisibility(View.GONE);
						mViewPager.setVisibility(View.VISIBLE);
						// Both lists are cleared before the loop so index i in each page bundle
						// matches the entry's position in Utils.currentRideDatas.
						Utils.currentRideDatas.clear();
						JSONArray listArray = jsonObject.getJSONArray("list");
						fList.clear();
						for (int i = 0; i < listArray.length(); i++) {
							JSONObject listdetails = listArray
									.getJSONObject(i);
							CurrentRideData currentRideData;
							// getString throws if any of these keys is missing, ending the loop
							// with the earlier entries already added to both lists.
							String ride_id = listdetails.getString("ride_id");
							String user_id = listdetails.getString("user_id");
							String pickup_latlong = listdetails.getString("pickup_latlong");
							String pickup_name = listdetails.getString("pickup_name");
							String pickup_time = listdetails.getString("pickup_time");
							String dropping_latlong = listdetails.getString("dropping_latlong");
							String dropping_name = listdetails.getString("dropping_name");
							String dropping_time = listdetails.getString("dropping_time");
							String waiting_time = listdetails.getString("waiting_time");
							String no_of_persons = listdetails.getString("no_of_persons");
							String charges = listdetails.getString("charges");
							String user_full_name = listdetails.getString("user_full_name");
							String distance = listdetails.getString("distance");
							String user_image = listdetails.getString("user_image");
							String status = listdetails.getString("status");
							String confirm_status = listdetails.getString("confirm_status");
							currentRideData = new CurrentRideData();
							currentRideData.setUser_full_name(user_full_name);
							currentRideData.setCharges(charges);
							currentRideData.setDistance(distance);
							currentRideData.setDropping_latlong(dropping_latlong);
							currentRideData.setDropping_name(dropping_name);
							currentRideData.setDropping_time(dropping_time);
							currentRideData.setNo_of_persons(no_of_persons);
							currentRideData.setPickup_latlong(pickup_latlong);
							currentRideData.setPickup_name(pickup_name);
							currentRideData.setPickup_time(pickup_time);
							currentRideData.setRide_id(ride_id);
							currentRideData.setStatus(status);
							currentRideData.setUser_id(user_id);
							currentRideData.setUser_image(user_image);
							currentRideData.setWaiting_time(waiting_time);
							currentRideData.setRouteid(routeid);
							currentRideData.setConfirm_status(confirm_status);
							Bundle b= new Bundle();
							// For three entries, the pages get (DATA, Total) of (0,3), (1,3) and
							// (2,3).
							b.putInt("DATA", i);
							b.putInt("Total", listArray.length());
							fList.add(RidesUserDetailsActivity.newInstance(b));
						
							// Added in the same iteration as its page, which keeps the two lists
							// index-aligned.
							Utils.currentRideDatas.add(currentRideData);
						}
						List<Fragment> fragments = getFragments();

						// This local adapter hides the unassigned field of the same name; a new
						// adapter is built on every successful parse.
						MyPageAdapter pageAdapter = new MyPageAdapter(
								getSupportFragmentManager(), fragments);
						pageAdapter.notifyDataSetChanged();
						try {
							// Any exception from installing the adapter is reduced to a generic
							// toast.
							mViewPager.setAdapter(pageAdapter);
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(),
									getResources().getString(R.string.genricerror), Toast.LENGTH_SHORT).show();
						}
					}
					if(Result.equalsIgnoreCase("Error"))
					{
						// nouser keeps whatever text it last had, either from the layout or from
						// an earlier network error.
						nouser.setVisibility(View.VISIBLE);
						mViewPager.setVisibility(View.GONE);
						progressBar.setVisibility(View.GONE);
					}
				}
			}

			catch (JSONException e) {
				showError();
				e.printStackTrace();
			}

		}
	}

	/**
	 * Shows the tryagain and genricerror strings through AlertDialogManager.
	 */
	private void showError() {
		new AlertDialogManager().showAlertDialog(Ride_details.this,
				getResources().getString(R.string.tryagain), getResources().getString(R.string.genricerror),
				false);
	}

	/**
	 * Serves pages straight from the list it was given, without copying it.
	 */
	public class MyPageAdapter extends FragmentPagerAdapter {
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
			// POSITION_NONE makes the ViewPager treat every current page as removed when the data
			// set changes, so pages are rebuilt instead of kept.
			return POSITION_NONE;
		}
	}

	@Override
	public void onClick(View v) {
	}
	private List<Fragment> getFragments()
	{
		// Returns fList itself, not a copy.
		return fList;
	}
}
