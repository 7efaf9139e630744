/*
 * Builds the rider's drawer and swaps fragments into content_frame. onCreate fills the list and
 * sends each tap to selectItem. selectItem maps the position to a new fragment, replaces the
 * current one, checks the row and closes the drawer.
 */
package com.taldavo.carpooling.user;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.taldavo.carpooling.R;
import com.taldavo.carpooling.UserDetailsFragment;

/**
 * Rider home, the task root after a rider signs in. The drawer lists the rider screens (entries of
 * R.array.home_user_entries, in the order of selectItem); the chosen one fills content_frame. It
 * opens on the first, all rides.
 */
public class UserProfileActivity extends FragmentActivity {
	DrawerLayout mDrawerLayout;
	ListView mDrawerList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_drawer);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		mDrawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.home_user_entries)));
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		// After a restore, the fragment manager brings back the previous fragment. selectItem(0)
		// therefore runs only on a first start, so it does not replace the restored screen.
		if (savedInstanceState == null) {
			selectItem(0);
		}
	}

	/**
	 * A new fragment is made on every tap, even for the screen already shown, so that screen
	 * starts fresh. Positions 1 to 8 pick named screens, and 0 or any other index falls to
	 * AllRidesFragment.
	 */
	void selectItem(int position) {
		Fragment fragment;
		switch (position) {
		case 1:
			fragment = new UserUpcomingRideFragment();
			break;
		case 2:
			fragment = new UserRunningRidesFragment();
			break;
		case 3:
			fragment = new UserCompletedRideFragment();
			break;
		case 4:
			fragment = new UserFavoriteRides();
			break;
		case 5:
			fragment = new UserDetailsFragment();
			break;
		case 6:
			fragment = new MoneyFragment();
			break;
		case 7:
			fragment = new RateCardFragment();
			break;
		case 8:
			fragment = new HelpFragment();
			break;
		default:
			fragment = new AllRidesFragment();
			break;
		}
		// commit is asynchronous, so the swap happens on a later main-loop pass.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
		mDrawerList.setItemChecked(position, true);
		mDrawerLayout.closeDrawer(mDrawerList);
	}
}
