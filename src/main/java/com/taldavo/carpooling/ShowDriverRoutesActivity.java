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
			// ShowRoutesActivity's decodePoly uses no state of its activity.
			ShowRoutesActivity decoder = new ShowRoutesActivity();
			// Each step adds its start, its decoded polyline points and its end, as in
			// ShowRoutesActivity.showpath.
			for (Legs legs : GetRouteinformationTask.response1.getRoutes().get(googleid).getLegs()) {
				for (Steps steps : legs.getSteps()) {
					latLngs.add(new LatLng(steps.getStart_location().getLat().doubleValue(),
							steps.getStart_location().getLng().doubleValue()));
					latLngs.addAll(decoder.decodePoly(steps.getPolyline().getPoints()));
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
}
