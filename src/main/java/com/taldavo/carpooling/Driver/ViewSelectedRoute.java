package com.taldavo.carpooling.Driver;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.taldavo.carpooling.R;

import java.util.ArrayList;

/**
 * Fragment twin of NavigationActivity: draws the route passed in argument "latitude" (the points of
 * one Google route, ArrayList of LatLng) as a red polyline from an A marker to a B marker. The
 * argument is null when the route index matched no route; then the map stays empty.
 */
public class ViewSelectedRoute extends Fragment {

	MapView mapView;

	@SuppressWarnings("unchecked")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.home_map, container, false);
		ArrayList<LatLng> address = (ArrayList<LatLng>) getArguments().getSerializable("latitude");
		mapView = (MapView) v.findViewById(R.id.mapview);
		mapView.onCreate(savedInstanceState);
		GoogleMap mMap = mapView.getMap();
		try {
			MapsInitializer.initialize(getActivity());
		} catch (GooglePlayServicesNotAvailableException e) {
			e.printStackTrace();
		}
		if (address != null && !address.isEmpty()) {
			PolylineOptions rectLine = new PolylineOptions().width(5).color(Color.RED);
			for (LatLng point : address) {
				rectLine.add(point);
			}
			mMap.addMarker(new MarkerOptions().position(address.get(0))
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.letter_a)));
			mMap.addMarker(new MarkerOptions().position(address.get(address.size() - 1))
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.letter_b)));
			mMap.addPolyline(rectLine);
			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(address.get(0)).zoom(15).build();
			mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		}
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
	}
}
