/*
 * Keeps the device's position reported to the server while the service runs. Each start creates
 * the Play Services location client once and connects it. Once connected, the service subscribes
 * to location updates, reads the last known fix and, if there is one, posts it with the stored
 * user id. Later fixes only refresh the shared string Utils.currentLocation in "lat,lng" form.
 * Destroying the service unsubscribes and disconnects the same client.
 */
package com.taldavo.carpooling.Driver;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.model.LatLng;
import com.taldavo.carpooling.ApplicationController;
import com.taldavo.carpooling.MainActivity;
import com.taldavo.carpooling.Utils;

import java.util.HashMap;
import java.util.Map;

public class LocationUpdationService extends Service
		implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener,
		LocationListener {

	/**
	 * RideConfirmation passes this id to NotificationManager.cancel once a ride request has been
	 * answered.
	 */
	public static final int NOTIFICATION_ID = 0;
	SharedPreferences preferences = null;
	String SessionUserid;
	RequestQueue queue = null;
	/**
	 * Holds the raw body of the last successful position upload; only the response callback writes
	 * it.
	 */
	String jsonobject = null;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	/**
	 * Created lazily and reused across starts, so repeated onStart calls reconnect one client
	 * instead of building new ones.
	 */
	private LocationClient mlocationClient;

	private void setUpLocationClientIfNeeded() {
		if (mlocationClient == null) {
			mlocationClient = new LocationClient(getApplicationContext(), this,
					this);
		}
	}

	/**
	 * Returns null when the client is not connected or has no last known fix, and shows a toast
	 * only in the second case. Callers must check for null before reading the coordinates.
	 */
	private LatLng LocationFinder() {
		LatLng latlng = null;
		if (mlocationClient.isConnected()) {
			Location currentLocation = mlocationClient.getLastLocation();
			if (currentLocation != null) {
				double Latitude = currentLocation.getLatitude();
				double Longitude = currentLocation.getLongitude();
				latlng = new LatLng(Latitude, Longitude);
			}

			if (currentLocation == null) {
				Toast.makeText(

				getApplicationContext(),
						"Problem to access network",
						Toast.LENGTH_LONG).show();
			}
		}
		return latlng;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		LocationManager locationManager = (LocationManager) getApplicationContext()
				.getSystemService(Context.LOCATION_SERVICE);
		setUpLocationClientIfNeeded();
		// Connecting is asynchronous, so the position upload happens in onConnected, not here.
		mlocationClient.connect();
	}

	@Override
	public void onDestroy() {
		if (mlocationClient != null) {
			// Removes this listener before disconnecting so that no further fixes reach
			// onLocationChanged.
			mlocationClient.removeLocationUpdates(this);
			mlocationClient.disconnect();
		}
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Stored as latitude, comma, longitude; for example, 12.5 and 77.25 give "12.5,77.25".
		Utils.currentLocation = String.valueOf(location.getLatitude()) + ","
				+ String.valueOf(location.getLongitude());
	}

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {

	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Starts periodic fixes using the request settings defined on MainActivity. The upload
		// below uses only the last known fix, read right after this call.
		mlocationClient.requestLocationUpdates(MainActivity.REQUEST, this);
		final LatLng mycurrentlocation = LocationFinder();

		String url = Utils.URL + "LocationUpdation.php";
		queue = ApplicationController.getInstance().getRequestQueue();
		StringRequest myReq = new StringRequest(Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						String TAG = getClass().getName();
						Log.w(TAG, response.toString());
						jsonobject = response.toString();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (error instanceof TimeoutError) {
							Log.w("", "Time out ");
						}
					}
				}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				// Runs when Volley builds the request body, so the user id is read at send time. A
				// missing "userid" key yields null.
				preferences = PreferenceManager
						.getDefaultSharedPreferences(LocationUpdationService.this);
				SessionUserid = preferences.getString("userid", null);

				// Seeds the shared location string from the last fix only if no update has set it
				// yet.
				if (Utils.currentLocation == null) {
					Utils.currentLocation = String.valueOf(mycurrentlocation.latitude)
							+ ","
							+ String.valueOf(mycurrentlocation.longitude);
				}
				
				params.put("user_id", SessionUserid);
				params.put("latitude",""+mycurrentlocation.latitude);
				params.put("longitude",""+mycurrentlocation.longitude);
				return params;
			}
		};
		// Sets a 10 second timeout per attempt and up to 5 retries, with Volley's default backoff
		// multiplier lengthening the timeout on each retry.
		myReq.setRetryPolicy(new DefaultRetryPolicy(10000,
				5,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// Only send the update when a last known position is available
		if (mycurrentlocation != null) {
			queue.add(myReq);
		}
	}

	@Override
	public void onDisconnected() {

	}

}
