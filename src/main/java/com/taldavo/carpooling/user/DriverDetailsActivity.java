/*
 * Hosts a DriverDetailsFragment and hands it this activity's intent extras unchanged as its
 * arguments. This is how the ride, the tapped position and the full list sent by CarListByInterest
 * reach the fragment.
 */
package com.taldavo.carpooling.user;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.taldavo.carpooling.R;

public class DriverDetailsActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_driver_details);
		Bundle extras = getIntent().getExtras();
		// A recreated activity gets its fragment back from the saved state.
		if (savedInstanceState != null) return;
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransacton = fragmentManager
				.beginTransaction();
		DriverDetailsFragment detailsFragment = new DriverDetailsFragment();
		// Arguments must be set before the fragment is added and committed, so the fragment can
		// read them during its own lifecycle.
		detailsFragment.setArguments(extras);
		fragmentTransacton.add(R.id.driver_details_fragment_container,
				detailsFragment);
		fragmentTransacton.commit();
	}

}
