/*
 * Shows one driver's offered ride, chosen from a list passed in the fragment arguments, and lets
 * the user book seats on it. onCreateView reads the arguments and calls updateDetails, which fills
 * the driver fields and starts getRouteDetails. That request's reply goes to Parsedata, which
 * fills the shared Utils.currentRideDatas list and a pager with one UserInSameRide page per rider
 * already on the route. The book button opens getSeatDialog, which hands a seat count to addRide;
 * addRide posts the booking and showAlert reports the server's answer. routeId, set in
 * updateDetails, is read later by addRide, and both requests carry TAG so they can be cancelled
 * together.
 */
package com.taldavo.carpooling.user;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.taldavo.carpooling.Driver.CurrentRideData;
import com.taldavo.carpooling.R;
import com.taldavo.carpooling.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverDetailsFragment extends Fragment {
	/**
	 * Booking endpoint, posted to by addRide.
	 */
	String rideBookURL=Utils.URL+"addnewRide.php";
	ViewPager mViewPager;
	ImageView imageDriver;
	TextView txtDrivername,txtDistance,txtCarModel,txtCarNo,nouser,txtRideTime;
	Bundle bundle;
	Dialog dialog;
	ProgressDialog progressDialog;
	EditText edtSeat;
	Button btncheck;
	/**
	 * routeId comes from the chosen CarListInfo in updateDetails and is sent again as a booking
	 * parameter.
	 */
	String jsonoRideResponse,routeId;
	/**
	 * Rebuilt by Parsedata on each "ok" reply; the pager adapter is given this same list object
	 * through getFragments.
	 */
	List<Fragment> fList;
	String SessionUserid;
	SharedPreferences preferences=null;
	RequestQueue queue;
	/**
	 * Also the tag put on both requests, so cancelAll(TAG) reaches the riders load and the
	 * booking.
	 */
	String TAG ="DriverDetailsFragment";
	RideInfo rideInfo;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created once here and reused by every addRide call; onDestroy dismisses it.
		progressDialog=new ProgressDialog(getActivity());
		fList=new ArrayList<Fragment>();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Replies after this would reach a detached fragment.
		ApplicationController.getInstance().getRequestQueue().cancelAll(TAG);
		progressDialog.dismiss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.driver_details_fragments, null);

		btncheck=(Button)v.findViewById(R.id.btncheck);
		txtDrivername=(TextView)v.findViewById(R.id.txtDrivername);
		txtDistance=(TextView)v.findViewById(R.id.txtDistance);
		txtCarModel=(TextView)v.findViewById(R.id.txtCarModel);
		txtCarNo=(TextView)v.findViewById(R.id.txtCarNo);
		nouser=(TextView)v.findViewById(R.id.nouser);
		txtRideTime=(TextView)v.findViewById(R.id.txtRideTime);
		mViewPager= (ViewPager)v.findViewById(R.id.pagerride);
		imageDriver=(ImageView)v.findViewById(R.id.imageDriver);
		// Kept in a field because addRide later reads "RideInfo" from the same arguments.
		bundle =getArguments();
		btncheck.setClickable(false);
		if(bundle!=null)
		{
			btncheck.setClickable(true);
			updateDetails(bundle);
		}

		// Without arguments no details are loaded and the button stays unclickable, so only this
		// alert appears.
		if(bundle==null){
			AlertDialogManager	dialog = new AlertDialogManager();
			dialog.showAlertDialog(getActivity(),
					getResources().getString(R.string.genricerror),
					getResources().getString(R.string.genricerror), false);
		}


		btncheck.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getSeatDialog();
			}
		});
		// setOnClickListener makes the button clickable again, so the state is set after it.
		btncheck.setClickable(bundle!=null);
		return v;
	}

	public void updateDetails(Bundle arguments)
	{

		// The arguments must hold "data" as an ArrayList of CarListInfo and "Position" as an index
		// into it; for example, Position 2 selects the third car, and a missing Position reads as
		// 0.
		ArrayList<CarListInfo> data =(ArrayList<CarListInfo>)arguments.getSerializable("data");
		CarListInfo carinfo=data.get(arguments.getInt("Position"));
		routeId=carinfo.getRoute_id();
		txtDrivername.setText(carinfo.getDriver_name());
		// Distance is shown with an "m" suffix, so 350 becomes "350m".
		txtDistance.setText(""+carinfo.getDistance()+"m");
		txtCarModel.setText(carinfo.getVehicle_model());
		txtCarNo.setText(carinfo.getVehicle_number());
		txtRideTime.setText("Ride Start : "+carinfo.getTime_start());
		final ImageLoader imageLoader = ApplicationController.getImageLoader();
		// Volley shows no_image while the driver photo loads and profileicon if loading fails.
		imageLoader.get(carinfo.getDriver_image(), ImageLoader.getImageListener(imageDriver,R.drawable.no_image,R.drawable.profileicon));


		Log.w("Checking in driver", ""+carinfo.getVehicle_number());
		Log.w("Checking in driver", ""+routeId);
		// The riders on this route are loaded only after the driver fields are filled, because
		// routeId is set just above.
		getRouteDetails(routeId);
	}

	/**
	 * Posts route_id and shows the riders already on the route: a non-empty reply is parsed, and
	 * an empty one shows nouser and hides the pager. A timeout, a missing connection and a server
	 * error each put their own message into nouser; any other VolleyError leaves the view as it
	 * was.
	 */
	void getRouteDetails(final String routeId)
	{

		String updationurl=Utils.URL+"getRideDetails.php";

		queue=ApplicationController.getInstance().getRequestQueue();
		StringRequest myReq = new StringRequest(Request.Method.POST,updationurl,
				new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if(response!=null &&!response.isEmpty())
				{
					Parsedata(response.toString(),routeId);
				}

				if(response==null ||response.isEmpty())
				{
					nouser.setVisibility(View.VISIBLE);
					mViewPager.setVisibility(View.GONE);
				}

			}

		},new Response.ErrorListener()

		{
			@Override
			public void onErrorResponse(VolleyError error) {

				if(error instanceof TimeoutError)
				{
					nouser.setText(getResources().getString(R.string.connectiontimeout));
					nouser.setVisibility(View.VISIBLE);
					mViewPager.setVisibility(View.GONE);
				}
				if(error instanceof NoConnectionError)
				{
					nouser.setText(getResources().getString(R.string.nointernet));
					nouser.setVisibility(View.VISIBLE);
					mViewPager.setVisibility(View.GONE);
				}
				if(error instanceof  ServerError)
				{
					nouser.setText(getResources().getString(R.string.servererror));
					nouser.setVisibility(View.VISIBLE);
					mViewPager.setVisibility(View.GONE);
				}
			}
		})
		{

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {

				Map<String,String> map = new HashMap<String,String>();
				map.put("route_id", routeId);
				return map;

			}};

			// A read is safe to resend, so this request allows up to five retries after the first
			// attempt, starting from a 10-second timeout.
			myReq.setRetryPolicy(new DefaultRetryPolicy(10*1000, 5, 1.0f));
			myReq.setTag(TAG);

			// The request is sent only for a non-empty route id; otherwise the generic error alert
			// is shown and no riders load.
			if(routeId!=null &&!routeId.isEmpty())
			{
				queue.add(myReq);
			}
			if(routeId==null ||routeId.isEmpty())
			{
				showError();
			}


	}
	private void showError()
	{
		AlertDialogManager	dialog = new AlertDialogManager();
		dialog.showAlertDialog(getActivity(),
				getResources().getString(R.string.genricerror),
				getResources().getString(R.string.genricerror), false);
	}
	/**
	 * Only a "Response" of "ok" (any case) changes the lists: it clears Utils.currentRideDatas and
	 * fList, then adds one CurrentRideData and one page per entry of "list". "Error" shows nouser
	 * instead, and any other value changes nothing. A missing key or malformed JSON throws
	 * JSONException and shows the generic alert.
	 */
	void Parsedata(String response,String routeid)
	{
		if(response!=null && !response.isEmpty())
		{
			Log.w("", ""+response.toString());
			try {
				JSONObject jsonObject = new JSONObject(response.toString());
				if(jsonObject!=null)
				{
					String Result=jsonObject.getString("Response");
					if(Result.equalsIgnoreCase("ok"))
					{
						Utils.currentRideDatas.clear();
						JSONArray listArray = jsonObject.getJSONArray("list");

						fList.clear();
						// Every field is read with getString, so one entry missing any key aborts
						// the whole parse; entries added before that stay in the lists.
						for(int i=0;i<listArray.length();i++)
						{
							JSONObject listdetails=listArray.getJSONObject(i);
							String ride_id=listdetails.getString("ride_id");
							String user_id=listdetails.getString("user_id");
							String pickup_latlong=listdetails.getString("pickup_latlong");
							String pickup_name=listdetails.getString("pickup_name");
							String pickup_time=listdetails.getString("pickup_time");
							String dropping_latlong=listdetails.getString("dropping_latlong");
							String dropping_name=listdetails.getString("dropping_name");
							String dropping_time=listdetails.getString("dropping_time");
							String waiting_time=listdetails.getString("waiting_time");
							String no_of_persons=listdetails.getString("no_of_persons");
							String charges=listdetails.getString("charges");
							String user_full_name=listdetails.getString("user_full_name");
							String distance=listdetails.getString("distance");
							String user_image=listdetails.getString("user_image");
							String status=listdetails.getString("status");

							CurrentRideData currentRideData=new CurrentRideData();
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
							Bundle args = new Bundle();
							// Page i reads entry i of Utils.currentRideDatas, and both are
							// appended in the same pass, so the two lists stay index-aligned.
							args.putInt("DATA", i);
							fList.add(UserInSameRide.newInstance(args)); 

							Utils.currentRideDatas.add(currentRideData); 


						}

						List<Fragment> fragments = getFragments();
						// A new adapter is built for each reply and set on the pager, replacing
						// any earlier pages.
						MyPageAdapter pageAdapter = new MyPageAdapter(getFragmentManager(), fragments);
						pageAdapter.notifyDataSetChanged();
						mViewPager.setAdapter(pageAdapter);

					}
					if(Result.equalsIgnoreCase("Error"))
					{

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
	 * Pages are served straight from the list it was given, so getCount follows that list's
	 * current size.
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
			// POSITION_NONE makes the pager treat every page as removed on a data change, so all
			// pages are rebuilt rather than reused.
			return POSITION_NONE;
		}
	}


	private List<Fragment> getFragments(){
		return fList;

	}
	/**
	 * A new seat dialog is built on each call. Empty input shows the seatrequest error and exactly
	 * "0" shows the seatmsg error, and in both cases the dialog stays open. Any other trimmed
	 * text, such as "2", closes the dialog and is passed to addRide as typed.
	 */
	public void getSeatDialog()
	{

		dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.seat_dialog);
		dialog.setTitle(getResources().getString(R.string.seatrequest));

		edtSeat=(EditText) dialog.findViewById(R.id.edtSeat);
		Button btnBook=(Button) dialog.findViewById(R.id.btnBookSeat);
		Button btnCancel=(Button) dialog.findViewById(R.id.btnCancelSeat);

		btnBook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String seat=edtSeat.getText().toString().trim();
				Log.d("seat", ""+seat);
				Log.d("seat", ""+seat.length());
				if(!seat.isEmpty()){
					if(!seat.equalsIgnoreCase("0")){
						// Set before the request starts so the seat dialog can't be opened for a
						// second booking meanwhile. The reply, an error or a cancel makes it
						// clickable again.
						btncheck.setClickable(false);
						dialog.dismiss();
						addRide(seat);
					}
					if(seat.equalsIgnoreCase("0")){
						edtSeat.setError(getResources().getString(R.string.seatmsg));
					}
				} 
				if(seat.isEmpty()){
					edtSeat.setError(getResources().getString(R.string.seatrequest));
				}

			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Books the chosen seats on this route for the user id stored under "userid" in the default
	 * shared preferences. A cancelable progress dialog blocks the screen until the reply comes.
	 * Both the reply and error paths dismiss it and make the button clickable again.
	 */
	public void addRide(final String seat){
		progressDialog.setMessage(getResources().getString(R.string.addride));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		// Cancelling with back is allowed, but a touch outside is not, so only an explicit cancel
		// runs the listener below.
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancels only requests tagged with TAG (this booking, and a riders load still
				// pending), so the setTag call below must stay with it.
				queue.cancelAll(TAG);
				btncheck.setClickable(true);
			}
		});


		// bundle is non-null here because the button, the only caller through getSeatDialog, is
		// clickable only when arguments were present.
		rideInfo=(RideInfo)bundle.getSerializable("RideInfo");
		preferences=PreferenceManager.getDefaultSharedPreferences(getActivity());
		SessionUserid=preferences.getString("userid", null);

		queue=ApplicationController.getInstance().getRequestQueue();
		StringRequest myReq = new StringRequest(Request.Method.POST, rideBookURL,
				new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				progressDialog.dismiss();
				btncheck.setClickable(true);
				// Inside the anonymous listener getClass() names the listener class, and that name
				// is used only as the log tag.
				String tag =getClass().getName();
				Log.d(tag, response.toString());
				jsonoRideResponse=response.toString();
				if(jsonoRideResponse!=null &&!jsonoRideResponse.isEmpty())
				{
					try {
						JSONObject jsonObject = new JSONObject(jsonoRideResponse);
						if(jsonObject!=null)
						{
							String responseCheck=jsonObject.getString("Response");
							// "OK" and "Error" both show the server's ResponseType text; only "OK"
							// is passed on so that showAlert moves to the profile screen.
							if(responseCheck.equalsIgnoreCase("OK"))
							{
								String responseType=jsonObject.getString("ResponseType");

								showAlert(responseType,"OK");
							}
							if(responseCheck.equalsIgnoreCase("Error"))
							{
								String responseType=jsonObject.getString("ResponseType");

								showAlert(responseType,"Error");

							}
						}

					} catch (JSONException e) {
						// A reply that is not valid JSON gets the same network-problem alert as an
						// empty reply.
						e.printStackTrace();
						AlertDialogManager	dialog = new AlertDialogManager();
						dialog.showAlertDialog(getActivity(),
								getResources().getString(R.string.networkproblem),
								getResources().getString(R.string.nointernet), false);

					}

				}
				if(jsonoRideResponse==null ||jsonoRideResponse.isEmpty())
				{
					AlertDialogManager	dialog = new AlertDialogManager();
					dialog.showAlertDialog(getActivity(),
							getResources().getString(R.string.networkproblem),
							getResources().getString(R.string.nointernet), false);
				}

			}

		},new Response.ErrorListener()

		{
			@Override
			public void onErrorResponse(VolleyError error) {
				progressDialog.dismiss();
				btncheck.setClickable(true);
				Log.d("UserLoginTab", "Getting error"+error);
				// Only these three error types show an alert; any other failure just dismisses the
				// progress dialog and re-enables the button.
				if(error instanceof TimeoutError)
				{
					AlertDialogManager	dialog = new AlertDialogManager();
					dialog.showAlertDialog(getActivity(),
							getResources().getString(R.string.connectiontimeout),
							getResources().getString(R.string.connectiontimeoutmessage), false);
					
				}
				if(error instanceof NoConnectionError)
				{
					AlertDialogManager	dialog = new AlertDialogManager();
					dialog.showAlertDialog(getActivity(),
							getResources().getString(R.string.networkproblem),
							getResources().getString(R.string.nointernet), false);
					
				}
				if(error instanceof  ServerError)
				{
					AlertDialogManager	dialog = new AlertDialogManager();
					dialog.showAlertDialog(getActivity(),
							getResources().getString(R.string.serverproblem),
							getResources().getString(R.string.genricerror), false);
					
					
				}
			}
		})
		{

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {

				Map<String,String> map = new HashMap<String,String>();
				map.put("user_id", SessionUserid);
				map.put("route_id",routeId);
				// rideInfo was read from the arguments in this same call, before the request was
				// queued.
				map.put("distance",rideInfo.distance);
				map.put("pickup_latlng",rideInfo.sourcelocationLatLng);
				map.put("pickup_name", rideInfo.sourcelocation);
				map.put("droping_latlng", rideInfo.DestinationlocationLatLng);
				map.put("droping_name", rideInfo.Destinationlocation);
				// The server gets seconds appended to the travel time, so "08:30" is sent as
				// "08:30:00".
				map.put("pickup_time",rideInfo.TravelTime+":00");
				map.put("no_of_persons", seat);

				return map;

			}};

			// No retries: a booking that timed out may already be stored, and sending it again
			// would book the seats twice.
			myReq.setRetryPolicy(new DefaultRetryPolicy(10*1000, 0, 1.0f));
			myReq.setTag(TAG);
			queue.add(myReq);

	}

	/**
	 * Shows msg in a dialog that can only be closed with its OK button. When check is "Ok" in any
	 * case (addRide passes "OK"), pressing it opens UserProfileActivity and finishes the host
	 * activity; otherwise the dialog just closes.
	 */
	public void showAlert(String msg,final String check){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				getActivity());

		// set dialog message
		alertDialogBuilder
		.setMessage(msg)
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				// close the dialog; on success go to the profile screen
				dialog.cancel();
				if(check.equalsIgnoreCase("Ok"))
				{

					startActivity(new Intent(getActivity(),UserProfileActivity.class));
					getActivity().finish();
				}
			}
		});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

}
