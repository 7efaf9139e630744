/*
 * Hosts three list tabs in a ViewPager, in order AllRides, UpcomingRides and CompletedRides,
 * titled by three string resources upper-cased in the default locale. The options menu closes the
 * screen, restarts it to refresh, or opens ShowMap to add a route. While the "FirstRunAddnewRoute"
 * preference is unset, building the menu adds a ShowcaseView hint on the add-new-ride item.
 * Choosing that item stores the preference, so the hint no longer appears on later menu builds.
 */
package com.taldavo.carpooling.Driver;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.espian.showcaseview.ShowcaseView;
import com.taldavo.carpooling.R;
import com.taldavo.carpooling.ShowMap;

import java.util.Locale;

public class RidesActivity extends FragmentActivity implements ShowcaseView.OnShowcaseEventListener {
	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;
	ShowcaseView showcaseView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_rides);
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		// A limit of 3 keeps every page of this three-page pager alive, so swiping between tabs
		// never recreates the list fragments.
		mViewPager.setOffscreenPageLimit(3);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.rides_menu, menu);
		if (PreferenceManager.getDefaultSharedPreferences(this).getString("FirstRunAddnewRoute", null) == null) {
			ShowcaseView.ConfigOptions co = new ShowcaseView.ConfigOptions();
			// Touches outside the hint do not dismiss it.
			co.hideOnClickOutside = false;
			showcaseView = ShowcaseView.insertShowcaseViewWithType(ShowcaseView.ITEM_ACTION_ITEM, R.id.add_new_ride,
					this, "Click for Add new Route", "", co);
			showcaseView.setShowcaseIndicatorScale(0.3f);
			showcaseView.setOnShowcaseEventListener(this);

		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.refresh:
			Toast.makeText(getApplicationContext(), "Refreshing data..", Toast.LENGTH_SHORT).show();
			// Refreshes by starting a new instance and finishing this one, so all three tabs
			// reload from scratch.
			startActivity(new Intent(getApplicationContext(), RidesActivity.class));
			finish();
			break;
		case R.id.add_new_ride:
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("FirstRunAddnewRoute", "1");
			// commit writes the flag synchronously before ShowMap opens.
			editor.commit();
			startActivity(new Intent(this, ShowMap.class));
			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// The adapter calls this only for positions the FragmentManager does not hold yet;
			// with getCount fixed at 3, the pager only asks for 0 to 2, and any other position
			// would get AllRides.
			ListFragment fragment = null;
			switch (position) {
			case 0:
				fragment = new AllRides();
				break;
			case 1:
				fragment = new UpcomingRides();
				break;
			case 2:
				fragment = new CompletedRides();
				break;
			default:
				fragment = new AllRides();
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// Show 3 total pages.
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			Locale l = Locale.getDefault();
			// Positions outside 0 to 2 return a null title.
			String s = null;
			switch (position) {
			case 0:
				s = getString(R.string.title_section1).toUpperCase(l);
				break;
			case 1:
				s = getString(R.string.title_section2).toUpperCase(l);
				break;
			case 2:
				s = getString(R.string.title_section3).toUpperCase(l);
				break;
			}
			return s;
		}
	}

	@Override
	public void onShowcaseViewHide(ShowcaseView arg0) {
	}

	@Override
	public void onShowcaseViewShow(ShowcaseView arg0) {
	}
}
