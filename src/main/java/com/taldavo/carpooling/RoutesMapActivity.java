/*
 * Draws a route received from ShowRoutesActivity.latLngs on a Google map and asks for a travel
 * date and time. For a rider it then hands the ride to CarListActivity; for a driver it shows a
 * journey panel whose save button posts the route to the server. The location client connects in
 * onResume and disconnects in onPause, and onConnected starts updates and draws the map once. The
 * accept item opens a time dialog whose picker and date listeners fill the shared Date, Time,
 * setHour, setMinute and checkDate fields, and the dialog's set area checks them before sendData.
 * getwaypoints must run before addNewRoutes, whose request reads those fields when Volley builds
 * its parameters, and Parsedata turns the JSON reply into dialogs.
 */
package com.taldavo.carpooling;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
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
import com.android.volley.toolbox.StringRequest;
import com.espian.showcaseview.ShowcaseView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.taldavo.carpooling.Driver.ServiceProviderActivity;
import com.taldavo.carpooling.user.CarListActivity;
import com.taldavo.carpooling.user.RideInfo;
import com.taldavo.carpooling.user.UserProfileActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own location listener, Play Services connection callback, click listener for the
 * save button and dialog views, and time-change listener for the dialog's picker.
 */
public class RoutesMapActivity extends ActionBarActivity implements LocationListener,GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, View.OnClickListener, TimePicker.OnTimeChangedListener{
	/**
	 * Route points shared by reference with ShowRoutesActivity; index 0 is marked A, the last
	 * index is marked B, and getwaypoints samples from it.
	 */
	ArrayList<LatLng> address;
	TimePicker timePicker;
	Dialog dialog;
	Button savejourney;
	LocationManager myManager;
	Spinner availableseats;
	String   distance;
	private GoogleMap mMap;
	private LocationClient mLocationClient;
	LinearLayout jouLayout;
	TextView dest_tv,txtLocation,source_tv,journey_time;
	/**
	 * Asks for fixes every 5000 ms, accepts them as often as every 16 ms, at high accuracy; used
	 * once the client connects.
	 */
	private static final LocationRequest REQUEST = LocationRequest.create().setInterval(5000).setFastestInterval(16).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	RequestQueue queue;
	StringRequest myReq;
	/**
	 * Read from the intent's Coordinates bundle, default true; when false the accept item skips
	 * the time dialog and opens CarListActivity.
	 */
	boolean Flag=true;
	ProgressDialog prodialog; 
	/**
	 * Starting date for the date picker dialog; set to today just before showDialog.
	 */
	int myYear, myMonth, myDay;
	/**
	 * Date and Time hold the chosen travel date and HH:mm time, joined by a space for
	 * travelling_time; waypointslat and waypointslong are comma-joined coordinate lists built by
	 * getwaypoints.
	 */
	String SessionUserid, Numberofseats="",Selected_Seats,waypointslat, waypointslong,Time,Date,journeytiming;
	ShowcaseView showcaseView,selectSeats;
	EditText dateedittext;
	SharedPreferences preferences=null;
	/**
	 * setHour and setMinute mirror the time picker for the same-day check; googleid is the route
	 * position taken from the intent.
	 */
	int setHour = 0,setMinute=0,googleid;
	/**
	 * True when the chosen date is today or was reset to today, false for a later date, which lets
	 * any time pass.
	 */
	boolean checkDate = true;
	static final int ID_DATEPICKER = 0;
	DatePicker datePicker;
	/*
	 * (non-Javadoc)
	 * @see android.support.v7.app.ActionBarActivity#onCreate(android.os.Bundle)
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mapview);
		 // Requires a Coordinates bundle extra holding position and distance, with Flag optional.
		 address =ShowRoutesActivity.latLngs;
         googleid = getIntent().getBundleExtra("Coordinates").getInt("position");
         distance = getIntent().getBundleExtra("Coordinates").getString("distance");
         Flag= getIntent().getBundleExtra("Coordinates").getBoolean("Flag",true);
		jouLayout = (LinearLayout)findViewById(R.id.journeydeails_layout);
		dest_tv =(TextView)findViewById(R.id.destinationtv);
		source_tv =(TextView)findViewById(R.id.sourcetv);
		journey_time = (TextView)findViewById(R.id.journeytimetv);
		availableseats = (Spinner)findViewById(R.id.Seats_available);
		savejourney = (Button)findViewById(R.id.save_journey);
		savejourney.setOnClickListener(this);
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		/*
		 * checking condition for gps is enabled or not
		 */
		if (!((LocationManager) getSystemService(LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// The activity keeps loading behind this dialog; drawing the map still depends on the
			// fused location client's last fix.
			showSettingsAlert();
			
		}
		
	}
	

	
	/**
	 * Runs only while mMap is null, so the route is drawn once per activity instance even though
	 * onConnected fires after every onResume. It must run after mLocationClient connects, because
	 * it reads getLastLocation.
	 */
	private void setUpMapIfNeeded() {
		if (mMap == null) {
			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			if (mMap != null) {
				Location myLocation = mLocationClient.getLastLocation();
				
				// Route and camera setup happen only when a last fix exists; with no fix a toast
				// is shown, and since mMap is already set, later connections do not retry the
				// drawing.
				if(myLocation!=null){
					double latitude  = myLocation.getLatitude();
					double longitude = myLocation.getLongitude();
					LatLng myLatlng = new LatLng(latitude , longitude);
					
					 // Jumps to the current position first, then animates over 5000 ms to zoom 20
					 // facing east.
					 mMap.moveCamera(CameraUpdateFactory.newLatLng(myLatlng));
				     
					  CameraPosition cameraPosition = new CameraPosition.Builder()
				      .target(new LatLng(latitude , longitude)) // Sets the center of the map to the current location
				      .zoom(20)                   // Sets the zoom
				      .bearing(90)                // Sets the orientation of the camera to east
				      .tilt(0)                   // Sets the tilt of the camera to 0 degrees
				      .build();                   // Creates a CameraPosition from the builder
				      mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition),5000, null);

				      mMap.getUiSettings().setCompassEnabled(true);
				      mMap.getUiSettings().setMyLocationButtonEnabled(true);
				      mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					PolylineOptions	rectLine = new PolylineOptions().width(5).color(Color.RED);
					  
					  Log.w("","Getting Address Size "+address.size());
					  // Each point joins the red polyline; the first also gets the A marker and
					  // the last the B marker, so a one-point route puts both markers on one spot
					  // and an empty list draws nothing.
					  for (int i = 0; i < address.size(); i++) {
					        if(i==0){
					        	  mMap.addMarker(new MarkerOptions().position(address.get(i)).draggable(true).icon(BitmapDescriptorFactory.fromResource(R.drawable.letter_a)));
					        }
					        rectLine.add(address.get(i));
					        if(i==address.size()-1){
					        	  mMap.addMarker(new MarkerOptions().position(address.get(i)).draggable(true).icon(BitmapDescriptorFactory.fromResource(R.drawable.letter_b)));
					        }
					      
					    }
					  mMap.addPolyline(rectLine);

				}
				
				
				if (myLocation == null) {
					Toast.makeText(getApplicationContext(),getString(R.string.location_problem),Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Created once; the client reports back to this activity through onConnected, onDisconnected
	 * and onConnectionFailed.
	 */
	private void setUpLocationClientIfNeeded() {
		if (mLocationClient == null) {
			mLocationClient = new LocationClient(getApplicationContext(), this,this);
		}
	}	

	/*
	 * (non-Javadoc)
	 * @see android.support.v7.app.ActionBarActivity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.setmap, menu);
			MenuItem  pro = menu.findItem(R.id.action_search);
			MenuItem pro1=menu.findItem(R.id.action_refresh);
			
			 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			 // FirstRunSelectTravelTime stays null until the accept item is pressed while the tour
			 // overlay is shown, so the overlay on route_accept reappears on each menu creation
			 // until then.
			 String FirstRun = prefs.getString("FirstRunSelectTravelTime", null);
			 if(FirstRun==null){
					ShowcaseView.ConfigOptions co = new ShowcaseView.ConfigOptions();
					co.hideOnClickOutside=false;
					showcaseView = ShowcaseView.insertShowcaseViewWithType(ShowcaseView.ITEM_ACTION_ITEM, R.id.route_accept,
			                this, getString(R.string.travel_time), "",co);
					showcaseView.setShowcaseIndicatorScale(0.3f);
				}
			return super.onCreateOptionsMenu(menu);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v7.app.ActionBarActivity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// home and route_accept fall through to the superclass call after their work;
		// action_refresh returns true directly.
		switch(item.getItemId()){
		case android.R.id.home:
			/*
			 * back press 
			 */
			finish();
			break;
		
		case R.id.action_refresh:
			// A missing userType defaults to a value other than User, so it takes the
			// ServiceProviderActivity branch, which clears activities above that screen.
			if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("userType", "Shik").equalsIgnoreCase("User")){
				/*
				 * redirects to profile screen
				 */
				startActivity(new Intent(getApplicationContext(), UserProfileActivity.class));
				finish();
			}else{
				startActivity(new Intent(getApplicationContext(), ServiceProviderActivity.class)
	            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
	            finish();
			}
			return true;
		case R.id.route_accept:
			/*
			 * Getting shared preferences
			 */
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			String firstTime = pref.getString("FirstRunSelectTravelTime", null);
			// firstTime is tested first, so showcaseView is only touched when onCreateOptionsMenu
			// created it under the same null preference.
			if (firstTime == null && showcaseView.isShown()) {
			SharedPreferences.Editor editor = pref.edit();
					editor.putString("FirstRunSelectTravelTime", "1");
					editor.commit();
					showcaseView.hide();
				
			}
			/*
			 * show the travel time dialog
			 */
			if(Flag){
				// A fresh dialog is built on every press; its picker, date field, calendar button
				// and set area all report back to this activity.
				dialog = new Dialog(this);
				dialog.setContentView(R.layout.dialog_timepicker);

				/*
				 * Getting time picker
				 */
				timePicker = (TimePicker) dialog
						.findViewById(R.id.timePicker1);
				dateedittext=(EditText) dialog
						.findViewById(R.id.editText1);
				timePicker.setOnTimeChangedListener(this);

				/*
				 * Getting current date
				 */
				final Calendar c = Calendar.getInstance();
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day = c.get(Calendar.DAY_OF_MONTH);

				// Time starts as the current time, so an untouched picker still leaves Time
				// filled, and the checked hour and minute start from it too.
				Time =  new StringBuilder().append(pad(c.get(Calendar.HOUR_OF_DAY))).append(":").append(pad(c.get(Calendar.MINUTE))).toString();
				setHour = c.get(Calendar.HOUR_OF_DAY);
				setMinute = c.get(Calendar.MINUTE);

				// Calendar months are zero-based, so the tenth month's fifth day is written as
				// year-10-05.
				Date=""
						+ new StringBuilder().append(year).append("-")
								.append(pad(month + 1)).append("-")
								.append(pad(day));
				dateedittext.setText(Date);
				// Today's date means the chosen time must be later than now.
				checkDate=true;

				dialog.setTitle(getString(R.string.travel_time));
				ImageButton im = (ImageButton) dialog
						.findViewById(R.id.imageButton1);
				im.setOnClickListener(this);
				LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.set);
	
				layout.setOnClickListener(this);
				if (dialog != null) {
					dialog.show();

				}
           }
		   /*
			* otherwise go straight to the car list screen
			*/
             if(!Flag){
            	 // finish removes this map screen, unlike sendData's rider path, which keeps it on
            	 // the back stack.
            	 startActivity(new Intent(getApplicationContext(),CarListActivity.class));
            	 finish();
             }
			
			break;
		
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * pads a value to two digits
	 */
	private static String pad(int c) {
		// Example: 7 gives "07" and 12 gives "12"; four-digit years pass through unchanged.
		return (c >= 10 ? String.valueOf(c) : "0" + String.valueOf(c));
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Activity.showDialog calls this only the first time an id is used and reuses the returned
		// dialog afterwards, so myYear, myMonth and myDay seed only the first opening.
		DatePickerDialog mDialog = null;
		switch (id) {
		case ID_DATEPICKER:
			mDialog = new DatePickerDialog(this, datePickerListener, myYear,
					myMonth, myDay);
			
			break;

		default:
			break;
		}

		return mDialog;
	}
	
	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			int year = selectedYear;
			int month = selectedMonth;
			int day = selectedDay;
			
			
			// The picker's month is zero-based, so it gets +1 before validation and writing. An
			// accepted date is written with an unpadded day and a trailing space, unlike the
			// padded form set when the dialog opens.
			if(validateDate(selectedYear, selectedMonth+1, selectedDay)){
				Log.w("", "Date status changed ");
			 Date= ""
			+ new StringBuilder()
			.append(pad(year)).append("-")
			.append(pad(month + 1)).append("-")
			.append(day).append(" ");
			dateedittext.setText(Date);
			}
			// A past date is replaced by today, checkDate returns to true so the time must again
			// be after now, and an alert is shown.
			if(!(validateDate(selectedYear, selectedMonth+1, selectedDay))){
				final Calendar c = Calendar.getInstance();
				 Date= ""
				+ new StringBuilder()
				.append(pad(c.get(Calendar.YEAR))).append("-")
				.append(pad(c.get(Calendar.MONTH) + 1)).append("-")
				.append(c.get(Calendar.DATE)).append(" ");
				dateedittext.setText(Date);
				checkDate=true;
				showDateError();
			}

		}
	};
	
	/*
	 * date error 
	 */
	private void showDateError() {
		AlertDialogManager alert = new AlertDialogManager();
		alert.showAlertDialog(
				RoutesMapActivity.this,
				getString(R.string.add_date_title),
				getString(R.string.add_date_msg), false);
		
	}
	/**
	 * Builds dd-MM-yyyy strings for the chosen day and the current day and parses both, so only
	 * whole days are compared. Today returns true with checkDate true, a later day returns true
	 * with checkDate false, and an earlier day returns false with checkDate true. selectedMonth
	 * must be one-based.
	 */
	boolean validateDate(int selectedYear, int selectedMonth, int selectedDay){
		boolean status = true;
		Date  Selected = null,date=null;
		SimpleDateFormat format1 = new SimpleDateFormat("dd-MM-yyyy");
		Calendar cal = Calendar.getInstance();
		try {
			String valuee = pad(selectedDay) + "-" + pad(selectedMonth) + "-" + pad(selectedYear);
			String valuee1 =  pad(cal.get(Calendar.DAY_OF_MONTH)) + "-" + pad(cal.get(Calendar.MONTH)+1) + "-" + pad(cal.get(Calendar.YEAR));
			Selected = format1.parse(valuee);
			date = format1.parse(valuee1);
			System.out.println("Date is ::"+Selected);
			System.out.println("Date is ::"+Date);
		} catch (Exception e) {
			System.out.println("Error::"+e);
			e.printStackTrace();
		}
		// Example: choosing tomorrow makes date earlier than Selected, so compareTo is negative,
		// checkDate becomes false and true is returned.
		if(date.compareTo(Selected)==0){
			checkDate=true;
		}else if(date.compareTo(Selected)<0){
			checkDate=false;
		}else if(date.compareTo(Selected)>0){
			checkDate=true;
			status=false;
		}else{
			status=false;
		}
		return status;
		
		
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v7.app.ActionBarActivity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		/*
		 * setting location client and connecting it to gmap
		 */
		setUpLocationClientIfNeeded();
		// Connecting leads to onConnected, which starts updates and draws the map.
		mLocationClient.connect();
	
	}
	/*
	 * (non-Javadoc)
	 * @see android.support.v7.app.ActionBarActivity#onPause()
	 */
	@Override
	protected void onPause() {
		
		/*
		 * Disconnecting Current location updates
		 */
		
		mLocationClient.disconnect();
		super.onPause();
	}

	@Override
	public void onLocationChanged(Location location) {
		
		if(location!=null) {
			/*
			 * Getting current location
			 */
			
			LatLng latLong = new LatLng(location.getLatitude(), location.getLongitude());
			
		}
	}


	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		/*
		 * Connection problem alert dialog
		 */
		AlertDialogManager alert = new AlertDialogManager();
		// Only an alert is shown; no reconnection is attempted here.
		alert.showAlertDialog(RoutesMapActivity.this, "Connection Problem", "GPS connection failed,please try again. ", false);				
		
	}
	
