/*
 * Lets the user start a new ride from a saved favourite route: the route's names, coordinates,
 * distance and route id arrive as fragment arguments, and the user picks a journey date and time.
 * Tapping the route button asks the Google Directions web service for driving alternatives through
 * Volley, parses the JSON with Gson into the shared static statusresponse, and opens a
 * ViewSelectedRoute map fragment with the points of the route at the chosen index. Tapping Add
 * Ride checks the chosen time against the clock and then starts CarListActivity with a RideInfo.
 * The time dialog, the static date picker fragment and validateDate share the static Date,
 * dateedittext and checkDate fields.
 */
package com.taldavo.carpooling.user;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.taldavo.carpooling.AlertDialogManager;
import com.taldavo.carpooling.ApplicationController;
import com.taldavo.carpooling.Driver.ViewSelectedRoute;
import com.taldavo.carpooling.R;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

/**
 * One listener serves every clickable view here, including the buttons inside the time dialog,
 * because each registers this fragment; onClick tells them apart by view id.
 */
public class NewRideFromFavorite extends Fragment implements View.OnClickListener,
		TimePicker.OnTimeChangedListener {
	String sourceLatLng, destinationLatLng, GoogleId, source, destination,
			distance;
	TextView txtSource, txtDestination, txtJourneyTime;
	Button btnAddRide, btnGetRoutId;
	/**
	 * Static so the static DatePickerFragment can overwrite it; the time dialog writes it as
	 * year-month-day with a padded month and day.
	 */
	static String Date = null;
	String Time = null;
	DatePicker datePicker;
	TimePicker timePicker;
	Dialog dialog;
	/**
	 * Static for the same reason as Date: DatePickerFragment writes the chosen date into this
	 * field of the currently open time dialog.
	 */
	static EditText dateedittext;
	boolean timechangedFlag = false;
	LinearLayout timeLayout;
	ProgressDialog prodialog;
	RequestQueue queue;
	// Store Response
	public static Response1 statusresponse;
	/**
	 * True while the chosen date is today, so Add Ride must also compare the chosen time with the
	 * clock; validateDate sets it to false for any other date.
	 */
	static boolean checkDate = true;
	/**
	 * Only onTimeChanged changes these, so until the picker is moved they keep 0 or the last value
	 * picked.
	 */
	int setHour = 0;
	int setMinute = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// SourceLatLng and DestinationLatLng must hold text of the form "lat,lng", because
		// getFavRoute splits them at the first comma.
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			source = bundle.getString("Source");
			destination = bundle.getString("Destination");
			sourceLatLng = bundle.getString("SourceLatLng");
			destinationLatLng = bundle.getString("DestinationLatLng");
			GoogleId = bundle.getString("GoogleId");
			distance = bundle.getString("Distance");

		}
		// Built once here and reused by every Add Ride tap; each branch of that check dismisses it
		// before showing a result.
		prodialog = new ProgressDialog(getActivity());
		prodialog.setMessage(getResources().getString(R.string.addnewride));
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.new_ride_from_favorite, container,
				false);
		btnGetRoutId = (Button) v.findViewById(R.id.getgoogleid);
		btnAddRide = (Button) v.findViewById(R.id.btnAddRide);

		txtSource = (TextView) v.findViewById(R.id.txtSource);
		txtDestination = (TextView) v.findViewById(R.id.txtDestination);
		txtJourneyTime = (TextView) v.findViewById(R.id.txtJourneyTime);
		timeLayout = (LinearLayout) v.findViewById(R.id.timelayout);
		txtSource.setText(source);
		txtDestination.setText(destination);

		btnGetRoutId.setOnClickListener(this);
		btnAddRide.setOnClickListener(this);
		timeLayout.setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.timelayout:
			// clear the error on the journey time
			txtJourneyTime.setError(null);
			// Each time this dialog opens, Time and Date are reset to the current clock and checkDate
			// to today. Any earlier pick is replaced until the user changes it again.
			dialog = new Dialog(getActivity());
			dialog.setContentView(R.layout.dialog_timepicker);
			timePicker = (TimePicker) dialog.findViewById(R.id.timePicker1);
			dateedittext = (EditText) dialog.findViewById(R.id.editText1);
			timePicker.setOnTimeChangedListener(this);

			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			// System time in current format
			Time = pad(c.get(Calendar.HOUR_OF_DAY)) + ":"
					+ pad(c.get(Calendar.MINUTE));
			// System date In current format
			Date = "" + year + "-" + pad(month + 1) + "-" + pad(day);

			// Update date in dialog using system values
			dateedittext.setText(Date);
			checkDate = true;

			dialog.setTitle(getResources()
					.getString(R.string.time_dialog_title));

			ImageButton mImageBtn = (ImageButton) dialog
					.findViewById(R.id.imageButton1);

			mImageBtn.setOnClickListener(this);
			LinearLayout btnSet = (LinearLayout) dialog.findViewById(R.id.set);
			btnSet.setOnClickListener(this);

			dialog.show();

			break;

		case R.id.getgoogleid:
			LocationManager manager = (LocationManager) getActivity()
					.getSystemService(Context.LOCATION_SERVICE);
			// When GPS is off, only the settings prompt appears and no route is requested; the
			// user must tap again after turning it on.
			if (!manager
					.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				showSettingsAlert();
			}
			if (manager
					.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				// The route is requested only when both coordinate strings are present; otherwise
				// the generic error alert below is shown instead.
				if (sourceLatLng != null && !sourceLatLng.isEmpty()
						&& destinationLatLng != null
						&& !destinationLatLng.isEmpty()) {
					getFavRoute(sourceLatLng, destinationLatLng);
				}
				if (sourceLatLng == null || destinationLatLng == null
						|| sourceLatLng.isEmpty() || destinationLatLng.isEmpty()) {
					new AlertDialogManager().showAlertDialog(getActivity(),
							getResources().getString(R.string.serverproblem),
							getResources().getString(R.string.genricerror),
							false);
				}
			}
			break;

		case R.id.imageButton1:
			DialogFragment newFragment = new DatePickerFragment();
			newFragment.show(getFragmentManager(), "datePicker");

			break;

		case R.id.set:

			// For example, Time "08:05" gives "08:05 on " followed by Date. This text also marks
			// that a time was set, which Add Ride checks for.
			String journeytiming = Time + " " + "on" + " " + Date;
			Log.d("TIME CHECK", Time + Date);
			txtJourneyTime.setText(journeytiming);
			dialog.dismiss();
			break;
		case R.id.btnAddRide:
			// The clock is read once, before the checks, so the hour and minute tests below all
			// compare against the same moment.
			Calendar cal = Calendar.getInstance();
			int curminute = cal.get(Calendar.MINUTE);
			int curhourofday = cal.get(Calendar.HOUR_OF_DAY);
			prodialog.show();
			// The text is empty when Set was never pressed, or when the picker was moved after the
			// last Set, because onTimeChanged clears it.
			if (txtJourneyTime.getText().toString().isEmpty()) {
				txtJourneyTime.setError(getResources().getString(
						R.string.add_time_wrng));
				prodialog.dismiss();
			} else if (Date == null || Time == null) {
				txtJourneyTime.setError(getResources().getString(
						R.string.timeerror));
				AlertDialogManager alert = new AlertDialogManager();
				alert.showAlertDialog(getActivity(),
						getResources().getString(R.string.error),
						getResources().getString(R.string.timeerror), false);
			} else if (!Date.isEmpty() && !Time.isEmpty()) {
				// The same Date and Time values are passed on as the travel time in searchCar.
				txtJourneyTime.setText(Date + " " + Time);
				// Worked example at 14:30 today: a pick of 14:45 or 15:00 opens the car list,
				// while 14:30 or 13:59 shows the time error. Equal hours need strictly later
				// minutes.
				if (checkDate) {

					Log.w("", "Working in same date condition");

					Log.w("", "" + setHour + " " + "and actual hours"
							+ curhourofday);
					if (setHour == curhourofday) {
						Log.w("", "Working in  condition if hour is equal  ");
						Log.w("", "" + setMinute + " " + "mintue from system "
								+ curminute);
						if (setMinute > curminute) {
							prodialog.dismiss();
							searchCar();
						}
						if (setMinute <= curminute) {
							prodialog.dismiss();
							showTimeError();
						}

					}
					if (setHour > curhourofday) {

						Log.w("", "" + setMinute + " " + "mintue from system "
								+ curminute);

						prodialog.dismiss();
						searchCar();
					}
					if (setHour < curhourofday) {
						prodialog.dismiss();
						showTimeError();
					}
				}

				// A later date needs no time check, so any picked time is accepted.
				if (!checkDate) {
					prodialog.dismiss();
					searchCar();
				}
			}

			break;
		}

	}

	/**
	 * Each string is split at its first comma into latitude and longitude; text with no comma, or
	 * with text that is not a number, throws before any request is made.
	 */
	public void getFavRoute(String soucelatlng, String destlatlng) {
		LatLng sLatLng, dLatLng;

		sLatLng = new LatLng(Double.parseDouble(soucelatlng.substring(0,
				soucelatlng.indexOf(","))), Double.parseDouble(soucelatlng
				.substring((soucelatlng.indexOf(",") + 1))));
		dLatLng = new LatLng(Double.parseDouble(destlatlng.substring(0,
				destlatlng.indexOf(","))), Double.parseDouble(destlatlng
				.substring((destlatlng.indexOf(",") + 1))));

		try {
			queue = ApplicationController.getInstance().getRequestQueue();
			// get() waits on the calling thread only until doInBackground returns, and that method
			// just queues the Volley request, so the map opens later from the response callback.
			new GetRouteDetails(queue, getActivity(), "" + GoogleId)
					.execute(sLatLng, dLatLng).get();

		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the Directions response in the background and, when it arrives, fills statusresponse
	 * and shows the route whose index equals the stored route id.
	 */
	public class GetRouteDetails extends AsyncTask<LatLng, Void, Void> {

		RequestQueue mrequestQueue;
		Context context;
		int Googleid;
		String Duration, Summary, dis;
		int Size;
		Bounds response;
		String tag = getClass().getName();
		Gson gson;
		boolean Flag = true;
		private Object lock = new Object();

		ProgressDialog progressDialog;

		// Constructor
		public GetRouteDetails(RequestQueue queue, Context _context,
				String Googleid) {
			mrequestQueue = queue;
			context = _context;
			// The route id must be a decimal integer string, or parseInt throws here; the value is
			// used as an index into the returned routes.
			this.Googleid = Integer.parseInt(Googleid);
			Flag = false;

		}

		/**
		 * Runs as soon as the request has been queued, so the logged statusresponse can still hold
		 * an earlier response or null.
		 */
		protected void onPostExecute(Void result) {
			Log.w("", "Before Starting activity" + statusresponse);

			super.onPostExecute(result);

		}

		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(context, null, getResources()
					.getString(R.string.loadingmsg), true, true);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(LatLng... params) {
			Log.w("", "Sending lat ln " + sourceLatLng + "  "
					+ destinationLatLng);
			// The URL uses the fragment's coordinate strings directly, not the LatLng params;
			// alternatives=true asks for several routes, which the route id indexes.
			String url = "http://maps.googleapis.com/maps/api/directions/json?origin="
					+ sourceLatLng
					+ "&destination="
					+ destinationLatLng
					+ "&sensor=false&units=metric&mode=driving&alternatives=true";

			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url,
					null, new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							Log.w(tag, response.toString());

							gson = new Gson();

							// Stored in the static field so showpath, which runs right after, can
							// walk the same parsed routes.
							statusresponse = gson.fromJson(response.toString(),
									Response1.class);

							getResult();
							showpath(Googleid);
							progressDialog.dismiss();

						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {

						}

					});
			// Each try waits 5000 ms, with one retry and a backoff multiplier of 1.0, so the
			// timeout stays the same on the retry.
			jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1,
					1.0f));
			mrequestQueue.add(jsonObjectRequest);
			return null;
		}

		/**
		 * Counts the routes and keeps the summary, distance and duration text of the last leg it
		 * visits, overwriting the values from earlier legs.
		 */
		void getResult() {

			Size = statusresponse.getRoutes().size();

			for (Routes route : statusresponse.getRoutes()) {

				Summary = route.getSummary();
				for (Legs legs : route.getLegs()) {
					Distance Distance = legs.getDistance();
					String Startaddress = legs.getStart_address();
					String endddress = legs.getEnd_address();
					dis = Distance.getText();
					Duration dur = legs.getDuration();
					Duration = dur.getText();
					for (Steps steps : legs.getSteps()) {

						End_location end_location = steps.getEnd_location();
						Number latitude = end_location.getLat();
						Number longitude = end_location.getLng();

					}
				}

			}
			System.out.println(statusresponse + "");

			JsonArray sourceArray = new JsonArray();
			// No route (e.g. none by road) leaves the list empty; showpath then gets no points.
			if (Size > 0) {
				statusresponse.getRoutes().get(0);
			}

		}

	}

	/**
	 * Walks the routes with a counter and collects points only for the route whose position equals
	 * ite; for example ite 1 with three routes uses the second route.
	 */
	void showpath(int ite) {

		int i = 0;
		ArrayList<LatLng> latLngs = null;
		for (Routes route : statusresponse.getRoutes()) {
			if (i == ite) {
				for (Legs legs : route.getLegs()) {
					// The list is made anew for each leg, so for a route with several legs only
					// the last leg's points reach the map.
					latLngs = new ArrayList<LatLng>();
					Distance Distance = legs.getDistance();
					String Startaddress = legs.getStart_address();
					String endddress = legs.getEnd_address();

					Duration dur = legs.getDuration();
					
					// Read latitude and longitude From steps array of
					// route in response 
					for (Steps steps : legs.getSteps()) {
						// Each step adds its start point, then its decoded polyline points, then
						// its end point, so shared points between steps can appear more than once.
						Start_location startLocation = steps
								.getStart_location();
						Number startlatitude = startLocation.getLat();
						Number startlongitude = startLocation.getLng();
						LatLng latLng = new LatLng(
								startlatitude.doubleValue(),
								startlongitude.doubleValue());
						latLngs.add(latLng);

						Polyline polyline = steps.getPolyline();
						String Point = polyline.getPoints();
						// decode polyline path and  latitude 
						List<LatLng> points = decodePoly(Point);
						for (LatLng value : points) {
							latLngs.add(value);
						}
						// read end location from steps array of
						// routes
						End_location end_location = steps.getEnd_location();
						Number latitude = end_location.getLat();
						Number longitude = end_location.getLng();
						LatLng latLng2 = new LatLng(latitude.doubleValue(),
								longitude.doubleValue());

						latLngs.add(latLng2);

					}

				}

			}
			i++;
		}
		// sending position and latlong to ViewSelectedRoute fragment
		Bundle bundle = new Bundle();
		// If no route has position ite, latLngs is still null when it is put in the bundle.
		bundle.putSerializable("latitude", latLngs);
		bundle.putInt("position", ite);
		FragmentManager fragmentManager2 = getFragmentManager();
		FragmentTransaction fragmentTransaction2 = fragmentManager2
				.beginTransaction();
		ViewSelectedRoute viewselectedroute = new ViewSelectedRoute();
		
		viewselectedroute.setArguments(bundle);

		fragmentTransaction2.setCustomAnimations(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		fragmentTransaction2.addToBackStack("mapview");
		// Added to the back stack under "mapview", so pressing back undoes the replace and shows
		// this fragment again.
		fragmentTransaction2.hide(this);
		fragmentTransaction2.replace(R.id.content_frame, viewselectedroute);
		fragmentTransaction2.commit();
	}

	/**
	 * Decodes the polyline text format the Directions service returns: each point is two
	 * variable-length signed deltas, added to running latitude and longitude totals.
	 */
	public ArrayList<LatLng> decodePoly(String encoded) {

		ArrayList<LatLng> poly = new ArrayList<LatLng>();
		int index = 0, len = encoded.length();
		int lat = 0, lng = 0;

		while (index < len) {
			int b, shift = 0, result = 0;
			do {
				// Subtracting 63 turns each character into a 5-bit group plus a continuation bit
				// (0x20); groups are packed lowest first until a group without that bit appears.
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			// The lowest bit holds the sign: result 4 gives +2, and result 3 gives ~1, which is
			// -2.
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

			// Totals are stored in units of 1e-5 degrees, so a total of 1234567 becomes 12.34567.
			LatLng p = new LatLng((((double) lat / 1E5)),
					(((double) lng / 1E5)));
			poly.add(p);
		}

		return poly;
	}

	// Open the car list for the chosen ride
	public void searchCar() {

		// Packs the favourite's fields and the chosen Date and Time into a RideInfo, which is
		// passed to CarListActivity as the serializable extra "RideInfo".
		RideInfo ride_info = new RideInfo();
		ride_info.setDistance(distance);
		ride_info.setlocation(source);
		ride_info.setsourcelocationlatlng(sourceLatLng);
		ride_info.setDestinationlocationlatlng(destinationLatLng);
		ride_info.setDestinationlocation(destination);
		// Sent as Date, then a space, then Time; a date picked in DatePickerFragment already ends
		// with a space, so that text holds two spaces.
		ride_info.setTravelTime(Date + " " + Time);
		ride_info.setGoogleId("" + GoogleId);
		Bundle bundle = new Bundle();
		bundle.putSerializable("RideInfo", ride_info);
		Log.d("NewRideFromFavorite", "++++++++++NewRideFromFavorite+++++++++++++++++");
		Log.d("source_latlong", sourceLatLng);
		Log.d("distance", distance);
		Log.d("source_name", source);
		Log.d("destination_latlong", destinationLatLng);
		Log.d("destination_name", destination);
		Log.d("travelling_time111", Date + " " + Time);
		Log.d("google_route_id", "" + GoogleId);
		Intent intent = new Intent(getActivity(), CarListActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * A static nested dialog, so it reaches the fragment's state only through the static Date,
	 * dateedittext and checkDate fields and the static validateDate.
	 */
	public static class DatePickerFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current date as the default date in the picker
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(),
					this, year, month, day);
		}

		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			// DatePicker months start at 0, so one is added before checking; the stored day is not
			// padded, and a trailing space is appended to the text.
			if (validateDate(selectedYear, selectedMonth + 1, selectedDay)) {// method
				// to
				// validate
				// Date
				Date = "" + pad(selectedYear) + "-" + pad(selectedMonth + 1)
						+ "-" + selectedDay + " ";
				dateedittext.setText(Date);
			}

			// Calling validateDate again runs its checkDate updates a second time. A past date is
			// replaced by today, checkDate is set to true, and the date alert is shown.
			if (!validateDate(selectedYear, selectedMonth + 1, selectedDay)) {
				Calendar cal = Calendar.getInstance();

				Date = "" + pad(cal.get(Calendar.YEAR)) + "-"
						+ pad(cal.get(Calendar.MONTH) + 1) + "-"
						+ cal.get(Calendar.DAY_OF_MONTH) + " ";
				dateedittext.setText(Date);
				checkDate = true;
				showDateError();
			}

		}

		private void showDateError() {
			AlertDialogManager alert = new AlertDialogManager();
			alert.showAlertDialog(getActivity(), getResources()
					.getString(R.string.add_date_title), getResources()
					.getString(R.string.add_date_msg), false);
		}
	}

	// method to validate date
	static boolean validateDate(int selectedYear, int selectedMonth,
			int selectedDay) {

		// Compares the picked date with today at day precision. It returns false only for a past
		// date, and it also sets the static checkDate: true for today and false for any other
		// date.
		boolean checkdate = true;
		Date currentDate = null;
		Date selectedDate = null;
		// Both dates are built as padded day-month-year text and parsed in the same format, so
		// both fall at midnight and only the calendar day is compared.
		SimpleDateFormat dateformate = new SimpleDateFormat("dd-MM-yyyy");
		Calendar cal = Calendar.getInstance();
		try {
			String selectedDate1 = pad(selectedDay) + "-"
					+ pad(selectedMonth) + "-" + pad(selectedYear);
			String currentDate1 = pad(cal.get(Calendar.DAY_OF_MONTH)) + "-"
					+ pad(cal.get(Calendar.MONTH) + 1) + "-"
					+ pad(cal.get(Calendar.YEAR));
			selectedDate = dateformate.parse(selectedDate1);
			currentDate = dateformate.parse(currentDate1);// make Date object
			// to call compareto()
			System.out.println("Date is ::" + selectedDate);
			System.out.println("Date is ::" + Date);
		} catch (Exception e) {

			System.out.println("Error::" + e);

			e.printStackTrace();
		}
		// Check today date, If today date and selected date is equal
		// change check date falg to true
		if (currentDate.compareTo(selectedDate) == 0) {
			checkdate = true;
			checkDate = true;
		}
		// Check today date, If selected date is ahead
		// change check date falg to false.
		if (currentDate.compareTo(selectedDate) < 0) {
			checkdate = true;

			checkDate = false;
		}

		// Check today date, If selected date is previous
		// change check date falg to false and reject the date
		if (currentDate.compareTo(selectedDate) > 0) {
			checkdate = false;

			checkDate = false;
		}

		return checkdate;
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// Update time on change of the time picker
		timechangedFlag = true;
		// Keeps the padded text for display and the raw hour and minute for the same-day check in
		// Add Ride; clearing the journey text means Set must be pressed again before adding.
		Time = "" + pad(hourOfDay) + ":" + pad(minute);
		setHour = hourOfDay;
		setMinute = minute;
		txtJourneyTime.setText("");
	}

	/**
	 * Adds a leading zero below 10, so 7 becomes "07" and 12 stays "12".
	 */
	private static String pad(int c) {
		if (c >= 10)
			return String.valueOf(c);
		else
			return "0" + String.valueOf(c);
	}

	/**
	 * Asks the user to turn location on; the positive button opens the system location settings
	 * screen, and cancel just closes the dialog.
	 */
	public void showSettingsAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

		// Setting Dialog Title
		alertDialog
				.setTitle(getResources().getString(
						R.string.gps_settings_title));

		// Setting Dialog Message
		alertDialog
				.setMessage(getResources().getString(R.string.gps_settings_msg));

		// On pressing Settings button
		alertDialog.setPositiveButton(
				getResources().getString(R.string.settings),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
					}
				});

		// on pressing cancel button
		alertDialog.setNegativeButton(
				getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		// Showing Alert Message
		alertDialog.show();
	}

	/**
	 * Shown by Add Ride when, on the current date, the chosen time is not later than the current
	 * time.
	 */
	private void showTimeError() {

		AlertDialogManager alert = new AlertDialogManager();
		alert.showAlertDialog(getActivity(), getString(R.string.time_title),
				getString(R.string.time_error_msg), false);
	}

}
