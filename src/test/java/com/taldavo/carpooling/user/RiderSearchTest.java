/*
 * Robolectric tests that walk a rider through signing in, searching a destination, choosing and
 * previewing a route, picking a travel time, listing driver offers, booking seats and managing
 * favourite rides. The private helpers chain into that path: riderOnMap, then routes, preview,
 * travelTomorrow and offers, with offerRoute first signing in a driver to create a matching offer.
 * The answered set is the shared state: a listener on the app's Volley queue fills it, and tests
 * wait on it to know that a particular request has finished before they read the lists it fills.
 */
package com.taldavo.carpooling.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.taldavo.carpooling.AppTestBase;
import com.taldavo.carpooling.ApplicationController;
import com.taldavo.carpooling.Driver.RidesActivity;
import com.taldavo.carpooling.Driver.ServiceProviderActivity;
import com.taldavo.carpooling.Driver.ViewSelectedRoute;
import com.taldavo.carpooling.R;
import com.taldavo.carpooling.RoutesMapActivity;
import com.taldavo.carpooling.ShowMap;
import com.taldavo.carpooling.ShowRoutesActivity;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Every test in this class runs with the base class's NoGeocoderService shadow installed.
 */
@Config(shadows = AppTestBase.NoGeocoderService.class)
public class RiderSearchTest extends AppTestBase {

	/**
	 * Concurrent, because Volley can report a finished request from a thread other than the test
	 * thread that polls it. Requests are matched by identity, so a wait ends only for the exact
	 * request object held.
	 */
	private final Set<Request<?>> answered = ConcurrentHashMap.newKeySet();

