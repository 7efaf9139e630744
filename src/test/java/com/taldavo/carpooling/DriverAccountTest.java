/*
 * Drives the driver side of the app through its drawer: favourite routes, making a new route from
 * a favourite, vehicle details and the profile. Each test first seeds the fake server with plain
 * `post` calls, then signs in as driver "driverdev" (user id 4) and opens one drawer entry through
 * `driverHome`. The UI is driven by clicking views and dialogs, and the results are checked on
 * screen and again by querying the server. `favouritesOpen` seeds one route and one favourite, so
 * every favourites test starts from the same list.
 */
package com.taldavo.carpooling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ViewFlipper;

import com.espian.showcaseview.ShowcaseView;
import com.google.android.gms.maps.MapView;
import com.taldavo.carpooling.Driver.FavouriteRides;
import com.taldavo.carpooling.Driver.NewRouteFromFavourite;
import com.taldavo.carpooling.Driver.ServiceProviderActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DriverAccountTest extends AppTestBase {

	/** Job 51: favourite routes from the drawer; long-press → delete removes one. */
	@Test
	public void favouriteRoutes() throws Exception {
		ServiceProviderActivity home = favouritesOpen();
		// The drawer entry puts a `ListFragment` into `content_frame`; its list is the one the
		// favourites tests act on.
		ListView list = ((ListFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListView();
		assertEquals("Koramangala", ((TextView) list.getChildAt(0).findViewById(R.id.location)).getText().toString());
		// Calls the long-click listener directly for position 0 with id 0. The options dialog it
		// opens is then the latest dialog.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		// Delete opens a confirmation `AlertDialog`; only its positive button sends the removal.
		ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Route removed from favourites", message(alertAfter(() -> sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick())));
		// The list held two rows before the delete and holds one after it. The failing test checks
		// that both rows stay when the server call fails.
		assertEquals(1, list.getCount());
		// The server is queried as well, so the test proves the favourite was removed server-side
		// and not only from the adapter.
		assertTrue(post("getFavourites.php", "user_id", "4", "user_type", "1").toString().contains("\"list\":[]"));
	}

	/** Job 51: a removal the server fails closes its progress dialog and keeps the row; a list left before its reply stays quiet. */
	@Test
	public void favouriteRoutesFailing() throws Exception {
		ServiceProviderActivity home = favouritesOpen();
		ListView list = ((ListFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListView();
		// Removal goes through the same endpoint that added the favourite in `favouritesOpen`, so
		// failing it fails the delete.
		backend.fail("addFavourites.php");
		operate(list, R.id.delete);
		// Waits until no progress dialog remains, which shows the failed reply still closed it.
		waitUntil(() -> progressShown() == 0);
		assertEquals(2, list.getCount());
		backend.fail("getFavourites.php");
		// Opening favourites twice replaces the first list before its failing fetch replies. Only
		// the second list is expected to show the server error.
		shadowOf((ListView) home.findViewById(R.id.left_drawer)).performItemClick(5);
		shadowOf((ListView) home.findViewById(R.id.left_drawer)).performItemClick(5);
		waitUntil(() -> ((TextView) home.findViewById(R.id.message)).getText().toString().equals(home.getString(R.string.servererror)));
		// The pause and `idle()` let a late reply for the replaced list run inside this test, so
		// any crash from it shows up here.
		Thread.sleep(200);
		idle();
	}

	/** Job 52: a favourite → view route shows it on the map; a past time is refused after another day was picked; seats and a time
	 * later → a new route. */
	@Test
	public void newRouteFromFavourite() throws Exception {
		// The seeded route starts two hours from now, so the favourite opens with a valid future
		// time.
		ServiceProviderActivity home = favouritesOpen();
		shadowOf(((ListFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListView()).performItemClick(0);
		idle();
		assertEquals("Whitefield", ((TextView) home.findViewById(R.id.destinationtv)).getText().toString());
		click(home, R.id.getgoogleid);
		waitUntil(() -> home.findViewById(R.id.mapview) != null);
		MapView map = (MapView) home.findViewById(R.id.mapview);
		// View route must draw exactly one polyline. It needs more than the two end points, so it
		// follows the seeded nodes and is not a straight line.
		assertEquals(1, map.getMap().getPolylines().size());
		assertTrue(map.getMap().getPolylines().get(0).getPoints().size() > 2);
		home.onBackPressed();
		idle();
		// The past time is refused before any time is set here, while the dialog still holds its
		// initial value.
		pastTimeRefused(home, R.id.addride);
		click(home, R.id.timelayout);
		Dialog time = ShadowDialog.getLatestDialog();
		// Adding one day and then twelve hours keeps the time in the future whatever the hour now.
		// For example, at 20:40 `later` lands two days ahead at 08:40, because the extra twelve
		// hours cross midnight. That is why the date dialog must be set as well as the clock.
		Calendar later = Calendar.getInstance();
		later.add(Calendar.DATE, 1);
		later.add(Calendar.HOUR_OF_DAY, 12);
		((TimePicker) time.findViewById(R.id.timePicker1)).setHour(later.get(Calendar.HOUR_OF_DAY));
		((TimePicker) time.findViewById(R.id.timePicker1)).setMinute(later.get(Calendar.MINUTE));
		// The test expects this button to open a `DatePickerDialog`. After `idle()` it is fetched
		// as the latest dialog.
		time.findViewById(R.id.imageButton1).performClick();
		idle();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DATE));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// `set` is pressed only after both hour and date were chosen, so the route is built from
		// the full `later` value.
		time.findViewById(R.id.set).performClick();
		((Spinner) home.findViewById(R.id.Seats_available)).setSelection(1);
		idle();
		// `addride` is expected to raise the success alert. Confirming it returns to the
		// favourites list.
		AlertDialog added = alertAfter(() -> click(home, R.id.addride));
		assertEquals("Route added successfully", message(added));
		added.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FavouriteRides);
		String routes = post("getMyRoutes.php", "user_id", "4").toString();
		// The server stores the start as "yyyy-MM-dd HH:mm" with ":00" seconds appended. The
		// expected string is built from `later` the same way.
		assertTrue(routes, routes.contains("\"time_start\":\"" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(later.getTime()) + ":00\""));
		// Two routes: the one seeded by `favouritesOpen` and the one just added.
		assertTrue(routes.contains("\"list_of_routes\":\"2\""));
		// A rider search over the same source and destination must report 3 available seats for
		// the route.
		assertTrue(post("getRidesList.php", "user_id", "1", "type", "all", "source_location", "12.9352,77.6245", "destination_location", "12.9698,77.75").toString().contains("\"avail_seats\":\"3\""));
	}

	/** Job 52: another day with the time untouched is the day sent; a time moved on an earlier opening of the dialog does not pass
	 * a past time; a favourite without its route id says so. */
	@Test
	public void newRouteFromFavouriteTimesAndMissingRoute() throws Exception {
		ServiceProviderActivity home = favouritesOpen();
		shadowOf(((ListFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListView()).performItemClick(0);
		idle();
		click(home, R.id.timelayout);
		Dialog time = ShadowDialog.getLatestDialog();
		// The date is moved to tomorrow without touching the clock. The add is accepted, so the
		// day chosen in the dialog is the day sent.
		pickTomorrow(time);
		time.findViewById(R.id.set).performClick();
		assertEquals("Route added successfully", message(alertAfter(() -> click(home, R.id.addride))));
		click(home, R.id.timelayout);
		// Reopening the dialog and moving the time must not let a past time through.
		setTomorrow(ShadowDialog.getLatestDialog(), 23);
		pastTimeRefused(home, R.id.addride);
		// A `NewRouteFromFavourite` with an empty `Bundle` has no route id. `commitNow` swaps it
		// in at once, so the following clicks reach its views.
		NewRouteFromFavourite noRoute = new NewRouteFromFavourite();
		noRoute.setArguments(new Bundle());
		home.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, noRoute).commitNow();
		click(home, R.id.timelayout);
		ShadowDialog.getLatestDialog().findViewById(R.id.set).performClick();
		assertEquals(app.getString(R.string.genricerror), message(alertAfter(() -> click(home, R.id.addride))));
		// The missing-route case fails without leaving a progress dialog up.
		assertEquals(0, progressShown());
	}

	/** Job 53: vehicle details from the drawer with two photos, next / previous. */
	@Test
	public void vehicleDetails() throws Exception {
		ServiceProviderActivity home = driverHome(2);
		// The car number is the last field to fill, so waiting on it means the vehicle reply was
		// applied.
		waitUntil(() -> ((TextView) home.findViewById(R.id.carnumber)).length() > 0);
		assertEquals("Sedan", ((TextView) home.findViewById(R.id.cartype)).getText().toString());
		assertEquals("5", ((TextView) home.findViewById(R.id.seats)).getText().toString());
		assertEquals("Honda City", ((TextView) home.findViewById(R.id.model)).getText().toString());
		assertEquals("KA01AB1234", ((TextView) home.findViewById(R.id.carnumber)).getText().toString());
		waitForImage((ImageView) home.findViewById(R.id.imageView1), 64);
		waitForImage((ImageView) home.findViewById(R.id.imageView2), 64);
		ViewFlipper flipper = (ViewFlipper) home.findViewById(R.id.view_flipper);
		// Next shows child 1 of the flipper and previous goes back to child 0. Both photos load
		// first, so the flipper has two children.
		click(home, R.id.next);
		assertEquals(1, flipper.getDisplayedChild());
		click(home, R.id.previous);
		assertEquals(0, flipper.getDisplayedChild());
	}

	/** Job 54: profile from the drawer: three first-run hints, a refused short username, then edit → save → driver home. */
	@Test
	public void driverProfile() throws Exception {
		ServiceProviderActivity home = driverHome(1);
		waitUntil(() -> ((TextView) home.findViewById(R.id.fullname)).length() > 0);
		assertEquals("Dev Kumar", ((TextView) home.findViewById(R.id.fullname)).getText().toString());
		// Three first-run hints are shown one after another. Each is closed by the first `Button`
		// inside the visible `ShowcaseView`.
		for (int hint = 0; hint < 3; hint++)
			button(showcase(home)).performClick();
		assertNull(showcase(home));
		// After the third hint no showcase is visible, and the preference "FirstRunPassword" holds
		// "1".
		assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString("FirstRunPassword", null));
		// "dev" is refused with the username validation error set on the field. No server call is
		// expected.
		type(home, R.id.username, "dev");
		click(home, R.id.updatedetails);
		assertEquals(home.getString(R.string.user_name_validation), String.valueOf(((TextView) home.findViewById(R.id.username)).getError()));
		type(home, R.id.username, "driverdev");
		type(home, R.id.userphonenumber, "9800000044");
		click(home, R.id.updatedetails);
		// Saving a valid profile starts a fresh `ServiceProviderActivity`. The server then holds
		// the new phone number.
		ServiceProviderActivity again = await(ServiceProviderActivity.class);
		assertTrue(post("userProfile.php", "user_id", "4").toString().contains("\"user_contact_number\":\"9800000044\""));
		shadowOf((ListView) again.findViewById(R.id.left_drawer)).performItemClick(1);
		waitUntil(() -> ((TextView) again.findViewById(R.id.fullname)).length() > 0);
		// After the hints were dismissed once, reopening the profile shows none.
		assertNull(showcase(again));
	}

	/**
	 * Signs in with the driver flag, waits for the driver home and clicks the drawer entry
	 * `entry`. These tests use 1 for profile, 2 for vehicle and 5 for favourites.
	 */
	private ServiceProviderActivity driverHome(int entry) throws Exception {
		signIn(true, "driverdev", "dev12345");
		ServiceProviderActivity home = await(ServiceProviderActivity.class);
		shadowOf((ListView) home.findViewById(R.id.left_drawer)).performItemClick(entry);
		idle();
		return home;
	}

	private ServiceProviderActivity favouritesOpen() throws Exception {
		// Formats now plus two hours as "yyyy-MM-dd HH:mm". For example, at 09:15 the route starts
		// at 11:15 of the same day, late enough not to count as past.
		String at = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() + 2 * 3600000L));
		post("addnewRoute.php", "user_id", "4", "source_latlong", "12.9352,77.6245", "source_name", "Koramangala", "destination_latlong",
				"12.9698,77.75", "destination_name", "Whitefield", "travelling_time", at, "avail_seats", "4", "google_route_id", "0",
				"node_lat", "12.9352,12.9569,12.9698", "node_long", "77.6245,77.7011,77.75");
		// This relies on the route just posted getting id 101.
		post("addFavourites.php", "user_id", "4", "user_type", "1", "route_id", "101", "flag", "1");
		ServiceProviderActivity home = driverHome(5);
		// Waits until the fragment is `FavouriteRides` and its list shows more than one row, so
		// callers can read rows 0 and 1.
		waitUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FavouriteRides
				&& ((FavouriteRides) home.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListView().getChildCount() > 1);
		return home;
	}

	/**
	 * Depth-first search of the view tree that returns the first `Button`. It returns null when
	 * the subtree holds none, including for a leaf that is not a `ViewGroup`.
	 */
	private View button(View view) {
		if (view instanceof Button) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (button(((ViewGroup) view).getChildAt(i)) != null) return button(((ViewGroup) view).getChildAt(i));
		return null;
	}

	/**
	 * Looks only at direct children of the decor view. A `ShowcaseView` that is not `VISIBLE`
	 * counts as absent.
	 */
	private View showcase(Activity activity) {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		for (int i = 0; i < decor.getChildCount(); i++)
			if (decor.getChildAt(i) instanceof ShowcaseView && decor.getChildAt(i).getVisibility() == View.VISIBLE) return decor.getChildAt(i);
		return null;
	}
}
