/*
 * Checks the screens and notifications that rider 1 gets when a driver acts on a booked ride. Most
 * tests sign in through signedIn(), create a driver route and a booking with book(), post the
 * driver's backend call and then deliver the queued pushes before inspecting the activity they
 * open. book() stores the route id in the route field, which later posts in the same test read, so
 * book() must come first. screensLeftBeforeTheirReplies instead destroys screens while failing
 * requests are out and checks that no new alert appears.
 */
package com.taldavo.carpooling.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.JsonObject;
import com.taldavo.carpooling.AppTestBase;
import com.taldavo.carpooling.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The pushes a rider (riderasha, id 1) gets from the driver's actions. */
public class RiderPushTest extends AppTestBase {
	/**
	 * Holds the route id of the latest book() call, so a second booking in a test replaces it.
	 */
	private String route;

	/** Job 28: the driver's confirmation opens RecivedRideConfirm with car and phone; a refusal the "sorry" card. */
	@Test
	public void rideConfirmedOrDeclined() throws Exception {
		signedIn();
		// confirm_flag "1" accepts the booking whose ride id book() returned.
		post("confirmRide.php", "ride_id", book("4", 2), "confirm_flag", "1");
		deliverPushes();
		RecivedRideConfirm accepted = next(RecivedRideConfirm.class);
		waitUntil(() -> text(accepted, R.id.txtCarno).equals("KA01AB1234"));
		assertEquals("Dev Kumar", text(accepted, R.id.txtDriverName));
		assertEquals("9800000004", text(accepted, R.id.txtDriverPhone));
		// A second driver refuses with flag "0". The card then shows the sorry text and hides the
		// vehicle block.
		post("confirmRide.php", "ride_id", book("5", 4), "confirm_flag", "0");
		deliverPushes();
		RecivedRideConfirm declined = next(RecivedRideConfirm.class);
		assertEquals(declined.getString(R.string.sorry), text(declined, R.id.txtMsg));
		assertEquals("Esha Singh", text(declined, R.id.txtDriverName));
		assertEquals(View.GONE, declined.findViewById(R.id.vehicleLayout).getVisibility());
	}

