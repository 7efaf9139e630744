/*
 * Shows a map centred on the device's last known location and lets the user enter a source and
 * destination in a dialog, then geocodes both and starts a route lookup. Location Services connect
 * on resume, and the map is set up once connected, which also records the current position used
 * when no source is typed. Pressing submit runs SendData, which geocodes the destination and then
 * either the typed source or the current position on a background thread. If the platform Geocoder
 * throws, the lookup falls back to Google's geocoding web service through the shared Volley queue,
 * and the task blocks on a lock until the reply arrives. The post-execute step either starts
 * GetRouteinformationTask with both points or shows an alert.
 */
package com.taldavo.carpooling;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.espian.showcaseview.ShowcaseView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;
import com.taldavo.carpooling.Driver.ServiceProviderActivity;
import com.taldavo.carpooling.user.UserProfileActivity;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for Play Services connection events, location updates, text
 * changes in both route fields, the submit button and showcase events, so each callback must tell
 * the cases apart by focus or view id.
 */
public class ShowMap extends ActionBarActivity implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener,
		LocationListener, TextWatcher, android.view.View.OnClickListener,
		ShowcaseView.OnShowcaseEventListener {

	/**
	 * Trimmed source text from the dialog. A successful geocode replaces it with the first two
	 * address lines joined by a comma, or with the web service's formatted address.
	 */
	String Source;
	GetLatLngFromAddress addres;
	RequestQueue mrequestQueue;
	LinearLayout ll, main;

	AsyncTask<LatLng, Void, Address> addressservice;
	Dialog dialog;
	Sensor mField;
	TextView textView, address;
	private Button Fare;
	ShowcaseView showcaseView;
	private SearchView mSearchView1;
	private LocationClient mLocationClient;
	private GoogleMap mMap;
	MenuItem mSearchView, Refresh;
	SensorManager mSensorManager;
	/**
	 * Monitor shared by getLatLngFromGoogle and getAddressFromGoogle. The caller waits on it until
	 * a Volley callback sets answered.
	 */
	private Object lock = new Object();
	// Set under lock by the geocode callbacks, so a reply that comes before the wait still ends it.
	private boolean answered = false;
	/**
	 * Rebuilt on every keystroke in either route field.
	 */
	GetSuggestionTask task = null;
	/**
	 * Abstarctview points at whichever of the two route fields had focus at the last text change.
	 */
	AutoCompleteTextView Searchview, Abstarctview, Destinationtextview;
	/**
	 * Set on ACTION_DOWN and cleared on ACTION_UP anywhere in the activity window, not only over
	 * the map.
	 */
	boolean mMapIsTouched = false;
	/**
	 * Set true in SendData whenever a source position or address was resolved. It is a field, so
	 * it keeps its value between submissions and is set false only when onPostExecute finds no
	 * source position.
	 */
	boolean locationProviderFlag = false;
	/**
	 * addressLatLng holds the result of getLatLngFromGoogle. curlatLng is the position captured
	 * when the map was first set up and is used as the source when the source field is empty.
	 */
	LatLng addressLatLng = null, curlatLng = null;
	/**
	 * Result of getAddressFromGoogle. It stays null if the reply has no results or fails.
	 */
	String googleAddress = null;

	ProgressDialog progressDialog;
	AlertDialog.Builder builder;
	/**
	 * Asks for high-accuracy updates about every 5000 ms, accepting them as often as every 16 ms
	 * if other clients produce them.
	 */
	private static final LocationRequest REQUEST = LocationRequest.create()
			.setInterval(5000).setFastestInterval(16)
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

	ComponentName componentName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mapview);

		// The app's one Volley queue, shared by the suggestion task, the route task and both
		// Google geocode fallbacks.
		mrequestQueue = ApplicationController.getInstance().getRequestQueue();

		componentName = getComponentName();
		// A single dialog that is reused for the route search. Its content is set again each time
		// the search item opens it.
		dialog = new Dialog(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Search and mSearchView refer to the same action item.
		MenuItem Search = menu.findItem(R.id.action_search);
		Refresh = menu.findItem(R.id.action_refresh);
		mSearchView = menu.findItem(R.id.action_search);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		String FirstRunSelectRoute = prefs.getString("FirstRunSelectRoute",
				null);

		// A null value means the search item has never been pressed, so a one-time hint is pinned
		// to it. onOptionsItemSelected stores "1" under this key and hides the hint.
		if (FirstRunSelectRoute == null) {
			ShowcaseView.ConfigOptions co = new ShowcaseView.ConfigOptions();
			co.hideOnClickOutside = false;
			showcaseView = ShowcaseView.insertShowcaseViewWithType(
					ShowcaseView.ITEM_ACTION_ITEM, R.id.action_search, this,
					"Click for Select Route", "", co);
			showcaseView.setShowcaseIndicatorScale(0.3f);
			showcaseView.setOnShowcaseEventListener(this);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The client is created once and reused, but it is reconnected on every resume because
		// onPause disconnects it.
		setUpLocationClientIfNeeded();
		mLocationClient.connect();
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mField = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mLocationClient != null) {
			mLocationClient.disconnect();
		}

	}

	/**
	 * Runs only while mMap is still null, so later location updates that call it do nothing once
	 * the map exists. It needs a connected client, since it reads the last known location.
	 */
	private void setUpMapIfNeeded() {
		if (mMap == null) {

			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				Location myLocation = mLocationClient.getLastLocation();
				if (myLocation != null) {

					double latitude = myLocation.getLatitude();
					double longitude = myLocation.getLongitude();
					// curlatLng is assigned only here, so the source used for an empty source
					// field is the position at first map setup, not the latest update.
					curlatLng = new LatLng(latitude, longitude);
					mMap.moveCamera(CameraUpdateFactory.newLatLng(curlatLng));
					// The camera first jumps to the location and then animates over 5000 ms to
					// street-level zoom 20, rotated to bearing 90.
					CameraPosition cameraPosition = new CameraPosition.Builder()
							.target(new LatLng(latitude, longitude)).zoom(20)
							.bearing(90).tilt(0).build();
					mMap.animateCamera(
							CameraUpdateFactory.newCameraPosition(cameraPosition),
							5000, null);

					mMap.getUiSettings().setCompassEnabled(true);
					LatLng center = mMap.getCameraPosition().target;
				}
				if (myLocation == null) {

					Toast.makeText(getApplicationContext(),
							getString(R.string.location_problem),
							Toast.LENGTH_LONG).show();
					setUpMapIfNeeded();
				}
			}

		}
	}

	/**
	 * Both callback arguments are this activity, so onConnected, onDisconnected and
	 * onConnectionFailed below receive the client's events.
	 */
	private void setUpLocationClientIfNeeded() {
		if (mLocationClient == null) {
			mLocationClient = new LocationClient(getApplicationContext(), this, // ConnectionCallbacks
					this); // OnConnectionFailedListener
		}
	}

	public void showMyLocation(View view) {
		if (mLocationClient != null && mLocationClient.isConnected()) {
			String msg = "Location = "
					+ mLocationClient.getLastLocation().getBearing();
		}
	}

	@Override
	public void onLocationChanged(Location location) {

		setUpMapIfNeeded();
		setUpLocationClientIfNeeded();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		mLocationClient.requestLocationUpdates(REQUEST, this);
		setUpMapIfNeeded();

	}

	/*
	 * Called by Location Services if the connection to the location client
	 * drops because of an error.
	 */
	@Override
	public void onDisconnected() {
	}

	/**
	 * Shows the same location-problem message as a failed map setup, as a short toast.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Display the connection status
		Toast.makeText(getApplicationContext(),
				getString(R.string.location_problem), Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The map is not available until the location client has connected
		if (mMap == null) {
			return super.dispatchTouchEvent(ev);
		}
		VisibleRegion vr = mMap.getProjection().getVisibleRegion();
		
		
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mMapIsTouched = true;
			break;
		case MotionEvent.ACTION_UP:
			mMapIsTouched = false;
			Point startleftCenter = mMap
					.getProjection()
					.toScreenLocation(vr.farRight);
			Point startCenter = mMap
					.getProjection()
					.toScreenLocation(vr.nearLeft);
			LatLng centerLatlng = mMap
					.getProjection()
					.fromScreenLocation(
							new Point(startleftCenter.x / 2, startCenter.y / 2));
			
			break;

		default:
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar items
		switch (item.getItemId()) {
		// Up navigation just closes this activity.
		case android.R.id.home:
			finish();
			return super.onOptionsItemSelected(item);
		case R.id.action_refresh:

			// A missing preference reads as "Shik", which is not "User", so that case goes to
			// ServiceProviderActivity. Only a case-insensitive "User" opens the user profile. This
			// activity finishes either way.
			String userType = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext())
					.getString("userType", "Shik");

			if (userType.equalsIgnoreCase("User")) {
				Intent user = new Intent(getApplicationContext(),
						UserProfileActivity.class);
				startActivity(user);
				finish();
			} else {
				Intent service = new Intent(getApplicationContext(),
						ServiceProviderActivity.class);
				startActivity(service);
				finish();
			}

			return true;

		case R.id.action_search:
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			String FirstRunSelectRoute = prefs.getString("FirstRunSelectRoute",
					null);
			// The showcase exists only when this preference was null during menu creation, which
			// is the same condition checked here before showcaseView is used.
			if (FirstRunSelectRoute == null) {
				if (showcaseView.isShown()) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("FirstRunSelectRoute", "1");
					editor.commit();
					showcaseView.hide();
				}
			}
			// If the dialog is already visible, a second press does nothing, so the listeners are
			// not attached twice.
			if (!dialog.isShowing()) {
				// Include search_route layout
				dialog.setContentView(R.layout.search_route);
				// Set dialog title

				dialog.setTitle(getString(R.string.ride_location_details));

				// set values for custom dialog components
				Searchview = (AutoCompleteTextView) dialog
						.findViewById(R.id.source);
				// Both fields report to onTextChanged in this activity, which tells them apart by
				// focus.
				Searchview.addTextChangedListener(this);
				Destinationtextview = (AutoCompleteTextView) dialog
						.findViewById(R.id.destination);

				Destinationtextview.addTextChangedListener(this);

				Button dialogButton = (Button) dialog
						.findViewById(R.id.btnSubmit);
				dialogButton.setText(getString(R.string.shows_routes));

				// Submit is handled by onClick in this activity, which starts SendData.
				dialogButton.setOnClickListener(this);
				Button Cancel = (Button) dialog.findViewById(R.id.btnCancel);
				Cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View headerView) {
						dialog.dismiss();
					}
				});
				dialog.show();

			}

			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void afterTextChanged(Editable arg0) {

	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		if (Searchview.isFocused()) {
			Abstarctview = Searchview;
		}
		if (Destinationtextview.isFocused()) {
			Abstarctview = Destinationtextview;
		}

		task = new GetSuggestionTask(mrequestQueue, this, Abstarctview,
				getComponentName(), curlatLng);
		task.doInBackground(s + "");
	}

	@Override
	public void onClick(View v) {
		// Only the submit button reaches this handler, because the cancel button has its own
		// listener.
		switch (v.getId()) {
		case R.id.btnSubmit:
			new SendData().cancel(true);
			new SendData().execute("");
			break;
		}
	}

	/**
	 * Resolves the dialog's destination and source to coordinates off the UI thread and then
	 * decides, on the UI thread, whether to request a route or show an error.
	 */
	class SendData extends AsyncTask<String, Void, Void> {

		GetAddressFromLatLng addressFromLatLng;
		Geocoder geoCoder;
		LatLng destinationLatLng = null, sourceLatLng = null;
		Address curAddress = null, bestMatch = null;
		GetLatLngFromAddress getLatLngFromAddress;

		/**
		 * Reads both fields on the UI thread before the background work starts. An empty
		 * destination marks the field and cancels the task, so onPostExecute is not called. That
		 * is why the progress dialog it dismisses only needs creating in the else branch.
		 */
		protected void onPreExecute() {
			geoCoder = new Geocoder(ShowMap.this);
			Utils.Destination = Destinationtextview.getText().toString().trim();
			Source = Searchview.getText().toString().trim();
			getLatLngFromAddress = new GetLatLngFromAddress(ShowMap.this);
			addressFromLatLng = new GetAddressFromLatLng(
					getApplicationContext());
			if (Utils.Destination.isEmpty()) {
				Destinationtextview
						.setError(getString(R.string.no_destiantion_route_msg));
				cancel(true);
			} else {
				progressDialog = new ProgressDialog(ShowMap.this);
				progressDialog
						.setMessage(getString(R.string.location_gethering));
				progressDialog.setCancelable(true);
				progressDialog.show();
				super.onPreExecute();
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			try {

				// Destination lookup: the platform Geocoder is tried, retried once with the same
				// call if it throws IOException, and then replaced by the blocking web-service
				// lookup. On success, Utils.Destination is rewritten to the first two address
				// lines of the match.
				if (!Utils.Destination.isEmpty()) {

					System.out.println("Getting latlng from   "
							+ Utils.Destination);
					try {
						List<Address> addresses = geoCoder.getFromLocationName(
								Utils.Destination, 1);
						if (addresses != null && addresses.size() > 0) {
							Address address = addresses.get(0);
							double lat = address.getLatitude();
							double lng = address.getLongitude();
							destinationLatLng = new LatLng(lat, lng);
							Utils.Destination = address.getAddressLine(0) + ","
									+ address.getAddressLine(1);
							System.out.println("Getting latlng from service   "
									+ Utils.Destination);
						}
					} catch (IOException e) {
						try {
							List<Address> addresses = geoCoder
									.getFromLocationName(Utils.Destination, 1);
							if (addresses != null && addresses.size() > 0) {
								Address address = addresses.get(0);
								double lat = address.getLatitude();
								double lng = address.getLongitude();
								destinationLatLng = new LatLng(lat, lng);
								Utils.Destination = address.getAddressLine(0)
										+ "," + address.getAddressLine(1);
								System.out
										.println("Getting latlng from service   "
												+ Utils.Destination);
							}
						} catch (IOException x) {
							// Blocks this background thread until the Volley reply arrives.
							// Passing false makes the reply overwrite Utils.Destination instead of
							// Source.
							destinationLatLng = getLatLngFromGoogle(Utils.Destination, false);
							System.out.println("Getting latlng from google   "
									+ Utils.Destination);
						}

					}
					System.out.println("Getting Address latlng "
							+ destinationLatLng);

				}
				// With no typed source, the current position is reverse-geocoded. Any match,
				// including the empty Address made in the IOException fallback, counts as found
				// for onPostExecute.
				if (Source.isEmpty()) {
					sourceLatLng = curlatLng;
					System.out
							.println("Getting Address source lat lng "
									+ sourceLatLng);
					try {
						if (sourceLatLng != null) {
							List<Address> addresses = geoCoder
									.getFromLocation(sourceLatLng.latitude,
											sourceLatLng.longitude, 1);
							bestMatch = (addresses == null || addresses.isEmpty() ? null : addresses
									.get(0));
							Utils.source = bestMatch.getAddressLine(0) + ","
									+ bestMatch.getAddressLine(1);
						}
					} catch (IOException e) {
						
						// The web service expects "lat,lng", for example "12.97,77.59", built here
						// from the current position.
						Utils.source = getAddressFromGoogle(sourceLatLng.latitude+","+sourceLatLng.longitude);
						bestMatch = new Address(Locale.getDefault());
						
					}
					if (bestMatch != null) {
						locationProviderFlag = true;
					}
					System.out.println("Getting Address from latlng of source "
							+ Utils.source);
				}
				// With a typed source, the text is geocoded forward. bestMatch and sourceLatLng
				// come from the same first result, or from the web-service fallback, which returns
				// a formatted address through Source.
				if (!Source.isEmpty()) {

					System.out.println("Getting  source address" + addres);
					try {

						List<Address> addresses = geoCoder.getFromLocationName(
								Source, 1);
						if (addresses != null && addresses.size() > 0) {
							bestMatch = (addresses.isEmpty() ? null : addresses
									.get(0));
							Address address = addresses.get(0);
							double lat = address.getLatitude();
							double lng = address.getLongitude();
							sourceLatLng = new LatLng(lat, lng);
							Source = address.getAddressLine(0)
									+ ","
									+ address.getAddressLine(1);
						}
					} catch (IOException e) {
						sourceLatLng = getLatLngFromGoogle(Source, true);
						bestMatch = new Address(Locale.getDefault());
						bestMatch.setLatitude(sourceLatLng.latitude);
						bestMatch.setLongitude(sourceLatLng.longitude);
						System.out.println("Getting latlng from google   "
								+ Source);
						e.printStackTrace();
					}

					System.out.println("Getting  source lat lng  from address"
							+ sourceLatLng);
					
					// Utils.source gets the resolved address if geocoding succeeded, otherwise the
					// text as typed.
					Utils.source = Source;

					if (sourceLatLng != null) {
						locationProviderFlag = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			Log.w("", "in post execute");
			// Utils.Destination can be empty here only if a geocoder or web reply rewrote it that
			// way, since empty input was cancelled in onPreExecute.
			if (Utils.Destination.isEmpty()) {
				System.out.println("Getting Address null ");
				Destinationtextview
						.setError(getString(R.string.destination_validation));

			}
			if (destinationLatLng == null) {
				Destinationtextview
						.setError(getString(R.string.destination_validation));
			}
			if (sourceLatLng != null) {
				locationProviderFlag = true;
			}
			// Pressing the button ends the whole activity, not just the dialog.
			if (bestMatch == null) {
				dialog.dismiss();
				builder = new android.app.AlertDialog.Builder(ShowMap.this);
				builder.setMessage(getString(R.string.location_fetching_problem));
				builder.setPositiveButton(getString(R.string.got_it),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						});
				builder.create();
				builder.show();
			}

			else {
				Log.w("", "Source LAT Lng " + sourceLatLng);
				if (sourceLatLng == null) {
					locationProviderFlag = false;
					dialog.dismiss();
					builder = new android.app.AlertDialog.Builder(ShowMap.this);
					builder.setMessage(getString(R.string.location_fetching_problem));
					builder.setPositiveButton(getString(R.string.got_it),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							});
					builder.create();
					builder.show();

				}
				if (locationProviderFlag) {
					dialog.dismiss();

					// The route task gets the shared queue and this activity and is given source
					// then destination.
					if (destinationLatLng != null && sourceLatLng != null) {
						GetRouteinformationTask getRouteinformationTask = new GetRouteinformationTask(
								mrequestQueue, ShowMap.this);
						System.out.println("route information from data");
						getRouteinformationTask.execute(sourceLatLng,
								destinationLatLng);
					}
					if (destinationLatLng == null || sourceLatLng == null) {
						Log.w("", "getting null values in address");
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						AlertDialogManager alert = new AlertDialogManager();
						alert.showAlertDialog(ShowMap.this,
								getString(R.string.tryagain),
								getString(R.string.genricerror), false);
					}
				}
				// Reached when a match was found but no source position resolved, so the flag was
				// reset above, or when the flag was never set.
				if (!locationProviderFlag) {
					Log.w("", "if problem in data");
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					AlertDialogManager alert = new AlertDialogManager();
					alert.showAlertDialog(ShowMap.this,
							getString(R.string.tryagain),
							getString(R.string.invalid_route_msg), false);
				}
			}

		}
	}

	/**
	 * Forward-geocodes through Google's web service and blocks the calling thread until the reply
	 * arrives. It must not run on the main thread, where Volley delivers its callbacks. It returns
	 * null when there are no results or the request fails, and with isSource it also rewrites
	 * Source, otherwise Utils.Destination, to the formatted address.
	 */
	public LatLng getLatLngFromGoogle(String address, final boolean isSource) {
		addressLatLng = null;
		// Reset before the request so that a reply from an earlier call cannot end this wait
		// early.
		answered = false;

		final String googlUrl = "http://maps.googleapis.com/maps/api/geocode/json?address="
				+ address.replaceAll(" ", "%20") + "&sensor=true";
		Thread myThread = null;
		Runnable runnable = new Runnable() {

			@Override
			public void run() {

				JsonObjectRequest jsObjRequest = new JsonObjectRequest(
						googlUrl, null,
						new com.android.volley.Response.Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject jsonObj) {
								try {
									JSONObject obj = new JSONObject(jsonObj
											.toString());
									JSONArray arr = obj.getJSONArray("results");
									// Only the first result (i == 0) is read; any later results
									// are ignored.
									for (int i = 0; i < arr.length(); i++) {
										if (i == 0) {

											JSONObject jobj = arr
													.getJSONObject(i);
											JSONObject jobj2 = (JSONObject) jobj
													.get("geometry");
											JSONObject loc = jobj2
													.getJSONObject("location");
											String lat = loc.getString("lat");
											String lng = loc.getString("lng");
											addressLatLng = new LatLng(
													Double.parseDouble(lat),
													Double.parseDouble(lng));
											if (isSource) {
												Source = jobj
														.getString("formatted_address");
											}
											if (!isSource) {
												Utils.Destination = jobj
														.getString("formatted_address");
											}
										}
									}
									// Success, parse failure and network error all set answered
									// and notify, so the waiting caller is released in every case.
									synchronized (lock) {
										answered = true;
										lock.notifyAll();
									}
								} catch (JSONException e1) {

									synchronized (lock) {
										answered = true;
										lock.notifyAll();
									}
									e1.printStackTrace();

								}
							}

						}, new com.android.volley.Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								// release the waiting caller on failure
								synchronized (lock) {
									answered = true;
									lock.notifyAll();
								}
							}

						});
				mrequestQueue.add(jsObjRequest);

			}
		};
		// The thread only adds the request to the queue. The reply comes back through the
		// listeners, independent of this thread.
		myThread = new Thread(runnable);
		myThread.start();
		synchronized (lock) {
			try {
				// The loop re-checks the flag, so a spurious wakeup does not return early and a
				// reply that arrived before the wait does not block. An interrupt ends the wait
				// with whatever result has been set so far.
				while (!answered)
					lock.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return addressLatLng;
	}

	/**
	 * Reverse-geocodes a "lat,lng" string through the web service using the same lock-and-flag
	 * handshake as getLatLngFromGoogle. It returns the first result's formatted address, or null
	 * if there is none or the request fails.
	 */
	String getAddressFromGoogle(String addresslatLatLng) {
		googleAddress = null;
		// answered is shared with getLatLngFromGoogle, so it is cleared here before this call's
		// request is queued.
		answered = false;
		Log.w("", "Passing location data to google"
				+ addresslatLatLng.toString());
		final String googlUrl = "http://maps.googleapis.com/maps/api/geocode/json?latlng="
				+ addresslatLatLng.trim() + "&sensor=true";
		Thread myThread = null;
		Runnable runnable = new Runnable() {

			@Override
			public void run() {

				JsonObjectRequest jsObjRequest = new JsonObjectRequest(
						googlUrl, null,
						new com.android.volley.Response.Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject jsonObj) {
								try {
									JSONObject obj = new JSONObject(jsonObj
											.toString());
									JSONArray arr = obj.getJSONArray("results");
									for (int i = 0; i < arr.length(); i++) {
										if (i == 0) {

											JSONObject jobj = arr
													.getJSONObject(i);
											googleAddress = jobj
													.getString("formatted_address");

										}
									}
									synchronized (lock) {
										answered = true;
										lock.notifyAll();
									}
								} catch (JSONException e1) {

									synchronized (lock) {
										answered = true;
										lock.notifyAll();
									}
									e1.printStackTrace();

								}
							}

						}, new com.android.volley.Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								// release the waiting caller on failure
								synchronized (lock) {
									answered = true;
									lock.notifyAll();
								}
							}

						});
				mrequestQueue.add(jsObjRequest);

			}
		};
		myThread = new Thread(runnable);
		myThread.start();
		synchronized (lock) {
			try {
				while (!answered)
					lock.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return googleAddress;
	}

	/**
	 * Shows each suggestion row as plain text, using the "suggest_text_1" column of the cursor in
	 * a simple list item view.
	 */
	class cursoradpter extends CursorAdapter {
		public cursoradpter(Context context, Cursor c) {
			// The flags value 0 means the adapter does not observe the cursor for changes.
			super(context, c, 0);
		}

		public void bindView(View view, Context context, Cursor cursor) {
			TextView tv = (TextView) view;
			int SUGGEST_COLUMN_TEXT_1 = cursor
					.getColumnIndex("suggest_text_1");
			tv.setText(cursor.getString(SUGGEST_COLUMN_TEXT_1));
		}

		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(
					android.R.layout.simple_list_item_1, parent, false);
		}
	}

	@Override
	public void onShowcaseViewHide(ShowcaseView showcaseView) {

	}

	@Override
	public void onShowcaseViewShow(ShowcaseView showcaseView) {

	}

}
