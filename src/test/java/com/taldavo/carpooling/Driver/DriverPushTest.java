/*
 * Drives a signed-in driver account through the pushes it receives, using the backend's PHP
 * endpoints to create routes, bookings, bills and cancellations. Each test calls signedIn first,
 * so later pushes arrive on a registered device. offer then yields the route id that book needs,
 * and book yields the ride id that later posts use. Each test delivers the queued pushes, then
 * checks the screen, dialog or notification they open. The field at gives offer and book the same
 * travel time.
 */
package com.taldavo.carpooling.Driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taldavo.carpooling.AlertFromService;
import com.taldavo.carpooling.AppTestBase;
import com.taldavo.carpooling.GCMActivity;
import com.taldavo.carpooling.LoginActivity;
import com.taldavo.carpooling.R;
import com.taldavo.carpooling.UserDetailsForDriver;
import com.taldavo.carpooling.Utils;
import com.taldavo.carpooling.user.ConfirmMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/** The pushes a driver (driverdev, id 4) gets from riders, the backend and the admin. */
public class DriverPushTest extends AppTestBase {
	/**
	 * Now plus 2 * 3600000 ms (two hours), cut to minutes: at 10:15 it reads "...12:15". JUnit 4
	 * builds a new instance per test, so each test gets its own value.
	 */
	private final String at = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() + 2 * 3600000L));

	/** Job 44: a booking opens RideConfirmation with the requester; accept and decline reach confirmRide.php and the rider. */
	@Test
	public void rideRequestAcceptedOrDeclined() throws Exception {
		signedIn();
		String route = offer();
		// Rider 1 is accepted through confirmride and rider 2 declined through notinterested. The
		// status in the rider's last push is then expected as "1" and "0" respectively.
		for (String rider : new String[] { "1", "2" }) {
			book(rider, route);
			deliverPushes();
			RideConfirmation screen = next(RideConfirmation.class);
			// The name is polled until it matches, not read once: rider 1 should show Asha Rao,
			// rider 2 Benoy Das.
			waitUntil(() -> text(screen, R.id.userName).equals(rider.equals("1") ? "Asha Rao" : "Benoy Das"));
			assertEquals("Marathahalli", text(screen, R.id.userDestinationtv));
			click(screen, rider.equals("1") ? R.id.confirmride : R.id.notinterested);
			// Both answers ask for the same confirmation, and the positive button carries the
			// answer through.
			press(says("Are you sure?"), AlertDialog.BUTTON_POSITIVE);
			says(rider.equals("1") ? "Passenger added to the ride." : "Passenger request declined.");
			List<String> pushes = backend.pushesFor(rider);
			// Only the latest push to the rider is parsed, so earlier pushes to the same rider do
			// not affect the check.
			JsonObject confirm = JsonParser.parseString(pushes.get(pushes.size() - 1)).getAsJsonObject();
			assertEquals("gcm confirm", confirm.get("Request type").getAsString());
			assertEquals(rider.equals("1") ? "1" : "0", confirm.get("status").getAsString());
		}
	}

	/** Job 45: the requester's drop point on a static map, and the requester's profile through "more details"; left before
	 * it loads, the profile closes its spinner. */
	@Test
	public void requesterDropPointAndProfile() throws Exception {
		signedIn();
		book("1", offer());
		deliverPushes();
		RideConfirmation screen = next(RideConfirmation.class);
		waitUntil(() -> text(screen, R.id.userName).equals("Asha Rao"));
		click(screen, R.id.mapview);
		// The map click opens a dialog whose image view is expected to receive the static map.
		waitForImage((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.userlocation), 400);
		click(screen, R.id.userprofileview);
		UserDetailsForDriver profile = next(UserDetailsForDriver.class);
		waitUntil(() -> text(profile, R.id.emailaddresstv).equals("asha@example.com"));
		assertEquals("9800000001", text(profile, R.id.userphonenumber));
		// A second click starts another profile screen. It is run through its whole lifecycle
		// before its load can finish, so its spinner must already be closed.
		click(screen, R.id.userprofileview);
		Robolectric.buildActivity(UserDetailsForDriver.class, shadowOf(app).getNextStartedActivity()).create().start().resume().pause().stop().destroy();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Job 55: "gcm alert" before a route starts: continue keeps the route, cancel route deletes it. */
	@Test
	public void routeAlertContinueOrCancel() throws Exception {
		signedIn();
		// One alert body is reused for both rounds and names the route just offered.
		String alert = "{\"Request type\":\"gcm alert\",\"route_id\":\"" + offer() + "\"}";
		push(alert);
		AlertFromService screen = next(AlertFromService.class);
		press(says(screen.getString(R.string.route_pre_notification)), AlertDialog.BUTTON_POSITIVE);
		// The positive button continues: the screen closes and the route stays.
		assertTrue(screen.isFinishing());
		push(alert);
		AlertFromService again = next(AlertFromService.class);
		// The negative button asks for a second confirmation before the route is cancelled.
		// Finishing is awaited because the cancellation waits on the backend.
		press(says(again.getString(R.string.route_pre_notification)), AlertDialog.BUTTON_NEGATIVE);
		press(says(again.getString(R.string.cancel_confirm)), AlertDialog.BUTTON_POSITIVE);
		waitUntil(again::isFinishing);
		assertEquals(0, post("getMyRoutes.php", "user_id", "4", "status", "all").getAsJsonArray("list").size());
	}

	/** Job 56: the rider's start answer, payment and cancellation open ConfirmMessage with the text, and a notification. */
	@Test
	public void riderAnswerMessages() throws Exception {
		signedIn();
		String route = offer();
		// The ride id from book is what links this start answer to the booking.
		post("sendStartConfirmation.php", "user_id", "1", "ride_id", book("1", route), "flag", "1");
		deliverPushes();
		assertEquals("The passenger confirmed the ride start.", confirmMessage());
		assertEquals("Ride start confirmation", text(notification()));
		// Ending the ride bills rider 1. The bill's push carries the invoice_id under
		// request_data, and the next post confirms that invoice so the driver is told of the
		// payment.
		post("getEndConfirmation.php", "user_id", "1", "route_id", route, "no_seats", "1", "waiting_time", "00:00:00", "location",
				"12.9569,77.7011", "time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), "distance", "0");
		List<String> bill = backend.pushesFor("1");
		post("sendEndConfirmation.php", "invoice_id", JsonParser.parseString(bill.get(bill.size() - 1)).getAsJsonObject()
				.getAsJsonObject("request_data").get("invoice_id").getAsString());
		deliverPushes();
		assertTrue(confirmMessage().startsWith("Asha Rao paid "));
		assertEquals("Bill confirmed", text(notification()));
		// Rider 2 books and cancels at once, which produces the cancellation push.
		post("cancelCurrentRide.php", "ride_id", book("2", route), "user_id", "2");
		deliverPushes();
		assertEquals("A passenger cancelled the ride.", confirmMessage());
		assertEquals("Ride cancelled", text(notification()));
	}

	/** Job 57: "gcm logout" clears the session, cancels the location alarm and goes back to LoginActivity. */
	@Test
	public void logout() throws Exception {
		signedIn();
		next(ServiceProviderActivity.class);
		// The intent is kept before logout because the logout push sets the field to null, and the
		// cancel check needs the original.
		PendingIntent alarm = Utils.locationupdaterintent;
		assertNotNull(alarm);
		push("{\"Request type\":\"gcm logout\"}");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertFalse(prefs.contains("userid") || prefs.contains("password"));
		assertTrue(shadowOf(alarm).isCanceled());
		assertNull(Utils.locationupdaterintent);
		// After logout the GCM registration id is expected to be the empty string.
		assertEquals("", GCMRegistrar.getRegistrationId(app));
		assertNotNull(next(LoginActivity.class).findViewById(R.id.btnOfferCarpool));
		assertEquals("Session expired. Please log in again.", text(notification()));
	}

	/** Job 58: the "Connected to server" and "gcm admin" notifications open GCMActivity. */
	@Test
	public void serverAndAdminNotifications() throws Exception {
		signedIn();
		assertEquals("Connected to server", text(notification()));
		// Sending the notification's intent stands in for a tap, which should start GCMActivity.
		notification().contentIntent.send();
		next(GCMActivity.class);
		push("{\"Request type\":\"gcm admin\",\"message\":\"Roads closed\",\"from\":\"admin\",\"to\":\"drivers\"}");
		// The notification text is built as message, then "from", then from, then "to", then to.
		assertEquals("Roads closed from admin to drivers", text(notification()));
		notification().contentIntent.send();
		next(GCMActivity.class);
	}

	/**
	 * Signs in, waits until GCM reports server registration, then expects exactly one push. Its
	 * notification is the one serverAndAdminNotifications reads as "Connected to server".
	 */
	private void signedIn() throws Exception {
		signIn(true, "driverdev", "dev12345");
		waitUntil(() -> GCMRegistrar.isRegisteredOnServer(app));
		assertEquals(1, deliverPushes());
	}

	/** The driver offers Koramangala → Whitefield in two hours; returns the route id. */
	private String offer() throws Exception {
		// node_lat and node_long are sent empty here.
		post("addnewRoute.php", "user_id", "4", "source_latlong", "12.9352,77.6245", "source_name", "Koramangala", "destination_latlong",
				"12.9698,77.75", "destination_name", "Whitefield", "travelling_time", at, "avail_seats", "3", "google_route_id", "0", "node_lat", "",
				"node_long", "");
		// The first future route is taken, which assumes this offer is the driver's only upcoming
		// route.
		return post("getMyRoutes.php", "user_id", "4", "status", "future").getAsJsonArray("list").get(0).getAsJsonObject().get("route_id")
				.getAsString();
	}

	/** The rider books a seat to Marathahalli, as the rider's app posts it; returns the ride id. */
	private String book(String rider, String route) throws Exception {
		// pickup_time takes seconds, so ":00" is appended to the minute-precision at.
		assertEquals("OK", post("addnewRide.php", "user_id", rider, "route_id", route, "distance", "9000", "pickup_latlng", "12.9352,77.6245",
				"pickup_name", "Koramangala", "droping_latlng", "12.9569,77.7011", "droping_name", "Marathahalli", "pickup_time", at + ":00", "no_of_persons",
				"1").get("Response").getAsString());
		// Returns the rider's first future ride. Each test books a rider at most once, so this is
		// the ride just booked.
		return post("getMyRides.php", "user_id", rider, "status", "future").getAsJsonArray("list").get(0).getAsJsonObject().get("ride_id")
				.getAsString();
	}

	/**
	 * Waits for ConfirmMessage to start and returns the text of the newest alert dialog.
	 */
	private String confirmMessage() throws Exception {
		next(ConfirmMessage.class);
		return message(ShadowAlertDialog.getLatestAlertDialog());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(Notification notification) {
		// String.valueOf turns a missing EXTRA_TEXT into "null", so a failed check shows that word
		// rather than throwing.
		return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}
}
