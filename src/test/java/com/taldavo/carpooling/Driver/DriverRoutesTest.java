package com.taldavo.carpooling.Driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.taldavo.carpooling.AppTestBase;
import com.taldavo.carpooling.ApplicationController;
import com.taldavo.carpooling.R;
import com.taldavo.carpooling.RoutesMapActivity;
import com.taldavo.carpooling.ShowMap;
import com.taldavo.carpooling.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/** The driver's routes: offer, list, favourite, delete, start, details, location reports. */
@Config(shadows = AppTestBase.NoGeocoderService.class)
public class DriverRoutesTest extends AppTestBase {

	/** Job 38: map → routes → preview → time → seats → save; the same time again is refused. */
	@Test
	public void offerRoute() throws Exception {
		RidesActivity rides = openRoutes(signInDriver());
		assertEquals("Your route has been saved.", message(offerRoute(rides, "Whitefield", 9)));
		clickButton(DialogInterface.BUTTON_POSITIVE);
		RidesActivity again = openRoutes(next(ServiceProviderActivity.class));
		assertEquals("Koramangala, Bengaluru, Karnataka, India", rowText(list(again, 0), 0, R.id.location));
		assertEquals("You already have a ride at this time.", message(offerRoute(again, "Indiranagar", 9)));
	}

	/** Job 38: the time dialog reopened after a later hour refuses its untouched time; saving again after a server error sends the same points. */
	@Test
	public void staleTimeRefusedAndSaveRetriedAlike() throws Exception {
		List<String> bodies = new ArrayList<String>();
		ApplicationController.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
			try {
				if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().endsWith("addnewRoute.php")) bodies.add(new String(request.getBody(), "UTF-8"));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		shadowOf(openRoutes(signInDriver())).clickMenuItem(R.id.add_new_ride);
		RoutesMapActivity preview = preview(routes(next(ShowMap.class), "Whitefield"), 0);
		shadowOf(preview).clickMenuItem(R.id.route_accept);
		setTomorrow(ShadowDialog.getLatestDialog(), 23);
		shadowOf(preview).clickMenuItem(R.id.route_accept);
		ShadowDialog.getLatestDialog().findViewById(R.id.set).performClick();
		says(app.getString(R.string.time_error_msg));
		shadowOf(preview).clickMenuItem(R.id.route_accept);
		setTomorrow(ShadowDialog.getLatestDialog(), 9);
		((Spinner) preview.findViewById(R.id.Seats_available)).setSelection(1);
		idle();
		backend.fail("addnewRoute.php");
		for (int i = 0; i < 2; i++)
			assertEquals(app.getString(R.string.genricerror), message(alertAfter(() -> preview.findViewById(R.id.save_journey).performClick())));
		assertEquals(bodies.get(0), bodies.get(1));
	}

	/** Job 39: all / upcoming / completed tabs, the message only over an empty one; refresh restarts the screen, add opens the map. */
	@Test
	public void routesTabs() throws Exception {
		RidesActivity rides = openRoutes(signInDriver());
		offerRoute(rides, "Whitefield", 10);
		clickButton(DialogInterface.BUTTON_POSITIVE);
		rides = openRoutes(next(ServiceProviderActivity.class));
		assertEquals(1, list(rides, 0).getAdapter().getCount() - 1);
		assertEquals(1, list(rides, 1).getAdapter().getCount() - 1);
		assertEquals(0, list(rides, 2).getAdapter().getCount() - 1);
		assertEquals("No data found.", ((TextView) tab(rides, 2).getView().findViewById(R.id.message)).getText());
		assertTrue(tab(rides, 2).getView().findViewById(R.id.message).isShown());
		assertFalse(tab(rides, 1).getView().findViewById(R.id.message).isShown());
		shadowOf(rides).clickMenuItem(R.id.refresh);
		assertTrue(rides.isFinishing());
		shadowOf(next(RidesActivity.class)).clickMenuItem(R.id.add_new_ride);
		next(ShowMap.class);
	}

	/** Job 40: long-press → favourite → yes toggles the clock icon, and back. */
	@Test
	public void favouriteRoute() throws Exception {
		RidesActivity rides = offerRouteAndReopen();
		ListView all = list(rides, 0);
		assertEquals(R.drawable.clock, icon(all));
		assertEquals("Route added to favourites", message(longPress(all, R.id.favourite)));
		assertEquals(R.drawable.fav_clock, icon(all));
		assertEquals(R.drawable.fav_clock, icon(list(rides, 1)));
		assertEquals("Route removed from favourites", message(longPress(all, R.id.favourite)));
		assertEquals(R.drawable.clock, icon(all));
	}