	/**
	 * The listener is registered before each test. Volley raises REQUEST_FINISHED for success,
	 * error and cancelled requests alike, so every wait on this set also ends when a reply failed.
	 */
	@Before
	public void watchReplies() {
		ApplicationController.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
			if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) answered.add(request);
		});
	}

	/** Jobs 8-12: search with suggestions, routes, then an unknown destination refused (the lookups start no request queue),
	 * static map, preview, a past time refused after another day was picked; no offer → "no driver". */
	@Test
	public void searchListsRoutesPreviewsOneAndFindsNoDriver() throws Exception {
		ShowMap map = riderOnMap("riderasha", "asha1234");
		// The dispatcher thread count is recorded before the searches, so the check after the
		// refused lookup can show that it started no new request queue.
		long dispatchers = dispatchers();
		// The map must open centred on 12.9352, 77.6245, the same point the offer posts in the
		// paging test use as their source.
		LatLng centre = map(map).getCameraPosition().target;
		assertEquals(12.9352, centre.latitude, 1e-6);
		assertEquals(77.6245, centre.longitude, 1e-6);
		AutoCompleteTextView to = search(map, "white");
		// Suggestions arrive asynchronously, so the test waits until the adapter exists and holds
		// exactly one row. Column 1 of that row's cursor holds the full place name.
		waitUntil(() -> to.getAdapter() != null && to.getAdapter().getCount() == 1);
		assertEquals("Whitefield, Bengaluru, Karnataka, India", ((Cursor) to.getAdapter().getItem(0)).getString(1));
		ShowRoutesActivity routes = routes(map, "Whitefield");
		submit(search(map, "Atlantis"));
		says(app.getString(R.string.genricerror));
		assertNull(shadowOf(app).peekNextStartedActivity());
		assertEquals(dispatchers, dispatchers());
		ListView list = (ListView) routes.findViewById(R.id.listView1);
		// The routes screen lists two alternatives. Row 0 shows a "via" title, a distance in km
		// and a time duration.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertTrue(((TextView) row.findViewById(R.id.title)).getText().toString().startsWith("via "));
		assertTrue(((TextView) row.findViewById(R.id.time)).getText().toString().endsWith(" km"));
		assertTrue(((TextView) row.findViewById(R.id.current)).getText().toString().startsWith("Time Duration : "));
		click(routes, R.id.locationmap);
		ImageView image = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.userlocation);
		waitForImage(image, 400);

		RoutesMapActivity preview = preview(routes, 0);
		// The first point of the preview polyline is the start longitude 77.6245 and the last is
		// 77.75, the Whitefield longitude posted in the paging test. The two markers are the ends
		// of the route.
		List<LatLng> path = map(preview).getPolylines().get(0).getPoints();
		assertEquals(77.6245, path.get(0).longitude, 1e-5);
		assertEquals(77.75, path.get(path.size() - 1).longitude, 1e-5);
		assertEquals(2, map(preview).getMarkers().size());
		// The first accept opens the time dialog, where another day is picked. The second accept
		// reopens it, and confirming that dialog without choosing a time must bring up the time
		// error.
		shadowOf(preview).clickMenuItem(R.id.route_accept);
		pickTomorrow(ShadowDialog.getLatestDialog());
		shadowOf(preview).clickMenuItem(R.id.route_accept);
		ShadowDialog.getLatestDialog().findViewById(R.id.set).performClick();
		says(app.getString(R.string.time_error_msg));
		// No driver has offered a ride, so the list answers with the "no driver" alert, and
		// pressing OK finishes the list screen.
		CarListActivity cars = travelTomorrow(preview);
		ok(app.getString(R.string.nodriver));
		assertTrue(cars.isFinishing());
	}

	/** Jobs 12-13: the driver's offer on the rider's way is in both tabs; off his way only in "all". */
	@Test
	public void offersListedForAllAndForMatchingRoutes() throws Exception {
		// The offer runs Koramangala to Whitefield tomorrow at 9. A Marathahalli search matches it
		// in tab 1 (matching routes), while Hebbal only sees it in tab 0 (all offers).
		offerRoute();
		ShowMap map = riderOnMap("riderasha", "asha1234");
		CarListActivity cars = travelTomorrow(preview(routes(map, "Marathahalli"), 0));
		assertEquals("Dev Kumar", offers(cars, 0).get(0).getDriver_name());
		assertEquals("Dev Kumar", offers(cars, 1).get(0).getDriver_name());
		cars = travelTomorrow(preview(routes(map, "Hebbal"), 0));
		assertEquals("Dev Kumar", offers(cars, 0).get(0).getDriver_name());
		assertEquals(0, offers(cars, 1).size());
	}

	/** Jobs 12-13: with twelve offers that day both tabs list ten, and reaching the end loads the other two. */
	@Test
	public void offerListsLoadTheNextPageAtTheEnd() throws Exception {
		// The prefix is tomorrow's date plus a trailing space (86400000 ms is one day), so
		// appending the hour gives a time like "yyyy-MM-dd 10:00".
		String tomorrow = new SimpleDateFormat("yyyy-MM-dd ").format(System.currentTimeMillis() + 86400000L);
		// Offers alternate between user ids 4 and 5, and hours run 10 + i / 2: i = 0,1 give 10:00
		// and i = 10,11 give 15:00. That makes twelve offers, two per hour.
		for (int i = 0; i < 12; i++)
			post("addnewRoute.php", "user_id", "" + (4 + i % 2), "source_latlong", "12.9352,77.6245", "source_name", "Koramangala",
					"destination_latlong", "12.9698,77.75", "destination_name", "Whitefield", "travelling_time", tomorrow + (10 + i / 2) + ":00",
					"avail_seats", "3", "google_route_id", "0", "node_lat", "", "node_long", "");
		CarListActivity cars = travelTomorrow(preview(routes(riderOnMap("riderasha", "asha1234"), "Marathahalli"), 0));
		for (int tab = 0; tab < 2; tab++) {
			List<CarListInfo> offers = offers(cars, tab);
			// offers returns the fragment's static data list itself, so the same reference later
			// shows the rows added by the next page.
			assertEquals(10, offers.size());
			ListView list = ((ListFragment) cars.getSupportFragmentManager().getFragments().get(tab)).getListView();
			// Selecting the last row reaches the end of the list, which triggers the next page.
			// The wait ends once the list grows from 10 to 12.
			list.setSelection(list.getCount() - 1);
			waitUntil(() -> offers.size() == 12);
		}
	}

	/** Jobs 14-15: book seats (empty / 0 refused), the driver gets "gcm request"; the next rider sees the booked rider. */
	@Test
	public void bookingSeatsShowsTheRiderOnTheOffer() throws Exception {
		offerRoute();
		DriverDetailsActivity details = openOffer("riderbenoy", "benoy1234");
		// Nobody has booked this offer yet, so the "no user" view must become visible.
		waitUntil(() -> details.findViewById(R.id.nouser).getVisibility() == View.VISIBLE);
		assertEquals(app.getString(R.string.nouser), ((TextView) details.findViewById(R.id.nouser)).getText().toString());
		assertEquals("Dev Kumar", ((TextView) details.findViewById(R.id.txtDrivername)).getText().toString());
		// An empty count and a count of 0 each leave the dialog open with a different field error.
		EditText count = book(details, "");
		assertEquals(app.getString(R.string.seatrequest), count.getError().toString());
		count.setText("0");
		ShadowDialog.getLatestDialog().findViewById(R.id.btnBookSeat).performClick();
		assertEquals(app.getString(R.string.seatmsg), count.getError().toString());
		// The offer has three seats, so asking for nine brings up an alert ending " seats are
		// available". After dismissing it, the book button must still be clickable.
		count.setText("9");
		AlertDialog refused = alertAfter(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btnBookSeat).performClick());
		assertTrue(message(refused).endsWith(" seats are available"));
		press(refused, DialogInterface.BUTTON_POSITIVE);
		assertTrue(details.findViewById(R.id.btncheck).isClickable());
		book(details, "2");
		ok("Your ride is booked. The driver will confirm it.");
		next(UserProfileActivity.class);
		assertTrue(details.isFinishing());
		// The driver (user id 4) must have received this exact JSON string, key order included,
		// because the check is a plain substring match.
		assertTrue(backend.pushesFor("4").contains("{\"Request type\":\"gcm request\",\"user_id\":\"2\",\"ride_id\":\"102\"}"));

		DriverDetailsActivity next = openOffer("riderasha", "asha1234");
		ViewPager riders = (ViewPager) next.findViewById(R.id.pagerride);
		// The second rider's details screen pages through the booked riders. Exactly one page, for
		// Benoy Das, is expected.
		waitUntil(() -> riders.getAdapter() != null && riders.getChildCount() == 1);
		assertEquals("Benoy Das", ((TextView) riders.getChildAt(0).findViewById(R.id.name)).getText().toString());
	}

	/** Jobs 12-14: lists left before their replies stay quiet; an offer screen without an offer can't book, recreated it keeps one offer. */
	@Test
	public void offerScreensLeftEarlyOrRecreated() throws Exception {
		// Both list and detail endpoints fail, so every reply in this test is an error arriving at
		// screens that may already be gone.
		backend.fail("getRidesList.php");
		backend.fail("getRideDetails.php");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("userid", "1").commit();
		RideInfo ride = new RideInfo();
		// The minimal RideInfo has the same start and end point and placeholder text. It only has
		// to carry enough data for the list screen to start its requests.
		ride.sourcelocationLatLng = ride.DestinationlocationLatLng = "12.9352,77.6245";
		ride.sourcelocation = ride.Destinationlocation = ride.distance = ride.TravelTime = "x";
		Intent intent = new Intent(app, CarListActivity.class).putExtra("RideInfo", ride);
		Bundle state = new Bundle();
		// A fully set-up screen saves its state into the bundle. The next controller is created
		// from that bundle, as after a rotation, so its restored fragments issue new requests.
		Robolectric.buildActivity(CarListActivity.class, intent).setup().saveInstanceState(state);
		// turned: the lists come back and ask again, and the screen is turned again before the replies
		ActivityController<CarListActivity> cars = Robolectric.buildActivity(CarListActivity.class, intent).create(state);
		List<Fragment> lists = cars.get().getSupportFragmentManager().getFragments();
		Request<?> all = ((CarListActivity.CarListFragment) lists.get(0)).myReq, match = ((CarListByInterest) lists.get(1)).myReq;
		// The recreated screen is destroyed before either reply arrives. The wait then lets both
		// error replies be delivered to the destroyed fragments, and the test fails if that
		// throws.
		cars.destroy();
		waitUntil(() -> answered.contains(all) && answered.contains(match));

		CarListInfo car = new CarListInfo();
		car.setRoute_id("1");
		car.setDriver_image("x");
		// The details screen gets a one-item offer list, is started and destroyed at once, and the
		// test waits for its failing getRideDetails reply.
		ActivityController<DriverDetailsActivity> left = Robolectric.buildActivity(DriverDetailsActivity.class,
				new Intent(app, DriverDetailsActivity.class).putExtra("data", new ArrayList<CarListInfo>(List.of(car)))).create().start();
		left.destroy();
		waitUntil(() -> answered.stream().anyMatch(request -> request.getUrl().endsWith("getRideDetails.php")));

		// With no intent extras there is no offer, so the book button must not be clickable. After
		// recreating, the screen must still hold a single fragment, not a duplicate.
		ActivityController<DriverDetailsActivity> offer = Robolectric.buildActivity(DriverDetailsActivity.class).setup();
		assertFalse(offer.get().findViewById(R.id.btncheck).isClickable());
		offer.recreate();
		assertEquals(1, offer.get().getSupportFragmentManager().getFragments().size());
	}

	/** Jobs 19-21: a booked ride made favourite is listed, re-booked (view route, a past time refused, time, add ride) and removed. */
	@Test
	public void favouriteRideIsListedRebookedAndRemoved() throws Exception {
		offerRoute();
		book(openOffer("riderasha", "asha1234"), "1");
		ok("Your ride is booked. The driver will confirm it.");
		UserProfileActivity home = next(UserProfileActivity.class);
		ListView rides = ((ListFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListView();
		waitUntil(() -> rides.getAdapter() != null);
		// A long press on row 0 opens the ride's options. Choosing favourite asks for
		// confirmation, then shows "Added to favourites".
		rides.getOnItemLongClickListener().onItemLongClick(rides, null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.favourite).performClick();
		ok(app.getString(R.string.favoriteaddconfirm));
		says("Added to favourites");

		// Drawer item 4 opens the favourites list in the content frame.
		shadowOf((ListView) home.findViewById(R.id.left_drawer)).performItemClick(4);
		idle();
		UserFavoriteRides favourites = (UserFavoriteRides) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		waitUntil(() -> favourites.getListAdapter() != null);
		assertEquals("Marathahalli, Bengaluru, Karnataka, India", UserFavoriteRides.data.get(0).destinatinName);
		shadowOf(favourites.getListView()).performItemClick(0);
		idle();
		// Viewing the favourite's route swaps in ViewSelectedRoute. Its polyline must end at
		// longitude 77.7011 and show two markers.
		click(home, R.id.getgoogleid);
		waitUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ViewSelectedRoute);
		GoogleMap route = ((MapView) home.findViewById(R.id.mapview)).getMap();
		List<LatLng> path = route.getPolylines().get(0).getPoints();
		assertEquals(77.7011, path.get(path.size() - 1).longitude, 1e-5);
		assertEquals(2, route.getMarkers().size());
		home.onBackPressed();
		idle();
		// Re-booking from the favourite first refuses a past time, then accepts tomorrow at 9 and
		// opens the offer list with the driver's ride.
		pastTimeRefused(home, R.id.btnAddRide);
		click(home, R.id.timelayout);
		setTomorrow(ShadowDialog.getLatestDialog(), 9);
		click(home, R.id.btnAddRide);
		assertEquals("Dev Kumar", offers(next(CarListActivity.class), 0).get(0).getDriver_name());

		home.onBackPressed();
		idle();
		// Back on the favourites list, deleting the only row empties the static data list.
		ListView list = favourites.getListView();
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
		ok(app.getString(R.string.favoritedelconfirm));
		says("Removed from favourites");
		assertEquals(0, UserFavoriteRides.data.size());
	}

	/**
	 * A driver signs in, opens drawer item 3 for rides, adds a Koramangala–Whitefield route for
	 * tomorrow at 9 and saves it. Preferences are then cleared, so the next sign-in starts signed
	 * out.
	 */
	private void offerRoute() throws Exception {
		signIn(true, "driverdev", "dev12345");
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		ServiceProviderActivity home = next(ServiceProviderActivity.class);
		shadowOf((ListView) home.findViewById(R.id.left_drawer)).performItemClick(3);
		shadowOf(next(RidesActivity.class)).clickMenuItem(R.id.add_new_ride);
		RoutesMapActivity preview = preview(routes(next(ShowMap.class), "Whitefield"), 0);
		shadowOf(preview).clickMenuItem(R.id.route_accept);
		setTomorrow(ShadowDialog.getLatestDialog(), 9);
		click(preview, R.id.save_journey);
		ok(app.getString(R.string.saved_route_msg));
		next(ServiceProviderActivity.class);
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
	}

	/**
	 * Waits for the alert with the given text and presses its positive button.
	 */
	private void ok(String alert) throws InterruptedException {
		press(says(alert), DialogInterface.BUTTON_POSITIVE);
	}

	private DriverDetailsActivity openOffer(String user, String password) throws Exception {
		CarListActivity cars = travelTomorrow(preview(routes(riderOnMap(user, password), "Marathahalli"), 0));
		// The call to offers waits for tab 0's reply, so row 0 exists before it is clicked.
		offers(cars, 0);
		shadowOf(((CarListActivity.CarListFragment) cars.getSupportFragmentManager().getFragments().get(0)).getListView()).performItemClick(0);
		return next(DriverDetailsActivity.class);
	}

	/**
	 * The field is returned so callers can read its error after a refused count.
	 */
	private EditText book(DriverDetailsActivity details, String seats) {
		click(details, R.id.btncheck);
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText count = (EditText) dialog.findViewById(R.id.edtSeat);
		count.setText(seats);
		dialog.findViewById(R.id.btnBookSeat).performClick();
		return count;
	}

	private ShowMap riderOnMap(String user, String password) throws Exception {
		// Preferences are cleared so that no earlier driver or rider session carries over into
		// this sign-in.
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
		signIn(false, user, password);
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		click(next(UserProfileActivity.class), R.id.bookmyride);
		return next(ShowMap.class);
	}

	private CarListActivity travelTomorrow(RoutesMapActivity preview) throws Exception {
		shadowOf(preview).clickMenuItem(R.id.route_accept);
		setTomorrow(ShadowDialog.getLatestDialog(), 9);
		return next(CarListActivity.class);
	}

	/**
	 * Switches the pager to the tab, takes that fragment's own request and waits for its reply.
	 * The result is the class-wide static list, so it always reflects the last page loaded by any
	 * instance.
	 */
	private List<CarListInfo> offers(CarListActivity cars, int tab) throws Exception {
		((ViewPager) cars.findViewById(R.id.pager)).setCurrentItem(tab);
		Fragment page = cars.getSupportFragmentManager().getFragments().get(tab);
		Request<?> request = tab == 0 ? ((CarListActivity.CarListFragment) page).myReq : ((CarListByInterest) page).myReq;
		waitUntil(() -> answered.contains(request));
		return tab == 0 ? CarListActivity.CarListFragment.data : CarListByInterest.data;
	}

	/** Live Volley network threads: each request queue started adds its own. */
	private static long dispatchers() {
		// Counts NetworkDispatcher threads across the whole JVM. A queue started with Volley's
		// default pool adds four of them.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
	}

	/**
	 * Both the route map and the preview keep their map in a SupportMapFragment with the id map.
	 */
	private static GoogleMap map(FragmentActivity activity) {
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}
}
