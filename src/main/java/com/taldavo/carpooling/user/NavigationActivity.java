/*
 * Draws on a map a route passed in through the intent: marker A at its first point, marker B at
 * its last, and a red polyline through all of them. The camera then animates to the first point.
 * onResume creates the location client once and connects it, and onPause disconnects it. Drawing
 * happens in onConnected, and only when a last known location exists. If the GPS provider is off,
 * onCreate also offers to open the location settings.
 */
package com.taldavo.carpooling.user;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.taldavo.carpooling.AlertDialogManager;
import com.taldavo.carpooling.R;

import java.util.ArrayList;

public class NavigationActivity extends FragmentActivity
		implements LocationListener, GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, View.OnClickListener {

    int googleid;
	/**
	 * Set to the route's first point while drawing and used as the camera target; they stay 0.0
	 * when the route is empty.
	 */
	double latitude, longitude;
	MapView mapView;
	/**
	 * Route points taken from the "latitude" extra, in the order they are drawn.
	 */
	ArrayList<LatLng> address;
	/**
	 * Static, so all instances share one request, which onConnected passes to
	 * requestLocationUpdates.
	 */
	private static final LocationRequest REQUEST = LocationRequest.create()
			.setInterval(5000) // 5 seconds
			.setFastestInterval(16) // 16ms = 60fps
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	private GoogleMap mMap;
	/**
	 * Created lazily on the first onResume and reused afterwards; it is connected in onResume and
	 * disconnected in onPause.
	 */
	private LocationClient mLocationClient;
	String SessionUserid;
    String waypointslat, waypointslong;
    SharedPreferences preferences = null;
    LocationManager myManager;
    Dialog dialog;


	/**
	 * Expects extras "latitude" (a serializable ArrayList of LatLng) and "position"; with no
	 * extras, bundle is null and the reads below throw.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// hides the title
		setContentView(R.layout.activity_navigation);
		Bundle bundle = getIntent().getExtras();
		address = (ArrayList<LatLng>) bundle.getSerializable("latitude");
		googleid = bundle.getInt("position");
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// The settings prompt does not block: map setup continues whether or not GPS is enabled.
		if (!manager
				.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			showSettingsAlert();
		}

		mapView = (MapView) findViewById(R.id.mapview);
		// MapView needs its host's lifecycle calls forwarded; onResume is called here right away,
		// so the map starts rendering.
		mapView.onCreate(savedInstanceState);
		mapView.onResume();
		mMap = mapView.getMap();
		mMap.setMyLocationEnabled(true);
		try {
			// Runs before onResume connects the client, so BitmapDescriptorFactory is ready when
			// onConnected draws the markers.
			MapsInitializer.initialize(this);
		} catch (GooglePlayServicesNotAvailableException e) {
			e.printStackTrace();
		}
	}

	
	
	@Override
	public void onClick(View v) {

	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		AlertDialogManager alert = new AlertDialogManager();
		alert.showAlertDialog(this, 
				getResources().getString(R.string.connection),
				getResources().getString(R.string.gpsconnection), false);
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Location calls must wait for the connected state; this callback is where both the
		// updates and the first drawing begin.
		mLocationClient.requestLocationUpdates(REQUEST, this);
		setUpMapIfNeeded();
	}

	@Override
	public void onDisconnected() {
		AlertDialogManager alert = new AlertDialogManager();
		alert.showAlertDialog(this, getResources().getString(R.string.connection),
				getResources().getString(R.string.gpsconnection), false);
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			new LatLng(location.getLatitude(),
					location.getLongitude());
		}
	}

	/**
	 * Runs on each successful connection, so after every onResume; without a last known location
	 * it only shows a toast and draws nothing.
	 */
	private void setUpMapIfNeeded() {
		// Check if we were successful in obtaining the map.
		if (mMap != null) {
			Location location = mLocationClient.getLastLocation();
			if (location != null) {
				mMap.getUiSettings().setCompassEnabled(true);
				mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				PolylineOptions rectLine = new PolylineOptions()
						.width(5).color(Color.RED);
				Log.w("", "Getting Address Size " + address.size());
				// With three points, i=0 places A and sets the camera target, all three go into
				// the polyline, and i=2 places B; a single point gets both A and B at the same
				// spot.
				for (int i = 0; i < address.size(); i++) {
					if(i==0)
					{
					mMap.addMarker(new MarkerOptions()
							.position(address.get(i)).draggable(true)
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.letter_a)));
					latitude=address.get(i).latitude;
					longitude=address.get(i).longitude;
					}
					rectLine.add(address.get(i));
					if(i==address.size()-1){
					mMap.addMarker(new MarkerOptions()
							.position(address.get(i)).draggable(true)
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.letter_b)));
					}
				}
				mMap.addPolyline(rectLine);
				
				CameraPosition cameraPosition = new CameraPosition.Builder().target(
					    new LatLng(latitude, longitude))      // Sets the center of the map to the route's first point
					    .zoom(15)                   // Sets the zoom
					    .bearing(90)                // Sets the orientation of the camera to east
					    .tilt(0)                   // Sets the tilt of the camera to 0 degrees
					    .build();           
					// Animates over 5000 ms with no completion callback.
					mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition),5000,null);
					
			}
			if(location==null){
				Toast.makeText(this, getResources().getString(R.string.networkproblem),Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * The activity itself serves as the context and as both connection listeners, so results
	 * arrive in onConnected, onDisconnected or onConnectionFailed.
	 */
	private void setUpLocationClientIfNeeded() {
		if (mLocationClient == null) {
			mLocationClient = new LocationClient(this, // context
					this, // ConnectionCallbacks
					this); // OnConnectionFailedListener
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		setUpLocationClientIfNeeded();
		// Connecting is asynchronous; drawing waits for onConnected.
		mLocationClient.connect();
	}

	@Override
	public void onPause() {
		// Disconnecting before super.onPause also stops the location updates requested in
		// onConnected.
		mLocationClient.disconnect();
		super.onPause();
	}
	
	/**
	 * The positive button opens the system location settings; the negative button only closes the
	 * dialog.
	 */
	public void showSettingsAlert(){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(NavigationActivity.this);
		alertDialog.setTitle(getResources().getString(R.string.gps_settings_title));
		alertDialog.setMessage(getResources().getString(R.string.gps_settings_msg));
		alertDialog.setPositiveButton(getResources().getString(R.string.settings), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
			}
		});
		alertDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog.show();
	}

}
