/*
 * Checks how a driver handles a rider's booking: accept, reject, join, billing and the drawer's
 * current route. `routeWithBooking` seeds a route for driver 4 and a two-person booking by rider 1
 * that drops at Marathahalli. `openRider` then walks from the driver home to that rider's page.
 * Results are read back from dialogs, from the server and from the pushes the fake server recorded
 * for rider "1". `startedRider` adds confirm and start steps, so billing can begin straight from
 * Completed.
 */
package com.taldavo.carpooling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavo.carpooling.Driver.AllRides;
import com.taldavo.carpooling.Driver.Ride_details;
import com.taldavo.carpooling.Driver.RidesActivity;
import com.taldavo.carpooling.Driver.ServiceProviderActivity;
import com.taldavo.carpooling.Driver.ViewDetailsToDriver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DriverPassengersTest extends AppTestBase {

	/** Job 46: the driver accepts a rider's booking from the route's rider page. */
	@Test
	public void acceptRider() throws Exception {
		// The returned ride id is later matched inside the push JSON.
		String ride = routeWithBooking();
		ViewDetailsToDriver rider = openRider();
		click(rider, R.id.confirmbutton);
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming the question raises a second alert. Dismissing it is expected to finish the
		// rider page.
		AlertDialog done = alertAfter(() -> sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
		assertEquals(rider.getString(R.string.passenger_added), message(done));
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(rider.isFinishing());
		// The rider must receive a "gcm confirm" push with status "1", its own user id and this
		// ride id.
		assertTrue(backend.pushesFor("1").toString().contains("{\"Request type\":\"gcm confirm\",\"status\":\"1\",\"user_id\":\"1\",\"ride_id\":\"" + ride + "\"}"));
	}

	/** Job 47: the confirmed passenger has joined; Joined tells the rider the ride starts. */
	@Test
	public void passengerJoined() throws Exception {
		String ride = routeWithBooking();
		// Confirming through the server makes the page open in the joined state, with the confirm
		// button gone.
		post("confirmRide.php", "ride_id", ride, "confirm_flag", "1");
		ViewDetailsToDriver rider = openRider();
		assertEquals(View.GONE, rider.findViewById(R.id.confirmbutton).getVisibility());
		click(rider, R.id.joinedbutton);
		// Joined finishes the page and pushes "gcm start" to the rider.
		waitUntil(rider::isFinishing);
		assertTrue(backend.pushesFor("1").contains("{\"Request type\":\"gcm start\",\"user_id\":\"1\",\"ride_id\":\"" + ride + "\"}"));
	}

	/** Job 48: Completed → seats and waiting → bill; the edited distance regenerates it; send bills the rider. */
	@Test
	public void billPassenger() throws Exception {
		ViewDetailsToDriver rider = startedRider();
		Dialog seats = ShadowDialog.getLatestDialog();
		// The seat field is prefilled with the booking's two persons.
		assertEquals("2", ((TextView) seats.findViewById(R.id.edtSeat)).getText().toString());
		((TextView) seats.findViewById(R.id.edtwaitingTime)).setText("10");
		seats.findViewById(R.id.btnBookSeat).performClick();
		Dialog bill = waitForBill(seats);
		assertEquals("Marathahalli", ((TextView) bill.findViewById(R.id.destination)).getText().toString());
		assertEquals("00:10:00", ((TextView) bill.findViewById(R.id.txtwaitingvalue)).getText().toString());
		((TextView) bill.findViewById(R.id.txtdistancevalue)).setText("12 Km");
		// Send stays hidden until the edited bill is regenerated.
		assertEquals(View.GONE, bill.findViewById(R.id.confirmbill).getVisibility());
		bill.findViewById(R.id.regeneratebill).performClick();
		Dialog regenerated = waitForBill(bill);
		assertEquals("12.00 Km", ((TextView) regenerated.findViewById(R.id.txtdistancevalue)).getText().toString());
		// The regenerated total is read off the screen so the push can be checked against exactly
		// what the driver saw.
		String total = ((TextView) regenerated.findViewById(R.id.texttotalcharge)).getText().toString();
		assertEquals(rider.getString(R.string.bill_sent), message(alertAfter(() -> regenerated.findViewById(R.id.confirmbill).performClick())));
		// The bill is expected as the newest push to the rider.
		String push = backend.pushesFor("1").get(backend.pushesFor("1").size() - 1);
		assertTrue(push, push.startsWith("{\"Request type\":\"gcm bill\"") && push.contains("\"distance\":\"12.00\"")
				&& push.contains("\"total_charges\":\"" + total + "\""));
	}

	/** Job 49: the drawer's current route: none yet, then the started route with its rider; ride completed ends it and goes home. */
	@Test
	public void currentRoute() throws Exception {
		String ride = routeWithBooking();
		post("confirmRide.php", "ride_id", ride, "confirm_flag", "1");
		signIn(true, "driverdev", "dev12345");
		ServiceProviderActivity home = await(ServiceProviderActivity.class);
		ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
		// Drawer entry 4 is the current route. Before the route is started it shows the "no data"
		// message.
		shadowOf(drawer).performItemClick(4);
		waitUntil(() -> home.findViewById(R.id.errormessage).getVisibility() == View.VISIBLE);
		assertEquals(home.getString(R.string.currentnodata), ((TextView) home.findViewById(R.id.errormessage)).getText().toString());
		// Starting route 101 on the server makes the next opening show the route and its rider.
		post("changeStatus.php", "route_id", "101");
		shadowOf(drawer).performItemClick(4);
		waitUntil(() -> home.findViewById(R.id.name) != null);
		assertEquals("Whitefield", ((TextView) home.findViewById(R.id.destinationtv)).getText().toString());
		assertEquals("Asha Rao", ((TextView) home.findViewById(R.id.name)).getText().toString());
		click(home, R.id.imageView1);
		// Tapping the rider photo opens that rider's page with the drop point.
		assertEquals("Marathahalli", ((TextView) next(ViewDetailsToDriver.class).findViewById(R.id.destinationname)).getText().toString());
		AlertDialog done = alertAfter(() -> click(home, R.id.ride_completed));
		assertEquals("Route completed successfully", message(done));
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(ServiceProviderActivity.class);
		// Once ended, the server no longer has a current route for the driver.
		assertTrue(post("getMyCurrentRoute.php", "user_id", "4").toString().contains("\"Error\""));
	}

	/** Job 49 from the resumed driver home: leaving before the reply is safe; a failing end of route closes its progress dialog. */
	@Test
	public void currentRouteLeftAndFailing() throws Exception {
		post("confirmRide.php", "ride_id", routeWithBooking(), "confirm_flag", "1");
		// `done` is filled with endpoint names as their calls finish, so the test can wait for a
		// reply that arrives after the screen is gone.
		List<String> done = finished();
		ActivityController<ServiceProviderActivity> home = resumedHome(4);
		home.get().getSupportFragmentManager().executePendingTransactions();
		// The home is destroyed before the current-route reply arrives. The wait below lets that
		// late reply run against the dead screen.
		home.pause().stop().destroy();
		waitUntil(() -> done.contains("getMyCurrentRoute.php"));
		post("changeStatus.php", "route_id", "101");
		Activity again = resumedHome(4).get();
		waitUntil(() -> again.findViewById(R.id.name) != null);
		backend.fail("endMyRoute.php");
		click(again, R.id.ride_completed);
		// The failing end of route must close the latest dialog, its progress dialog.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Job 46, Reject: the booking is dropped, its seats return to the route and the rider hears "sorry". */
	@Test
	public void rejectRider() throws Exception {
		routeWithBooking();
		ViewDetailsToDriver rider = openRider();
		click(rider, R.id.notconfirmbutton);
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(rider.getString(R.string.passenger_declined), message(alertAfter(() -> sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick())));
		assertTrue(backend.pushesFor("1").get(0).startsWith("{\"Request type\":\"gcm confirm\",\"status\":\"0\""));
		// The booking no longer exists on the server.
		assertTrue(post("getRideDetails.php", "route_id", "101").toString().contains("\"Error\""));
		// The route offered 4 seats and the rejected booking held 2. A new booking for 4 only fits
		// once those 2 are returned.
		assertTrue(post("addnewRide.php", "user_id", "2", "route_id", "101", "no_of_persons", "4").toString().contains("\"OK\""));
	}

	/** Job 48, refused inputs: no waiting time, then zero seats, keep the seat dialog open and bill nothing; a failing bill says so. */
	@Test
	public void billRefusesMissingWaitingAndZeroSeats() throws Exception {
		ViewDetailsToDriver rider = startedRider();
		Dialog seats = ShadowDialog.getLatestDialog();
		// Both fields are read from the seat dialog that Completed opened.
		TextView count = (TextView) seats.findViewById(R.id.edtSeat), waiting = (TextView) seats.findViewById(R.id.edtwaitingTime);
		// With waiting left empty, the error lands on the waiting field.
		seats.findViewById(R.id.btnBookSeat).performClick();
		assertEquals(rider.getString(R.string.seats_validation), String.valueOf(waiting.getError()));
		count.setText("0");
		waiting.setText("5");
		// Zero seats are also refused, and the dialog stays open.
		seats.findViewById(R.id.btnBookSeat).performClick();
		assertTrue(seats.isShowing());
		backend.fail("generateBill.php");
		count.setText("2");
		// With valid input but a failing bill service, a generic error alert appears.
		assertEquals(rider.getString(R.string.genricerror), message(alertAfter(() -> seats.findViewById(R.id.btnBookSeat).performClick())));
	}

	/**
	 * Waits for a dialog that is not `before` and has `confirmbill`. The identity check matters
	 * because a regenerated bill also has `confirmbill`, so looking for the view alone would
	 * return the old one.
	 */
	private Dialog waitForBill(Dialog before) throws InterruptedException {
		waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().findViewById(R.id.confirmbill) != null);
		return ShadowDialog.getLatestDialog();
	}

	/** The booked rider has joined; the driver opens the rider and taps Completed, which asks for seats and waiting. */
	private ViewDetailsToDriver startedRider() throws Exception {
		String ride = routeWithBooking();
		post("confirmRide.php", "ride_id", ride, "confirm_flag", "1");
		// Start is posted directly with empty location and time, so the rider page opens with
		// Completed available.
		post("getStartConfirmation.php", "user_id", "1", "route_id", "101", "location", "", "time", "");
		ViewDetailsToDriver rider = openRider();
		click(rider, R.id.completedbutton);
		return rider;
	}

	/** Launches with the driver's stored session and opens that drawer entry on the home it resumes. */
	private ActivityController<ServiceProviderActivity> resumedHome(int entry) throws Exception {
		// Stores the driver's id and password before launching. The test relies on the launcher
		// then starting `ServiceProviderActivity`, which is built from that intent.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("userid", "4").putString("password", "dev12345").commit();
		launch();
		ActivityController<ServiceProviderActivity> home = Robolectric.buildActivity(ServiceProviderActivity.class,
				shadowOf(app).getNextStartedActivity()).setup();
		shadowOf((ListView) home.get().findViewById(R.id.left_drawer)).performItemClick(entry);
		return home;
	}

	private ViewDetailsToDriver openRider() throws Exception {
		signIn(true, "driverdev", "dev12345");
		ServiceProviderActivity home = await(ServiceProviderActivity.class);
		// Drawer entry 3 opens `RidesActivity`.
		shadowOf((ListView) home.findViewById(R.id.left_drawer)).performItemClick(3);
		RidesActivity rides = next(RidesActivity.class);
		ListView list = null;
		// The `AllRides` fragment is found among all attached fragments. If none is found, `list`
		// stays null.
		for (Fragment f : rides.getSupportFragmentManager().getFragments())
			if (f instanceof AllRides) list = ((AllRides) f).getListView();
		// `list` is assigned inside the loop, so it cannot be captured by a lambda. The copy
		// `routes` is effectively final.
		ListView routes = list;
		// More than one row must be present before row 0 is clicked.
		waitUntil(() -> routes.getCount() > 1);
		shadowOf(routes).performItemClick(0);
		Ride_details details = next(Ride_details.class);
		waitUntil(() -> details.findViewById(R.id.imageView1) != null);
		click(details, R.id.imageView1);
		return next(ViewDetailsToDriver.class);
	}

	private String routeWithBooking() throws Exception {
		String at = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() + 2 * 3600000L));
		post("addnewRoute.php", "user_id", "4", "source_latlong", "12.9352,77.6245", "source_name", "Koramangala", "destination_latlong",
				"12.9698,77.75", "destination_name", "Whitefield", "travelling_time", at, "avail_seats", "4", "google_route_id", "0",
				"node_lat", "12.9352,12.9569,12.9698", "node_long", "77.6245,77.7011,77.75");
		// `at.substring(11)` cuts "yyyy-MM-dd HH:mm" to its "HH:mm" part and ":00" adds seconds.
		// For example, "11:15" becomes "11:15:00".
		post("addnewRide.php", "user_id", "1", "route_id", "101", "distance", "0", "pickup_latlng", "12.9352,77.6245", "pickup_name",
				"Koramangala", "droping_latlng", "12.9569,77.7011", "droping_name", "Marathahalli", "pickup_time", at.substring(11) + ":00",
				"no_of_persons", "2");
		// Relies on the route posted above getting id 101 and this booking getting id 102.
		return "102";
	}
}
