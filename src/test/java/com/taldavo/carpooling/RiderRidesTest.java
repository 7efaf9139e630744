package com.taldavo.carpooling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.taldavo.carpooling.user.RideInfo;
import com.taldavo.carpooling.user.UserProfileActivity;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class RiderRidesTest extends AppTestBase {
	static final String KORAMANGALA = "12.9352,77.6245", WHITEFIELD = "12.9698,77.75";

	static String at(int hours) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(System.currentTimeMillis() + hours * 3600000L);
	}

	/** The driver offers Koramangala → Whitefield in so many hours and the rider books a seat: {route id, ride id}. */
	static String[] ride(String driver, String rider, int hours) throws IOException {
		post("addnewRoute.php", "user_id", driver, "source_latlong", KORAMANGALA, "source_name", "Koramangala", "destination_latlong", WHITEFIELD,
				"destination_name", "Whitefield", "travelling_time", at(hours), "avail_seats", "3", "google_route_id", "0", "node_lat",
				"12.9352,12.9698", "node_long", "77.6245,77.75");
		String route = post("getMyRoutes.php", "user_id", driver, "status", "future", "limit", "10", "page", "0").getAsJsonArray("list").get(0)
				.getAsJsonObject().get("route_id").getAsString();
		post("addnewRide.php", "user_id", rider, "route_id", route, "distance", "13500", "pickup_latlng", KORAMANGALA, "pickup_name",
				"Koramangala", "droping_latlng", WHITEFIELD, "droping_name", "Whitefield", "pickup_time", at(hours) + ":00", "no_of_persons", "1");
		List<String> pushes = backend.pushesFor(driver);
		String ride = JsonParser.parseString(pushes.get(pushes.size() - 1)).getAsJsonObject().get("ride_id").getAsString();
		return new String[] { route, ride };
	}

	/** The driver accepts the booking, starts the route and marks the passenger joined. */
	static void running(String[] ride, String rider) throws IOException {
		post("confirmRide.php", "ride_id", ride[1], "confirm_flag", "1");
		post("changeStatus.php", "route_id", ride[0]);
		post("getStartConfirmation.php", "user_id", rider, "route_id", ride[0], "location", KORAMANGALA, "time", at(0));
	}

	/** ... then bills the passenger and ends the route. */
	static void complete(String[] ride, String rider) throws IOException {
		running(ride, rider);
		String[] bill = { "user_id", rider, "route_id", ride[0], "no_seats", "1", "waiting_time", "00:05:00", "location", WHITEFIELD, "time", at(0),
				"distance", "0" };
		post("generateBill.php", bill);
		post("getEndConfirmation.php", bill);
		post("endMyRoute.php", "route_id", ride[0]);
	}

	UserProfileActivity home() throws Exception {
		signIn(false, "riderasha", "asha1234");
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		return next(UserProfileActivity.class);
	}

	static ListFragment list(UserProfileActivity home) {
		return (ListFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	static int count(UserProfileActivity home) {
		ListFragment f = list(home);
		return f == null || f.getListAdapter() == null ? -1 : f.getListAdapter().getCount();
	}

	static String text(UserProfileActivity home) {
		return ((TextView) list(home).getView().findViewById(R.id.messagetxt)).getText().toString();
	}

	/** Long-presses a row, taps an entry of the rides menu and answers yes. */
	static void choose(UserProfileActivity home, int row, int entry) {
		ListView view = list(home).getListView();
		view.getOnItemLongClickListener().onItemLongClick(view, null, row, 0);
		ShadowDialog.getLatestDialog().findViewById(entry).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Job 16: the four lists fill from getMyRides.php by state; reaching the end loads the next page, once however often the last row
	 * is drawn; the footer row ignores taps and long presses. */
	@Test
	public void listsFillByStateAndPage() throws Exception {
		for (int i = 0; i < 11; i++)
			ride("4", "1", 24 + 2 * i);
		running(ride("5", "1", 2), "1");
		complete(ride("5", "1", 5), "1");
		UserProfileActivity home = home();
		ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
		int[] rides = { 13, 11, 1, 1 };
		for (int i = 0; i < 4; i++) {
			final int n = rides[i];
			shadowOf(drawer).performItemClick(i);
			waitUntil(() -> count(home) == Math.min(10, n));
			ListView view = list(home).getListView();
			assertEquals(n > 10 ? 1 : 0, lastRowTwice(list(home).getListAdapter(), view));
			view.setSelection(view.getCount() - 1);
			idle();
			shadowOf(view).performItemClick(view.getCount() - 1);
			view.getOnItemLongClickListener().onItemLongClick(view, null, view.getCount() - 1, 0);
			waitUntil(() -> count(home) == n);
		}
		assertEquals("1", ((RideInfo) list(home).getListAdapter().getItem(0)).status);
	}

	/** Job 16: with no user id stored, each list and the favourites show the generic error. */
	@Test
	public void listsWithoutUserId() throws Exception {
		UserProfileActivity home = home();
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove("userid").commit();
		for (int i = 0; i < 5; i++) {
			shadowOf((ListView) home.findViewById(R.id.left_drawer)).performItemClick(i);
			idle();
			assertEquals(home.getString(R.string.genricerror), text(home));
		}
	}

	/** Job 16: a list left before its reply (a server error here) for a new one of its kind neither crashes nor leaves its progress
	 * dialog up; the new one shows the error. */
	@Test
	public void listsLeftBeforeReply() throws Exception {
		UserProfileActivity home = home();
		backend.fail("getMyRides.php");
		backend.fail("getFavourites.php");
		ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
		for (int i = 0; i < 5; i++) {
			shadowOf(drawer).performItemClick(i);
			shadowOf(drawer).performItemClick(i);
			waitUntil(() -> home.getString(R.string.servererror).equals(text(home)));
			Thread.sleep(200);
			idle();
		}
		assertEquals(0, progressShown());
	}

	/** Job 17: delete a completed ride; a booked one is cancelled after the server's "Confirm". */
	@Test
	public void deleteCompletedRideAndCancelBookedOne() throws Exception {
		ride("4", "1", 24);
		complete(ride("5", "1", 2), "1");
		UserProfileActivity home = home();
		waitUntil(() -> count(home) == 2);
		choose(home, 0, R.id.delete);
		assertEquals("Ride deleted successfully", message(waitForDialog()));
		assertEquals(1, count(home));
		choose(home, 0, R.id.delete);
		AlertDialog cancel = waitForDialog();
		assertEquals(home.getString(R.string.ridecancel), message(cancel));
		cancel.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Ride cancelled successfully", message(waitForDialog()));
		assertEquals(0, count(home));
		assertTrue(backend.pushesFor("4").get(backend.pushesFor("4").size() - 1).contains("gcm cancel"));
	}

	/** Job 18: favourite a ride; reopened, the list no longer offers it as a favourite; the favourites list ignores its footer row. */
	@Test
	public void favouriteARide() throws Exception {
		ride("4", "1", 24);
		UserProfileActivity home = home();
		waitUntil(() -> count(home) == 1);
		choose(home, 0, R.id.favourite);
		assertEquals("Added to favourites", message(waitForDialog()));
		shadowOf((ListView) home.findViewById(R.id.left_drawer)).performItemClick(1);
		waitUntil(() -> count(home) == 1);
		ListView view = list(home).getListView();
		view.getOnItemLongClickListener().onItemLongClick(view, null, 0, 0);
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.favourite).getVisibility());
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf((ListView) home.findViewById(R.id.left_drawer)).performItemClick(4);
		waitUntil(() -> count(home) == 1);
		ListView favourites = list(home).getListView();
		shadowOf(favourites).performItemClick(1);
		favourites.getOnItemLongClickListener().onItemLongClick(favourites, null, 1, 0);
		idle();
		assertEquals(1, count(home));
	}
}