	/** Job 29: "gcm start" asks the rider; confirm starts the ride, not confirm deletes it; the driver hears each answer. */
	@Test
	public void startConfirmedOrRefused() throws Exception {
		signedIn();
		for (String driver : new String[] { "4", "5" }) {
			// Driver 4 gets a confirmation and driver 5 a refusal, each on its own route, so each
			// driver's last push belongs to its own answer.
			book(driver, driver.equals("4") ? 2 : 4);
			post("getStartConfirmation.php", "user_id", "1", "route_id", route, "location", "12.9352,77.6245", "time", now());
			deliverPushes();
			next(StartConfirmByUser.class);
			// The push opens the screen once; sending the notification's content intent opens it
			// again, and that second instance is the one answered.
			notification().contentIntent.send();
			StartConfirmByUser screen = next(StartConfirmByUser.class);
			AlertDialog ask = says(screen.getString(R.string.confirmride));
			press(ask, driver.equals("4") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
			press(says(driver.equals("4") ? "Are you sure you want to Confirm?" : "Are you sure you want to not Confirm.It will delete ride?"),
					AlertDialog.BUTTON_POSITIVE);
			says(driver.equals("4") ? "Your ride has started" : "Your ride has been deleted");
			String last = backend.pushesFor(driver).get(backend.pushesFor(driver).size() - 1);
			// The push text is the failure message. A flag of "1" marks a confirmed start and "0"
			// a refusal.
			assertTrue(last, last.contains("gcm startconfirm") && last.contains(driver.equals("4") ? "\"flag\":\"1\"" : "\"flag\":\"0\""));
		}
	}

	/** Job 30: the running driver's position opens DriverCurrentPosition; its map shows the static map. */
	@Test
	public void driverLocation() throws Exception {
		signedIn();
		post("confirmRide.php", "ride_id", book("4", 2), "confirm_flag", "1");
		post("changeStatus.php", "route_id", route);
		// The driver's reported position near the pickup becomes the place name and the distance
		// shown to the rider.
		post("LocationUpdation.php", "user_id", "4", "latitude", "12.94", "longitude", "77.625");
		deliverPushes();
		DriverCurrentPosition screen = next(DriverCurrentPosition.class);
		assertEquals("Dev Kumar", text(screen, R.id.txtDriverName));
		assertEquals("Koramangala", text(screen, R.id.txtPosition));
		assertEquals("536 Mtr", text(screen, R.id.txtDistance));
		click(screen, R.id.mapview);
		// Tapping the map opens a dialog whose ImageView must receive the static map image.
		waitForImage((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.userlocation), 400);
	}

	/** Jobs 31, 32: "gcm bill" opens the receipt; payment reaches the driver and opens the rating, which refuses an empty comment. */
	@Test
	public void billPaymentAndRating() throws Exception {
		signedIn();
		book("4", 2);
		// The end confirmation carries the waiting time and drop point that the receipt shows.
		post("getEndConfirmation.php", "user_id", "1", "route_id", route, "no_seats", "1", "waiting_time", "00:05:00", "location",
				"12.9569,77.7011", "time", now(), "distance", "0");
		deliverPushes();
		next(ReceiptActivity.class);
		notification().contentIntent.send();
		ReceiptActivity receipt = next(ReceiptActivity.class);
		assertEquals("Marathahalli", text(receipt, R.id.txtDropping));
		// The total is read from the receipt, so the payment alert and the driver's push are
		// checked against the same figure.
		String total = text(receipt, R.id.txtTotalChargsValue);
		click(receipt, R.id.btnmakepayment);
		press(says("Payment of " + total + " points done"), AlertDialog.BUTTON_POSITIVE);
		assertTrue(backend.pushesFor("4").get(backend.pushesFor("4").size() - 1).contains("Asha Rao paid " + total));
		RatingActivity rating = next(RatingActivity.class);
		waitUntil(() -> text(rating, R.id.vehicleno).equals("KA01AB1234"));
		assertEquals("Dev Kumar", text(rating, R.id.txtDriverName));
		((RatingBar) rating.findViewById(R.id.ratingBardriver)).setRating(4);
		((CheckBox) rating.findViewById(R.id.verifyimage)).setChecked(true);
		click(rating, R.id.btnSubmit);
		// String.valueOf keeps the check from throwing if no error was set.
		assertEquals("Please give feedback!", String.valueOf(((EditText) rating.findViewById(R.id.edtComment)).getError()));
		type(rating, R.id.edtComment, "Smooth ride");
		click(rating, R.id.btnSubmit);
		press(says("Thank you for your feedback"), AlertDialog.BUTTON_POSITIVE);
		assertTrue(rating.isFinishing());
		// The rating becomes visible to other riders: user 2, searching the same route, sees
		// rating 4 reported as "4.0".
		JsonObject offer = post("getRidesList.php", "user_id", "2", "type", "all", "source_location", "12.9352,77.6245", "destination_location",
				"12.9698,77.75").getAsJsonArray("list").get(0).getAsJsonObject();
		assertEquals("4.0", offer.get("rating").getAsString());
	}

	/** Jobs 28, 31, 32: rating opens without extras; receipt, rating and confirmation left before their (failing) replies show nothing more. */
	@Test
	public void screensLeftBeforeTheirReplies() throws Exception {
		// RatingActivity started with no extras must open without crashing.
		start(new Intent(app, RatingActivity.class));
		List<String> scripts = Arrays.asList("sendEndConfirmation.php", "getDriverDetails.php", "getRideDriverDetails.php"), done = finished();
		scripts.forEach(backend::fail);
		// The receipt goes through setup so its button can be clicked. The rating and confirmation
		// screens go only through create, which is enough for them to send the requests waited on
		// below.
		ActivityController<ReceiptActivity> receipt = Robolectric.buildActivity(ReceiptActivity.class,
				new Intent(app, ReceiptActivity.class).putExtra("InvoiceId", "1")).setup();
		receipt.get().findViewById(R.id.btnmakepayment).performClick();
		ActivityController<RatingActivity> rating = Robolectric.buildActivity(RatingActivity.class,
				new Intent(app, RatingActivity.class).putExtra("DriverId", "4")).create();
		ActivityController<RecivedRideConfirm> confirm = Robolectric.buildActivity(RecivedRideConfirm.class,
				new Intent(app, RecivedRideConfirm.class).putExtra("status", "Accepted").putExtra("rideId", "1").putExtra("userId", "1")).create();
		// This alert must still be the newest, and closed, once every failing reply has come back
		// after the destroys.
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		receipt.destroy();
		rating.destroy();
		confirm.destroy();
		waitUntil(() -> done.containsAll(scripts));
		assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(last.isShowing());
	}

	/** Job 56: the driver starting late or cancelling the route opens ConfirmMessage with the text, and a notification. */
	@Test
	public void rideStatusMessages() throws Exception {
		signedIn();
		book("4", 2);
		post("changeStatus.php", "route_id", route);
		deliverPushes();
		// The late-start text is followed by the actual start time, so only this prefix is
		// compared.
		String late = "The driver started at a different time.Driver actual start time is ";
		// changeStatus gives two messages here, and each confirmMessage call reads the next
		// ConfirmMessage screen.
		assertTrue(confirmMessage().startsWith(late));
		assertEquals("Your ride from Koramangala to Whitefield has started", confirmMessage());
		assertEquals("Ride alert!", text(notification()));
		// Opening the notification reopens ConfirmMessage with the late-start text.
		notification().contentIntent.send();
		assertTrue(confirmMessage().startsWith(late));
		book("5", 4);
		post("deleteMyRoute.php", "route_id", route);
		deliverPushes();
		assertEquals("Your ride from Koramangala to Whitefield has been cancelled by the driver", confirmMessage());
		assertEquals("Ride cancelled", text(notification()));
	}

	private void signedIn() throws Exception {
		// Sign-in counts as complete once GCM registration reaches the server. Exactly one push,
		// the registration greeting, is then pending, and delivering it leaves later pushes for
		// the test.
		signIn(false, "riderasha", "asha1234");
		waitUntil(() -> GCMRegistrar.isRegisteredOnServer(app));
		assertEquals(1, deliverPushes());
	}

	/** The driver offers Koramangala → Whitefield in some hours; rider 1 books a seat; returns the ride id. */
	private String book(String driver, int hours) throws Exception {
		// The travel time is the given hours from now, to the minute. The pickup time below
		// appends ":00" to the same value.
		String at = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() + hours * 3600000L));
		post("addnewRoute.php", "user_id", driver, "source_latlong", "12.9352,77.6245", "source_name", "Koramangala", "destination_latlong",
				"12.9698,77.75", "destination_name", "Whitefield", "travelling_time", at, "avail_seats", "3", "google_route_id", "0", "node_lat", "",
				"node_long", "");
		// The first listed future route of this driver is taken as the one just added.
		route = post("getMyRoutes.php", "user_id", driver, "status", "future").getAsJsonArray("list").get(0).getAsJsonObject().get("route_id")
				.getAsString();
		JsonObject r = post("addnewRide.php", "user_id", "1", "route_id", route, "distance", "13000", "pickup_latlng", "12.9352,77.6245",
				"pickup_name", "Koramangala", "droping_latlng", "12.9569,77.7011", "droping_name", "Marathahalli", "pickup_time", at + ":00",
				"no_of_persons", "1");
		assertEquals("OK", r.get("Response").getAsString());
		// The first future ride of rider 1 is returned as the new booking.
		return post("getMyRides.php", "user_id", "1", "status", "future").getAsJsonArray("list").get(0).getAsJsonObject().get("ride_id")
				.getAsString();
	}

	private String confirmMessage() throws Exception {
		// Waits for the next ConfirmMessage screen, then returns the text of the newest alert.
		next(ConfirmMessage.class);
		return message(ShadowAlertDialog.getLatestAlertDialog());
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(Notification notification) {
		// The text comes from the EXTRA_TEXT entry of the notification's extras, and
		// String.valueOf gives "null" when it is absent.
		return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}
}
