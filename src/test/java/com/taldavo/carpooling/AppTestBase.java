package com.taldavo.carpooling;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TimePicker;

import com.android.volley.RequestQueue;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import stubs.Backend;

/**
 * Runs the app as a person uses it: from the launcher, against the backend replacement and the
 * Google stand-in in stubs/, on a device at a fixed place with a device id.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static final Backend backend = Backend.shared();

	/** A device without a geocoding backend: the platform Geocoder fails at once, so ShowMap takes its web-service fallback. */
	@Implements(Geocoder.class)
	public static class NoGeocoderService {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
			throw new IOException("Service not Available");
		}

		@Implementation
		protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
			throw new IOException("Service not Available");
		}
	}
	protected Application app;

	@Before
	public void setUpDevice() {
		backend.reset();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(permission.READ_PHONE_STATE, permission.ACCESS_FINE_LOCATION,
				permission.ACCESS_COARSE_LOCATION, permission.CALL_PHONE, "com.google.android.c2dm.permission.SEND");
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(12.9352);
		here.setLongitude(77.6245);
		here.setTime(System.currentTimeMillis());
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	/** Starts the app from its launcher intent, as the home screen does. */
	protected Activity launch() throws Exception {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(launcher);
	}

	protected Activity start(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** Opens the screen the app started last, as Android would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Class<T> type) throws Exception {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
				return (T) start(intent);
			}
		}
		throw new AssertionError("not started: " + type.getSimpleName());
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Draws a paging list's last row twice before any reply, as layout passes do, and returns how many requests that sent. */
	protected static int lastRowTwice(ListAdapter rows, ViewGroup list) {
		int[] sent = { 0 };
		RequestQueue.RequestEventListener counter = (request, event) -> sent[0] += event == RequestQueue.RequestEvent.REQUEST_QUEUED ? 1 : 0;
		RequestQueue queue = ApplicationController.getInstance().getRequestQueue();
		queue.addRequestEventListener(counter);
		rows.getView(rows.getCount() - 1, null, list);
		rows.getView(rows.getCount() - 1, null, list);
		queue.removeRequestEventListener(counter);
		return sent[0];
	}

	/** Lets the network and the main thread work until the condition holds. */
	protected void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			runStartedServices();
			if (condition.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Names of the scripts (e.g. "city.php") whose requests Volley finishes from now on, answered or cancelled. */
	protected List<String> finished() {
		List<String> done = new CopyOnWriteArrayList<String>();
		ApplicationController.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
			if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) done.add(request.getUrl().substring(request.getUrl().lastIndexOf('/') + 1));
		});
		return done;
	}

	/** Long-presses the first row, picks the operation and confirms with yes (the answer is handled at the next idle). */
	protected static void operate(ListView list, int operation) {
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		ShadowDialog.getLatestDialog().findViewById(operation).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** How many progress dialogs show. */
	protected static long progressShown() {
		return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog && d.isShowing()).count();
	}

	protected AlertDialog waitForDialog() throws InterruptedException {
		return alertAfter(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Waits for an alert newer than the given one, progress dialogs aside. */
	private AlertDialog alertAfter(AlertDialog before) throws InterruptedException {
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected String message(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	protected void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull("no view " + id, view);
		view.performClick();
		idle();
	}

	/** Hands the services the app started (GCM intents) to GCMIntentService, as Android would. */
	protected void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (!intent.getComponent().getClassName().equals(GCMIntentService.class.getName())) continue;
			GCMIntentService service = Robolectric.buildService(GCMIntentService.class, intent).create().get();
			try {
				Method handle = GCMBaseIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** GCM hands each message the backend queued for this device to the app's receiver. */
	protected int deliverPushes() {
		int count = 0;
		for (String payload : backend.takePushes(GCMRegistrar.getRegistrationId(app))) {
			push(payload);
			count++;
		}
		return count;
	}

	protected void push(String payload) {
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.addCategory(app.getPackageName()).putExtra("product", payload));
		idle();
		runStartedServices();
		idle();
	}

	/** Signs in through the launcher's role buttons and the sign-in form. */
	protected Activity signIn(boolean driver, String username, String password) throws Exception {
		Activity login = launch();
		click(login, driver ? R.id.btnOfferCarpool : R.id.btnJoinCarpool);
		type(login, driver ? R.id.edtdrivername : R.id.edtusername, username);
		type(login, R.id.edtpwd, password);
		click(login, R.id.btnLogin);
		return login;
	}

	/** Opens the map's search dialog and types the destination (the field focused first, as a tap does). */
	protected AutoCompleteTextView search(ShowMap map, String destination) {
		shadowOf(map).clickMenuItem(R.id.action_search);
		AutoCompleteTextView to = (AutoCompleteTextView) ShadowDialog.getLatestDialog().findViewById(R.id.destination);
		to.requestFocus();
		to.setText(destination);
		return to;
	}

	protected void submit(AutoCompleteTextView to) {
		to.getRootView().findViewById(R.id.btnSubmit).performClick();
	}

	/** Searches from here to the destination and opens the list of routes. */
	protected ShowRoutesActivity routes(ShowMap map, String destination) throws Exception {
		submit(search(map, destination));
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		return next(ShowRoutesActivity.class);
	}

	protected RoutesMapActivity preview(ShowRoutesActivity routes, int row) throws Exception {
		shadowOf((ListView) routes.findViewById(R.id.listView1)).performItemClick(row);
		return next(RoutesMapActivity.class);
	}

	/** In the time dialog: tomorrow's date, then hour:30, then set. */
	protected void setTomorrow(Dialog time, int hour) {
		pickTomorrow(time);
		TimePicker picker = (TimePicker) time.findViewById(R.id.timePicker1);
		picker.setHour(hour);
		picker.setMinute(30);
		time.findViewById(R.id.set).performClick();
		idle();
	}

	/** In the time dialog: tomorrow's date from the date picker. */
	protected void pickTomorrow(Dialog time) {
		time.findViewById(R.id.imageButton1).performClick();
		idle();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, 1);
		date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Picks tomorrow in the time dialog, opens it again (back to today) and sets the untouched time: the add button refuses it. */
	protected void pastTimeRefused(Activity home, int add) throws InterruptedException {
		click(home, R.id.timelayout);
		pickTomorrow(ShadowDialog.getLatestDialog());
		click(home, R.id.timelayout);
		ShadowDialog.getLatestDialog().findViewById(R.id.set).performClick();
		click(home, add);
		says(app.getString(R.string.time_error_msg));
	}

	/** Posts a form to a backend script, as the other side's app would, and returns the reply. */
	protected static JsonObject post(String script, String... kv) {
		try {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < kv.length; i += 2)
				body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
			HttpURLConnection conn = (HttpURLConnection) new URL(backend.url() + script).openConnection();
			conn.setDoOutput(true);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			return JsonParser.parseReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The notification the app shows last (it always posts id 0). */
	protected Notification notification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}

	/** Waits until the view shows a loaded image this wide (Volley's ImageLoader hands its results over 100 ms later). */
	protected void waitForImage(ImageView view, int width) throws InterruptedException {
		waitUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == width;
		});
	}

	/** Waits until the latest alert dialog shows this message. */
	protected AlertDialog says(String text) throws InterruptedException {
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && message(ShadowAlertDialog.getLatestAlertDialog()).equals(text));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	/** Waits until the app starts the given screen, then opens it as Android would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T await(Class<T> type) throws Exception {
		Intent[] found = new Intent[1];
		waitUntil(() -> {
			Intent intent;
			while (found[0] == null && (intent = shadowOf(app).getNextStartedActivity()) != null)
				if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) found[0] = intent;
			return found[0] != null;
		});
		return (T) start(found[0]);
	}

	/** Does the action and waits for the alert it brings (progress dialogs aside), however fast it comes. */
	protected AlertDialog alertAfter(Runnable action) throws InterruptedException {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		action.run();
		return alertAfter(before);
	}
}
