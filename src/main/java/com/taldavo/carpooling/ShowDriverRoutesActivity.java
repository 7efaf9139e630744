package com.taldavo.carpooling;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;
import com.taldavo.carpooling.Driver.ViewSelectedRoute;
import com.taldavo.model.Legs;
import com.taldavo.model.Steps;

import java.util.ArrayList;

/**
 * Shows route number "googleid" of GetRouteinformationTask.response1 on a map (ViewSelectedRoute),
 * where ShowRoutesActivity lists all of them.
 */
public class ShowDriverRoutesActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			int googleid = getIntent().getIntExtra("googleid", 0);
			ArrayList<LatLng> latLngs = new ArrayList<LatLng>();
			// Each step adds its start, its decoded polyline points and its end, as in
			// ShowRoutesActivity.showpath.
			for (Legs legs : GetRouteinformationTask.response1.getRoutes().get(googleid).getLegs()) {
				for (Steps steps : legs.getSteps()) {
					latLngs.add(new LatLng(steps.getStart_location().getLat().doubleValue(),
							steps.getStart_location().getLng().doubleValue()));
					latLngs.addAll(decodePoly(steps.getPolyline().getPoints()));
					latLngs.add(new LatLng(steps.getEnd_location().getLat().doubleValue(),
							steps.getEnd_location().getLng().doubleValue()));
				}
			}
			Bundle bundle = new Bundle();
			bundle.putSerializable("latitude", latLngs);
			bundle.putInt("position", googleid);
			ViewSelectedRoute viewselectedroute = new ViewSelectedRoute();
			viewselectedroute.setArguments(bundle);
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, viewselectedroute).commit();
		}
	}

	/* decodes an encoded polyline (5-bit chunks, deltas of 1e-5 degrees) into coordinates */
	static ArrayList<LatLng> decodePoly(String encoded) {
		ArrayList<LatLng> poly = new ArrayList<LatLng>();
		int index = 0, len = encoded.length();
		int lat = 0, lng = 0;
		while (index < len) {
			int b, shift = 0, result = 0;
			do {
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			lat += ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
			shift = 0;
			result = 0;
			do {
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			lng += ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
			poly.add(new LatLng((double) lat / 1E5, (double) lng / 1E5));
		}
		return poly;
	}
}