	/** Job 41: long-press → delete → yes removes the route; its rider gets "gcm delete". */
	@Test
	public void deleteRoute() throws Exception {
		RidesActivity rides = offerRouteAndReopen();
		ListView all = list(rides, 0);
		book(AllRides.data.get(0).routeid);
		assertEquals("Route deleted successfully", message(longPress(all, R.id.delete)));
		assertEquals(0, all.getAdapter().getCount() - 1);
		assertEquals(0, list(rides, 1).getAdapter().getCount() - 1);
		assertTrue(backend.pushesFor("1").toString().contains("gcm delete"));
	}

	/** Job 42: upcoming → long-press → change to current → yes; the rider gets "gcm current". */
	@Test
	public void startRoute() throws Exception {
		RidesActivity rides = offerRouteAndReopen();
		ListView upcoming = list(rides, 1);
		book(UpcomingRides.data.get(0).routeid);
		assertEquals("Route is now current", message(longPress(upcoming, R.id.changetocurrent)));
		assertEquals(0, upcoming.getAdapter().getCount() - 1);
		assertTrue(backend.pushesFor("1").toString().contains("gcm current"));
	}

	/** Job 43: tap a route → Ride_details with one page per booked rider; none → the no-rider text. */
	@Test
	public void routeDetails() throws Exception {
		RidesActivity rides = offerRouteAndReopen();
		shadowOf(list(rides, 0)).performItemClick(0);
		Ride_details details = next(Ride_details.class);
		waitUntil(() -> details.findViewById(R.id.nouser).getVisibility() == View.VISIBLE);
		assertEquals("Nobody has booked this route yet.", ((TextView) details.findViewById(R.id.nouser)).getText());
		book(AllRides.data.get(0).routeid);
		shadowOf(list(rides, 0)).performItemClick(0);
		Ride_details booked = next(Ride_details.class);
		waitUntil(() -> booked.mViewPager.getAdapter() != null);
		assertEquals("Whitefield, Bengaluru, Karnataka, India", ((TextView) booked.findViewById(R.id.destinationtv)).getText());
		assertEquals("Asha Rao", ((TextView) booked.findViewById(R.id.name)).getText());
	}

	/** Job 39: past ten routes each tab loads the next page, once however often its last row is drawn. */
	@Test
	public void routesPageOneAtATime() throws Exception {
		for (int i = 0; i < 11; i++)
			completed(24 + 2 * i, 101 + i);
		for (int i = 0; i < 11; i++)
			route(24 + 2 * i);
		RidesActivity rides = openRoutes(signInDriver());
		for (int tab = 0; tab < 3; tab++) {
			ListFragment list = tab(rides, tab);
			assertEquals(1, lastRowTwice(list.getListAdapter(), list.getListView()));
			waitUntil(() -> list.getListAdapter().getCount() > 10);
		}
	}

	/** Jobs 40, 41: a favourite or delete that fails (the route already gone, a server error) closes its progress dialog. */
	@Test
	public void failedOperationsCloseProgress() throws Exception {
		RidesActivity rides = openRoutes(completedAndUpcoming());
		post("deleteMyRoute.php", "route_id", "102");
		operate(list(rides, 1), R.id.delete);
		waitUntil(() -> progressShown() == 0);
		assertEquals(app.getString(R.string.delete_failed), message(ShadowAlertDialog.getLatestAlertDialog()));
		backend.fail("addFavourites.php");
		backend.fail("deleteMyRoute.php");
		for (int[] op : new int[][] { { 0, R.id.favourite }, { 2, R.id.favourite }, { 2, R.id.delete } }) {
			operate(list(rides, op[0]), op[1]);
			waitUntil(() -> progressShown() == 0);
		}
	}

	/** Jobs 40, 41: leaving the routes screen before the replies of a delete and two favourites neither crashes nor leaves their
	 * progress dialogs up. */
	@Test
	public void routesLeftBeforeReply() throws Exception {
		completedAndUpcoming();
		ActivityController<RidesActivity> screen = Robolectric.buildActivity(RidesActivity.class).setup();
		RidesActivity rides = loaded(screen.get());
		backend.fail("addFavourites.php");
		backend.fail("deleteMyRoute.php");
		operate(list(rides, 0), R.id.delete);
		operate(list(rides, 1), R.id.favourite);
		operate(list(rides, 2), R.id.favourite);
		while (progressShown() < 3)
			shadowOf(Looper.getMainLooper()).runOneTask();
		screen.pause().stop().destroy();
		Thread.sleep(300);
		idle();
		assertEquals(0, progressShown());
	}

