package com.taldavo.carpooling.Driver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.taldavo.carpooling.MainActivity;
import com.taldavo.carpooling.R;
import com.taldavo.carpooling.Utils;
import com.taldavo.carpooling.VehicleDetails;

/**
 * Driver home, the task root after a driver signs in. The drawer lists the driver screens (entries
 * of R.array.home_driver_entries, in the order of selectItem); the chosen one fills content_frame,
 * except the routes tabs, which are an activity of their own. It opens on the map (MainActivity).
 * It also has LocationUpdationService report the driver's location now and every
 * LOCATION_INTERVAL; GCMIntentService cancels that at forced logout.
 */
public class ServiceProviderActivity extends FragmentActivity {
	static final long LOCATION_INTERVAL = 5 * 60 * 1000;
	DrawerLayout mDrawerLayout;
	ListView mDrawerList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_drawer);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		mDrawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.home_driver_entries)));
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		if (savedInstanceState == null) {
			selectItem(0);
		}

		Intent service = new Intent(this, LocationUpdationService.class);
		// Same intent and request code each time, so a new home replaces the alarm, not adds one.
		Utils.locationupdaterintent = PendingIntent.getService(this, 0, service, 0);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + LOCATION_INTERVAL, LOCATION_INTERVAL,
				Utils.locationupdaterintent);
		startService(service);
	}

	void selectItem(int position) {
		Fragment fragment;
		switch (position) {
		case 1:
			fragment = new UserDetailsFragment();
			break;
		case 2:
			fragment = new VehicleDetails();
			break;
		case 3:
			mDrawerLayout.closeDrawer(mDrawerList);
			startActivity(new Intent(this, RidesActivity.class));
			return;
		case 4:
			fragment = new CurrentRunningRoute();
			break;
		case 5:
			fragment = new FavouriteRides();
			break;
		default:
			fragment = new MainActivity();
			break;
		}
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
		mDrawerList.setItemChecked(position, true);
		mDrawerLayout.closeDrawer(mDrawerList);
	}
}
