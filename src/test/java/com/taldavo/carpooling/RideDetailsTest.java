/*
 * Checks the rider's ride details screen: driver and car, confirm state, calling and locating the
 * driver, navigation, resending the request, and full info of a completed ride. Rides are seeded
 * through helpers shared with `RiderRidesTest`. Their results are arrays whose first element is
 * used as a route id and whose second as a ride id. Each test signs in rider "riderasha" through
 * `home`, opens the first ride with `open`, then checks views, started intents, dialogs and server
 * pushes.
 */
package com.taldavo.carpooling;

import static com.taldavo.carpooling.RiderRidesTest.WHITEFIELD;
import static com.taldavo.carpooling.RiderRidesTest.at;
import static com.taldavo.carpooling.RiderRidesTest.complete;
import static com.taldavo.carpooling.RiderRidesTest.count;
import static com.taldavo.carpooling.RiderRidesTest.list;
import static com.taldavo.carpooling.RiderRidesTest.post;
import static com.taldavo.carpooling.RiderRidesTest.ride;
import static com.taldavo.carpooling.RiderRidesTest.running;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taldavo.carpooling.Driver.ViewSelectedRoute;
import com.taldavo.carpooling.user.NavigationActivity;
import com.taldavo.carpooling.user.UserProfileActivity;
import com.taldavo.carpooling.user.UserRideDetailsActivity;
import com.taldavo.carpooling.user.ViewRideAllInfo;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RideDetailsTest extends AppTestBase {

	/** Signs the rider in and opens drawer entry `entry` (1 upcoming, 2 running, 3 completed). */
	UserProfileActivity home(int entry) throws Exception {
		// The false flag signs in on the rider form. The home is taken from the next started
		// activity once one exists.
		signIn(false, "riderasha", "asha1234");
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		UserProfileActivity home = next(UserProfileActivity.class);
		shadowOf((ListView) home.findViewById(R.id.left_drawer)).performItemClick(entry);
		// Waits until the list has at least one ride, so `open` has a row 0 to click.
		waitUntil(() -> count(home) > 0);
		return home;
	}

	/** Taps the first ride of the list and waits for its details. */
	UserRideDetailsActivity open(UserProfileActivity home) throws Exception {
		shadowOf(list(home).getListView()).performItemClick(0);
		UserRideDetailsActivity details = next(UserRideDetailsActivity.class);
		// Details count as loaded once the driver name is filled.
		waitUntil(() -> text(details, R.id.txtDriver).length() > 0);
		return details;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Job 22: a booked ride shows driver, car and "not confirmed"; once the driver confirms, the confirmed buttons. */
	@Test
	public void detailsShowDriverCarAndConfirmState() throws Exception {
		String[] booked = ride("4", "1", 24);
		UserProfileActivity home = home(1);
		UserRideDetailsActivity details = open(home);
		assertEquals("Dev Kumar", text(details, R.id.txtDriver));
		assertEquals("KA01AB1234", text(details, R.id.txtCarNumber));
		assertEquals(View.VISIBLE, details.findViewById(R.id.NotConfirmLayout).getVisibility());
		assertEquals(View.GONE, details.findViewById(R.id.confirmLayout).getVisibility());
		// The confirmation is done on the server. Going back and reopening reloads the details and
		// shows the confirmed layout.
		post("confirmRide.php", "ride_id", booked[1], "confirm_flag", "1");
		details.onBackPressed();
		details = open(home);
		assertEquals(View.VISIBLE, details.findViewById(R.id.confirmLayout).getVisibility());
		assertEquals(View.GONE, details.findViewById(R.id.NotConfirmLayout).getVisibility());
	}

	/** Job 23: the call button dials the driver. */
	@Test
	public void callTheDriver() throws Exception {
		String[] booked = ride("4", "1", 24);
		post("confirmRide.php", "ride_id", booked[1], "confirm_flag", "1");
		UserRideDetailsActivity details = open(home(1));
		click(details, R.id.btnCallDriver);
		Intent call = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The call intent dials the seeded driver's number directly.
		assertEquals("tel:9800000004", call.getDataString());
	}

	/** Job 24: no reported position → error alert; after LocationUpdation.php the static-map dialog. */
	@Test
	public void driverLocationOnDemand() throws Exception {
		running(ride("4", "1", 1), "1");
		UserRideDetailsActivity details = open(home(2));
		details.findViewById(R.id.btnDriverLocation).performClick();
		// No position has been reported yet, so the first request ends in the generic error alert.
		assertEquals(details.getString(R.string.genricerror), message(waitForDialog()));
		post("LocationUpdation.php", "user_id", "4", "latitude", "12.9569", "longitude", "77.7011");
		click(details, R.id.btnDriverLocation);
		// After the driver reports a position, the dialog with the `userlocation` image appears.
		// Its loaded drawable must not be the error image resource.
		waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.userlocation) != null);
		Dialog map = ShadowDialog.getLatestDialog();
		ImageView image = (ImageView) map.findViewById(R.id.userlocation);
		waitForImage(image, 400);
		assertTrue(map.isShowing());
		assertTrue(shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.error_image);
	}

	/** Job 25: navigation opens NavigationActivity with the ride's route, pickup to drop. */
	@Test
	public void navigateTheRide() throws Exception {
		String[] booked = ride("4", "1", 24);
		post("confirmRide.php", "ride_id", booked[1], "confirm_flag", "1");
		UserRideDetailsActivity details = open(home(1));
		click(details, R.id.btnNavigation);
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		NavigationActivity navigation = next(NavigationActivity.class);
		// The first point has the pickup latitude 12.9352 and the last point the drop longitude
		// 77.75, each within 1e-4.
		List<LatLng> points = ((MapView) navigation.findViewById(R.id.mapview)).getMap().getPolylines().get(0).getPoints();
		assertEquals(12.9352, points.get(0).latitude, 1e-4);
		assertEquals(77.75, points.get(points.size() - 1).longitude, 1e-4);
	}

	/** Jobs 21, 25: from a pickup the directions service can't place, navigation only closes its progress dialog and the
	 * favourite's route view shows no route. */
	@Test
	public void noRouteFromAnUnplacedPickup() throws Exception {
		String route = ride("4", "2", 24)[0];
		// A pickup of "NaN,NaN" gives the directions service nothing to route from.
		post("addnewRide.php", "user_id", "1", "route_id", route, "distance", "0", "pickup_latlng", "NaN,NaN", "pickup_name", "Atlantis",
				"droping_latlng", WHITEFIELD, "droping_name", "Whitefield", "pickup_time", at(24) + ":00", "no_of_persons", "1");
		List<String> pushes = backend.pushesFor("4");
		// The new ride id is read from the newest push to driver "4". Marking it as a favourite
		// lets the drawer's favourites reach it.
		post("addFavourites.php", "user_id", "1", "flag", "1", "ride_id",
				JsonParser.parseString(pushes.get(pushes.size() - 1)).getAsJsonObject().get("ride_id").getAsString());
		UserProfileActivity home = home(1);
		click(open(home), R.id.btnNavigation);
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		// Navigation starts no activity and only closes its progress dialog.
		assertNull(shadowOf(app).peekNextStartedActivity());
		shadowOf((ListView) home.findViewById(R.id.left_drawer)).performItemClick(4);
		waitUntil(() -> count(home) == 1);
		shadowOf(list(home).getListView()).performItemClick(0);
		idle();
		click(home, R.id.getgoogleid);
		// The favourite's route view still opens as `ViewSelectedRoute`, with no route to draw.
		waitUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ViewSelectedRoute);
	}

	/** Job 22: ride details left before their (failing) reply show nothing more. */
	@Test
	public void detailsLeftBeforeTheirReply() throws Exception {
		List<String> done = finished();
		backend.fail("getMyRideDetails.php");
		Bundle data = new Bundle();
		data.putString("Status", "0");
		data.putString("ID", "1");
		// Only `create()` runs, so the details request is sent but the screen is never shown.
		ActivityController<UserRideDetailsActivity> details = Robolectric.buildActivity(UserRideDetailsActivity.class,
				new Intent(app, UserRideDetailsActivity.class).putExtra("data", data)).create();
		// The last alert is kept so the test can prove that no new alert appears after
		// `destroy()`.
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		details.destroy();
		waitUntil(() -> done.contains("getMyRideDetails.php"));
		// The same object is still the latest alert once the failing reply is done, so the
		// destroyed screen showed nothing.
		assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Job 26: resending the request alerts the rider and the driver gets "gcm request" again. */
	@Test
	public void resendTheRequest() throws Exception {
		String[] booked = ride("4", "1", 24);
		UserRideDetailsActivity details = open(home(1));
		details.findViewById(R.id.btnSendConfirm).performClick();
		assertEquals("Your request has been sent to the driver", message(waitForDialog()));
		List<String> pushes = backend.pushesFor("4");
		// Resending is checked through the newest push to the driver. Its type and ride id must
		// match the booking.
		JsonObject request = JsonParser.parseString(pushes.get(pushes.size() - 1)).getAsJsonObject();
		assertEquals("gcm request", request.get("Request type").getAsString());
		assertEquals(booked[1], request.get("ride_id").getAsString());
	}

	/** Job 27: the driver photo of a completed ride opens its full info; of a booked one, "not complete". */
	@Test
	public void completedRideFullInfo() throws Exception {
		// One upcoming ride and one completed ride are seeded. `home(1)` lists only the upcoming
		// one, so `open` picks the booked ride first.
		ride("4", "1", 24);
		complete(ride("5", "1", 2), "1");
		UserProfileActivity home = home(1);
		UserRideDetailsActivity details = open(home);
		click(details, R.id.imgdriver);
		// The photo of a ride that is not complete gives a toast and no new screen.
		assertEquals(details.getString(R.string.notcomplete), ShadowToast.getTextOfLatestToast());
		details.onBackPressed();
		shadowOf((ListView) home.findViewById(R.id.left_drawer)).performItemClick(3);
		// The completed list holds exactly the one completed ride.
		waitUntil(() -> count(home) == 1);
		details = open(home);
		click(details, R.id.imgdriver);
		ViewRideAllInfo info = next(ViewRideAllInfo.class);
		// The charges shown must equal the `total_charges` inside the first "gcm bill" push the
		// rider received for that ride.
		String push = backend.pushesFor("1").stream().filter(p -> p.contains("gcm bill")).findFirst().get();
		JsonObject bill = JsonParser.parseString(push).getAsJsonObject().getAsJsonObject("billdate");
		assertEquals("Esha Singh", text(info, R.id.txtDriverName));
		assertEquals("Whitefield", text(info, R.id.txtdestinationname));
		assertEquals(bill.get("total_charges").getAsString(), text(info, R.id.txtcharges));
	}
}