	@Override
	public void onConnected(Bundle connectionHint) {
		/*
		 * Calling when location client is connected to google map
		 */
		mLocationClient.requestLocationUpdates(REQUEST, this);
		setUpMapIfNeeded();
	}
	
	
	@Override
	public void onDisconnected() {
		/*
		 * Disconnected case alert dialog
		 */
		
		AlertDialogManager alert = new AlertDialogManager();
		alert.showAlertDialog(RoutesMapActivity.this, "Connection Problem", "GPS connection disconnected ", false);
		
		
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.save_journey:
			// The progress dialog stays up until addNewRoutes' empty-time check, the error
			// listener or Parsedata dismisses it.
			prodialog = ProgressDialog.show(this, null, getString(R.string.ride_save_msg), true, false);
			save_journey_details();
			break;
			
		case R.id.imageButton1:
			// Resets the picker start to today, then opens the date dialog through onCreateDialog.
			final  Calendar c = Calendar.getInstance();
			myYear = c.get(Calendar.YEAR);
			myMonth = c.get(Calendar.MONTH);
			myDay = c.get(Calendar.DAY_OF_MONTH);
			showDialog(ID_DATEPICKER);
			break;
			
		case R.id.set:
			// Accepts the chosen time only if it is after now on today's date; a later date skips
			// the check. Example: at 14:30 today, 14:45 passes the minute test, 15:05 passes the
			// hour test, and 14:30 or 13:50 shows the time error.
			SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			int curminute = 0,curhourofday=0;
			final  Calendar cal = Calendar.getInstance();
			curminute = cal.get(Calendar.MINUTE);
			curhourofday = cal.get(Calendar.HOUR_OF_DAY);
			
			if(checkDate){
				Log.w("", "Working in same date condition");
				Log.w("", ""+setHour+" and actual hours"+curhourofday);
				
			if(setHour==curhourofday){
				Log.w("", "Working in  condition if hour is equal  ");
				Log.w("", ""+setMinute+" mintue from system "+curminute);
			   // setHour and setMinute start at the time the dialog opened and change in
			   // onTimeChanged when the picker moves.
			   if(setMinute>curminute){
				   sendData();
				}
			   if(setMinute<=curminute){
				   showTimeError();
			    }
			}
			if(setHour>curhourofday){
				Log.w("", ""+setMinute+" mintue from system "+curminute);
				sendData();
			}
			if(setHour<curhourofday){
				showTimeError();
			}
			}
			// For a later date the ride is sent whatever time was chosen.
			if(!checkDate){
				Log.w("", "Working in different date condition");
				sendData();
			}
			
		 // The dialog closes whether the time was accepted or rejected; a rejection also clears
		 // the panel's time text.
		 dialog.dismiss();
			break;


		default:
			break;
		}
	
		
	}
	/*
	 * Save journey details to the server
	 */
	void save_journey_details(){
        // getwaypoints fills the waypoint fields that addNewRoutes' parameters read, so it must
        // come first.
        getwaypoints();
		addNewRoutes();
						
	}
	/**
	 * Keeps every step-th route point, with step about a fifth of the route size, and writes them
	 * into waypointslat and waypointslong; the return value is always null. Example: 23 points
	 * give 23/5 = 4 by integer division, so indices 0, 4, 8, 12, 16 and 20 are kept; fewer than 5
	 * points give step 1 and keep every point.
	 */
	ArrayList<HashMap<String, String>> getwaypoints(){
		int Size = address.size();
		int step = Math.max(1, Math.round(Size/5));
		// Starts empty each time, so saving again does not append the points twice.
		waypointslat = null;
		waypointslong = null;
		
		for (int i = 0; i < address.size(); i++) {
			if(i%step==0){
		        
			// The non-null test comes before the null test, so the first point, once written, is
			// not appended again in the same pass.
			if(waypointslat!=null){
				waypointslat = waypointslat + "," + address.get(i).latitude;
				waypointslong = waypointslong + "," + address.get(i).longitude;
			}
			if(waypointslat==null){
				waypointslat = ""+address.get(i).latitude;
				waypointslong = ""+address.get(i).longitude;
			}
			}	        
	    }
		
		return null;
		
	}
	/**
	 * POSTs to Utils.URL plus addnewRoute.php on the shared ApplicationController queue; Volley
	 * calls getParams when it sends, so the body uses the field values at that moment.
	 */
	void addNewRoutes(){
		String updationurl =Utils.URL + "addnewRoute.php";
		queue=ApplicationController.getInstance().getRequestQueue();
			myReq = new StringRequest(Method.POST,updationurl,new Response.Listener<String>() {
			
			@Override
			public void onResponse(String response) {
				Log.w("", ""+response.toString());
				 Parsedata(response.toString());
				
							
			}
		}, new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				
				/*
				 * Dismiss the progress dialog and show the matching error
				 */
			   prodialog.dismiss();
			   
				// Only timeout, no-connection and server errors get an alert; other Volley errors
				// just close the progress dialog.
				if (error instanceof TimeoutError) {
					AlertDialogManager alert = new AlertDialogManager();
					alert.showAlertDialog(RoutesMapActivity.this, getResources().getString(R.string.connectiontimeout) , getResources().getString(R.string.connectiontimeoutmessage),false);
					
				}
				if ((error instanceof NoConnectionError)) {
					AlertDialogManager alert = new AlertDialogManager();
					alert.showAlertDialog(RoutesMapActivity.this, getResources().getString(R.string.networkproblem) , getResources().getString(R.string.nointernet),false);
				}
				if (error instanceof ServerError) {
					AlertDialogManager alert = new AlertDialogManager();
				    alert.showAlertDialog(RoutesMapActivity.this, "" , getResources().getString(R.string.genricerror),false);
				}
				
				
				
			}
		})
		{
			/*
			 * Route details sent to the server
			 */
			@Override
			protected Map<String,String> getParams() throws AuthFailureError {
				Map<String,String> params = new HashMap<String,String>();
				params.put("user_id", SessionUserid);
				params.put("source_latlong", Utils.sourcelatlng);
				params.put("source_name", Utils.source);
				params.put("destination_latlong", Utils.destinationlatlng);
				params.put("destination_name",Utils.Destination);
				params.put("travelling_time",Date + " " + Time );
				// Selected_Seats comes from the seat spinner filled by sendData's driver branch.
				params.put("avail_seats", Selected_Seats);
				params.put("google_route_id", ""+googleid);
				params.put("node_lat", waypointslat);
				params.put("node_long", waypointslong);
				
						
				
				return params;
			}
		};
		// Starts with a 10000 ms timeout and allows 5 retries with a backoff multiplier of 1.0.
		myReq.setRetryPolicy(new DefaultRetryPolicy(10000, 5, 1.0f));
		// journey_time is filled only by a time accepted in sendData's driver branch and cleared
		// by showTimeError, so an unset time stops the save and closes the progress dialog.
		if(journey_time.getText().toString().isEmpty()){
			journey_time.setError(getString(R.string.time_error_msg));
			prodialog.dismiss();
		}else if(!(Date.isEmpty())  && !(Time.isEmpty())){
		    queue.add(myReq);
		
		}
		
	}
	/**
	 * Expects a JSON object with a Response string, compared ignoring case. ok shows a success
	 * dialog that opens ServiceProviderActivity and finishes, and Not-Allow reports an existing
	 * ride and finishes. Error, bad JSON, null or an empty body show the generic error, and any
	 * other value shows nothing.
	 */
	void Parsedata(String response){
		prodialog.dismiss();
		String Result;
		if(!(response==null) && !(response.toString().isEmpty())){
			
			try {
				 Result=new JSONObject(response.toString()).getString("Response");
				 if(Result.equalsIgnoreCase("ok")){
					 AlertDialog.Builder	builder = new AlertDialog.Builder(RoutesMapActivity.this);
						builder.setMessage(getString(R.string.saved_route_msg));
						builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								startActivity(new Intent(getApplicationContext(), ServiceProviderActivity.class)
								.setFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME));
								finish();
								
							}
						});
						builder.show();
		    	  }
				 if(Result.equalsIgnoreCase("Not-Allow")){
					 AlertDialog.Builder	builder = new AlertDialog.Builder(RoutesMapActivity.this);
						builder.setMessage(getString(R.string.ride_already_for_user));
						builder.setPositiveButton(getString(R.string.got_it), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								prodialog.dismiss();
								finish();
								
							}
						});
						builder.show();
		    	  }
				 
				 if(Result.equalsIgnoreCase("Error")){
			    		showError();
			    	  }
				 
			} catch (JSONException e) {
				showError();
				e.printStackTrace();
			}
			
		}
		if(response==null || (response.toString().isEmpty())){
			showError();
		}
	}
	
	/*
	 * result fail
	 */
	private void showError() {
		AlertDialogManager	alert = new AlertDialogManager();
		alert.showAlertDialog(
				RoutesMapActivity.this,
				getString(R.string.tryagain),
				getString(R.string.genricerror),
				false);
		
	}



	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		/*
		 * Store the chosen journey time
		 */
		Time = new StringBuilder().append(pad(hourOfDay)).append(":").append(pad(minute)).toString();
		setHour=hourOfDay;
		setMinute=minute;
		
	}
	
	
	/**
	 * Returns the counts from value down to 1 as strings, e.g. 3 gives 3, 2, 1; zero or a negative
	 * value gives an empty list.
	 */
	ArrayList<String> showdropforseats(int value){
		ArrayList<String> listValue = new ArrayList<String>();
		for(int i=0;i<value;i++){
			listValue.add(""+(value-i));
		}
		return listValue;
		
	}
	
	private void showTimeError() {
		// Clearing journey_time makes a later save stop at addNewRoutes' empty-time check.
		journey_time.setText("");
		AlertDialogManager	alert = new AlertDialogManager();
		alert.showAlertDialog(
				RoutesMapActivity.this,
				getString(R.string.time_title),
				getString(R.string.time_error_msg),
				false);
		
	}
	/**
	 * Branches on the userType preference: User sends a RideInfo to CarListActivity and Driver
	 * fills the journey panel; any other value, including the missing-value default, does nothing.
	 */
	public void sendData(){
		RideInfo r ;
		if (preferences.getString("userType", "Shik").equalsIgnoreCase("User")) {
			String userId = preferences.getString("userid", null);
			r = new RideInfo();
			r.setDistance(distance);
			r.setlocation(Utils.source);
			r.setsourcelocationlatlng(Utils.sourcelatlng);
			r.setDestinationlocationlatlng(Utils.destinationlatlng);
			r.setDestinationlocation(Utils.Destination);
			r.setTravelTime(Date + " " + Time);
			r.setGoogleId(""+googleid);
			Bundle b = new Bundle();
			// RideInfo is stored in the bundle as a Serializable under the RideInfo key.
			b.putSerializable("RideInfo", r);

			Log.d("ROUTEMAPACTIVITY", "++++++++++++ROUTEMAPACTIVITY+++++++++++++++");
			Log.d("source_latlong", Utils.sourcelatlng);
			Log.d("distance", distance);
			Log.d("source_name", Utils.source);
			Log.d("destination_latlong", Utils.destinationlatlng);
			Log.d("destination_name",Utils.Destination);
			Log.d("travelling_time111",Date + " "+ Time);
			
			Log.d("google_route_id", ""+googleid);
			
			/* sending journey details to car list */
			Intent	i = new Intent(this, CarListActivity.class);
			i.putExtras(b);
			// This screen stays on the back stack, unlike the save success path.
			startActivity(i);
			

			

		}
		if (preferences.getString("userType", "Shik").equalsIgnoreCase("Driver")) {
			journeytiming = Time + " on " + Date;
			jouLayout.setVisibility(View.VISIBLE);
			source_tv.setText(Utils.source);
			dest_tv.setText(Utils.Destination);
			journey_time.setText(journeytiming);
			preferences = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());

			// SessionUserid read here is the user_id that addNewRoutes sends, so a save needs this
			// branch to have run first.
			SessionUserid = preferences.getString("userid", null);
			Numberofseats = preferences.getString("no_of_seats", null);
			
			
			// One seat is held back from the stored no_of_seats, so 4 gives the choices 3, 2, 1.
			// The preference must hold an integer string, or parseInt throws.
			final ArrayList<String> values = showdropforseats(Integer.parseInt(Numberofseats)-1);

			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_dropdown_item, values);

			availableseats.setAdapter(spinnerArrayAdapter);
			availableseats
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int pos, long id) {

							// Stores the chosen count as text for the avail_seats parameter.
							Selected_Seats = values.get(pos);

						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
							Log.i("Message", "Nothing is selected");

						}
					});
			// first time task

			
			/*
			 * Getting shared preferences
			 */
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(this);
			// The seats tour is shown once; its flag is stored as soon as the overlay is visible.
			String first = preferences.getString("FirstRunSelectSeats", null);
			/*
			 * showcase view
			 */
			if (first == null) {
				ShowcaseView.ConfigOptions co = new ShowcaseView.ConfigOptions();
				co.hideOnClickOutside = false;
				selectSeats = ShowcaseView.insertShowcaseView(
						R.id.seatsimage, this,
						getString(R.string.enter_seats), "", co);
				selectSeats.setShowcaseIndicatorScale(0.3f);
				if (selectSeats.isShown()) {
					SharedPreferences.Editor editor = pref.edit();
					editor.putString("FirstRunSelectSeats", "1");
					editor.commit();
				}
			}

			
		}
	}
	/*
	 * GPS setting condition
	 */
	 public void showSettingsAlert(){
	        // Title and message use the same string; Settings opens the system location settings
	        // and Cancel only closes the dialog.
	        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
	         
	        // Setting Dialog Title
	        alertDialog.setTitle(getString(R.string.gps_settings_title));
	 
	        // Setting Dialog Message
	        alertDialog.setMessage(getString(R.string.gps_settings_title));
	 
	        // On pressing Settings button
	        alertDialog.setPositiveButton(getString(R.string.settings), new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog,int which) {
	                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	                startActivity(intent);
	            }
	        });
	 
	        // on pressing cancel button
	        alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            dialog.cancel();
	            }
	        });
	 
	        // Showing Alert Message
	        alertDialog.show();
	    }

}