	/** Job 50: the driver home schedules LocationUpdationService, which reports and keeps the device location. */
	@Test
	public void locationReports() throws Exception {
		Utils.currentLocation = null;
		signInDriver();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertEquals(Utils.locationupdaterintent, shadowOf(alarms).getNextScheduledAlarm().operation);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(LocationUpdationService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(LocationUpdationService.class, started).create().startCommand(0, 1);
		waitUntil(() -> post("getDriverLocation.php", "user_id", "4").toString().contains("12.9352"));
		assertEquals("12.9352,77.6245", Utils.currentLocation);
		Location moved = new Location(LocationManager.GPS_PROVIDER);
		moved.setLatitude(12.9698);
		moved.setLongitude(77.75);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(moved);
		idle();
		assertEquals("12.9698,77.75", Utils.currentLocation);
	}

	private ServiceProviderActivity signInDriver() throws Exception {
		signIn(true, "driverdev", "dev12345");
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		return next(ServiceProviderActivity.class);
	}

	/** The drawer's "My routes" entry, with all three tabs loaded. */
	private RidesActivity openRoutes(ServiceProviderActivity home) throws Exception {
		shadowOf((ListView) home.findViewById(R.id.left_drawer)).performItemClick(3);
		return loaded(next(RidesActivity.class));
	}

	private RidesActivity loaded(RidesActivity rides) throws InterruptedException {
		waitUntil(() -> rides.getSupportFragmentManager().getFragments().size() == 3
				&& rides.getSupportFragmentManager().getFragments().stream().allMatch(f -> ((ListFragment) f).getListAdapter() != null));
		return rides;
	}

	/** The driver offers a route from here to Whitefield in so many hours. */
	private void route(int hours) {
		post("addnewRoute.php", "user_id", "4", "source_latlong", "12.9352,77.6245", "source_name", "Koramangala", "destination_latlong",
				"12.9698,77.75", "destination_name", "Whitefield", "travelling_time",
				new SimpleDateFormat("yyyy-MM-dd HH:mm").format(System.currentTimeMillis() + hours * 3600000L), "avail_seats", "3",
				"google_route_id", "0", "node_lat", "12.9352,12.9698", "node_long", "77.6245,77.75");
	}

	/** The driver offers a route in so many hours and drives it to the end at once (route ids count from 101). */
	private void completed(int hours, int id) {
		route(hours);
		post("changeStatus.php", "route_id", "" + id);
		post("endMyRoute.php", "route_id", "" + id);
	}

	/** Route 101 driven to the end, route 102 still to come; the driver signed in. */
	private ServiceProviderActivity completedAndUpcoming() throws Exception {
		completed(2, 101);
		route(24);
		return signInDriver();
	}

	private RidesActivity offerRouteAndReopen() throws Exception {
		offerRoute(openRoutes(signInDriver()), "Whitefield", 9);
		clickButton(DialogInterface.BUTTON_POSITIVE);
		return openRoutes(next(ServiceProviderActivity.class));
	}

	/** Add route → from here to the destination → first route → tomorrow at hour:30 → 3 seats → save. */
	private AlertDialog offerRoute(RidesActivity rides, String destination, int hour) throws Exception {
		shadowOf(rides).clickMenuItem(R.id.add_new_ride);
		RoutesMapActivity preview = preview(routes(next(ShowMap.class), destination), 0);
		shadowOf(preview).clickMenuItem(R.id.route_accept);
		setTomorrow(ShadowDialog.getLatestDialog(), hour);
		((Spinner) preview.findViewById(R.id.Seats_available)).setSelection(1);
		idle();
		preview.findViewById(R.id.save_journey).performClick();
		return waitForDialog();
	}

	private ListFragment tab(RidesActivity rides, int tab) {
		return (ListFragment) rides.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
	}

	private ListView list(RidesActivity rides, int tab) {
		ListView list = tab(rides, tab).getListView();
		shadowOf(list).populateItems();
		return list;
	}

	private String rowText(ListView list, int row, int id) {
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	private int icon(ListView list) {
		shadowOf(list).populateItems();
		return shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.clock)).getDrawable()).getCreatedFromResId();
	}

	/** Long-presses the first row, picks the operation, confirms with yes and returns the reply shown. */
	private AlertDialog longPress(ListView list, int operation) throws InterruptedException {
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		ShadowDialog.getLatestDialog().findViewById(operation).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		return alertAfter(() -> confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
	}

	private void clickButton(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		idle();
	}

	/** The rider Asha books one seat on the route from her own device. */
	private void book(String routeId) {
		assertTrue(post("addnewRide.php", "route_id", routeId, "user_id", "1", "no_of_persons", "1", "pickup_name", "Koramangala",
				"pickup_latlng", "12.9352,77.6245", "droping_name", "Whitefield", "droping_latlng", "12.9698,77.75").toString().contains("OK"));
	}
}
