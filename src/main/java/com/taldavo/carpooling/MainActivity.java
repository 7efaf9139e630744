/*
 * Shows a map that follows the device. onCreateView builds the MapView and a LocationClient.
 * onResume connects the client and onPause disconnects it. Once connected, the camera jumps to the
 * last known location. The map and client fields are set in onCreateView and read by the later
 * callbacks, so those callbacks rely on the view having been created first.
 */
package com.taldavo.carpooling;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Despite its name a Fragment: the driver home's default screen, a map centred on the device
 * location. It also owns the location request of LocationUpdationService.
 */
public class MainActivity extends Fragment implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {

	/**
	 * The same request as ShowMap's: high-accuracy updates every 5000 ms, as often as every 16 ms
	 * when other requesters produce them.
	 */
	public static final LocationRequest REQUEST = LocationRequest.create()
			.setInterval(5000).setFastestInterval(16)
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

	MapView mapView;
	GoogleMap mMap;
	LocationClient mLocationClient;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.home_map, container, false);
		mapView = (MapView) v.findViewById(R.id.mapview);
		mapView.onCreate(savedInstanceState);
		// mMap is kept for onConnected. MapsInitializer is called so that CameraUpdateFactory can
		// be used on it.
		mMap = mapView.getMap();
		try {
			MapsInitializer.initialize(getActivity());
		} catch (GooglePlayServicesNotAvailableException e) {
			e.printStackTrace();
		}
		mMap.setMyLocationEnabled(true);
		// The fragment is both the connection and the failure listener, so onConnected below runs
		// after each connect().
		mLocationClient = new LocationClient(getActivity(), this, this);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
		// Connecting on every resume re-centres the map each time the screen comes back into view.
		mLocationClient.connect();
	}

	@Override
	public void onPause() {
		mLocationClient.disconnect();
		super.onPause();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// getLastLocation is null while no fix is known, and then the camera stays put. Zoom 15
		// shows the streets around the point.
		Location location = mLocationClient.getLastLocation();
		if (location != null) {
			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(new LatLng(location.getLatitude(), location.getLongitude()))
					.zoom(15).build();
			mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		}
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}
}
