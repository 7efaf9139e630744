/*
 * Drives sign-in end to end under Robolectric: resuming a stored session, rider and driver login
 * with their field errors, the forgot-password dialog, the terms page and push registration. The
 * tests share state through the default SharedPreferences. A test writes userid, password and
 * userType there before launch() to pick which home resumes, or reads them after a login to see
 * what the reply stored. Backend replies arrive asynchronously, so assertions on them follow a
 * waitUntil. assertDrawer serves both resume tests: it clicks each drawer entry in order and
 * checks the activity started or the fragment shown.
 */
package com.taldavo.carpooling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gcm.GCMRegistrar;
import com.taldavo.carpooling.Driver.CurrentRunningRoute;
import com.taldavo.carpooling.Driver.FavouriteRides;
import com.taldavo.carpooling.Driver.RidesActivity;
import com.taldavo.carpooling.Driver.ServiceProviderActivity;
import com.taldavo.carpooling.user.AllRidesFragment;
import com.taldavo.carpooling.user.HelpFragment;
import com.taldavo.carpooling.user.MoneyFragment;
import com.taldavo.carpooling.user.RateCardFragment;
import com.taldavo.carpooling.user.UserCompletedRideFragment;
import com.taldavo.carpooling.user.UserFavoriteRides;
import com.taldavo.carpooling.user.UserProfileActivity;
import com.taldavo.carpooling.user.UserRunningRidesFragment;
import com.taldavo.carpooling.user.UserUpcomingRideFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

public class SignInTest extends AppTestBase {

	/**
	 * These are the same default preferences the resume tests fill before launch(). Whatever is
	 * stored there decides which home opens without the login screen.
	 */
	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * The drawer's entry count must equal the number of expected screens, and position i must lead
	 * to screens[i].
	 */
	private void assertDrawer(FragmentActivity home, Class<?>... screens) throws InterruptedException {
		ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
		assertEquals(screens.length, drawer.getCount());
		for (int i = 0; i < screens.length; i++) {
			shadowOf(drawer).performItemClick(i);
			// A fragment may show a ProgressDialog while it loads, so the next click waits until
			// none is up. When no dialog was ever shown, getLatestDialog is null, the instanceof
			// test is false and the wait passes at once.
			waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
			// Activity classes are checked against the next started intent, taken from a queue in
			// click order, so each must be read before the next click. Any other class is compared
			// with the fragment now in content_frame.
			if (Activity.class.isAssignableFrom(screens[i]))
				assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
			else
				assertEquals(screens[i], home.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
		}
	}

	/** Job 1: a stored password resumes the session on the rider home, which reaches every rider screen. */
	@Test
	public void resumeOpensRiderHome() throws Exception {
		// A stored password with userType "User" makes launch() skip the login screen and open the
		// rider home.
		prefs().edit().putString("userid", "1").putString("password", "asha1234").putString("userType", "User").commit();
		launch();
		assertDrawer(next(UserProfileActivity.class), AllRidesFragment.class, UserUpcomingRideFragment.class,
				UserRunningRidesFragment.class, UserCompletedRideFragment.class, UserFavoriteRides.class,
				UserDetailsFragment.class, MoneyFragment.class, RateCardFragment.class, HelpFragment.class);
	}

	/** Job 1: any other userType resumes on the driver home, which reports the location and reaches every driver screen. */
	@Test
	public void resumeOpensDriverHome() throws Exception {
		// Any userType other than "User", here "driver", resumes on the driver home instead.
		prefs().edit().putString("userid", "4").putString("password", "dev12345").putString("userType", "driver").commit();
		launch();
		ServiceProviderActivity home = next(ServiceProviderActivity.class);
		// A non-null Utils.locationupdaterintent after the driver home opens is the check that
		// location reporting was set up.
		assertNotNull(Utils.locationupdaterintent);
		// This list uses the driver package's UserDetailsFragment, a different class from the
		// UserDetailsFragment expected on the rider drawer above.
		assertDrawer(home, MainActivity.class, com.taldavo.carpooling.Driver.UserDetailsFragment.class, VehicleDetails.class,
				RidesActivity.class, CurrentRunningRoute.class, FavouriteRides.class);
	}

	/** Job 3, on a tablet without a device id: short input, an unknown user and a wrong password are field errors; the right
	 * password opens the rider home. */
	@Test
	public void riderSignIn() throws Exception {
		// With a null device id, sign-in must still go through.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
		// The four-character name and password are refused at once, with no wait, so both fields
		// carry their error together.
		Activity login = signIn(false, "asha", "1234");
		EditText user = (EditText) login.findViewById(R.id.edtusername), password = (EditText) login.findViewById(R.id.edtpwd);
		assertEquals(app.getString(R.string.nousername), user.getError().toString());
		assertEquals(app.getString(R.string.nopassword), password.getError().toString());
		// A well-formed but unknown name gets its error only after the server answers, hence the
		// waits below. String.valueOf turns a still-null error into "null", so the comparison
		// never throws while waiting.
		type(login, R.id.edtusername, "ridernobody");
		type(login, R.id.edtpwd, "asha1234");
		click(login, R.id.btnLogin);
		waitUntil(() -> app.getString(R.string.usernamenotvalid).equals(String.valueOf(user.getError())));
		type(login, R.id.edtusername, "riderasha");
		type(login, R.id.edtpwd, "wrong1234");
		click(login, R.id.btnLogin);
		waitUntil(() -> app.getString(R.string.passwordnotvalid).equals(String.valueOf(password.getError())));
		// A refused password must leave no password in the preferences.
		assertNull(prefs().getString("password", null));
		type(login, R.id.edtpwd, "asha1234");
		click(login, R.id.btnLogin);
		// A successful login finishes the login activity. The reply's userid, userType and
		// emergency number are stored and asserted after the rider home opens.
		waitUntil(login::isFinishing);
		next(UserProfileActivity.class);
		assertEquals("1", prefs().getString("userid", null));
		assertEquals("User", prefs().getString("userType", null));
		assertEquals("9811111111", prefs().getString("emergency", null));
	}

	/** Job 4, on a tablet without a device id: a customer account is refused; a driver signs in from the keyboard's action key with
	 * his seats stored. */
	@Test
	public void driverSignIn() throws Exception {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
		// With true the driver form is used, and a rider account is refused with the server's
		// alert text and nothing stored.
		Activity login = signIn(true, "riderasha", "asha1234");
		String refusal = "This account is valid for normal user only.please change user account type and try again.";
		waitUntil(() -> refusal.equals(message(ShadowAlertDialog.getLatestAlertDialog())));
		assertNull(prefs().getString("password", null));
		// The driver form takes its name in edtdrivername rather than edtusername.
		type(login, R.id.edtdrivername, "driverdev");
		EditText password = (EditText) login.findViewById(R.id.edtpwd);
		password.setText("dev12345");
		// Firing the password field's own IME action submits the form without clicking btnLogin.
		password.onEditorAction(password.getImeOptions());
		waitUntil(login::isFinishing);
		next(ServiceProviderActivity.class);
		assertEquals("4", prefs().getString("userid", null));
		assertEquals("driver", prefs().getString("userType", null));
		// A driver login also stores the seat count and the vehicle id from the reply.
		assertEquals("5", prefs().getString("no_of_seats", null));
		assertEquals("1", prefs().getString("vehicle_id", null));
	}

	/** Job 5: forgot password refuses an empty or invalid e-mail and shows the server's text for a known and an unknown one;
	 * a screen left before the reply shows nothing. */
	@Test
	public void forgotPassword() throws Exception {
		Activity login = launch();
		// Each case pairs the address sent with the text the server answers for it, one known
		// account and one unknown.
		for (String[] c : new String[][] { { "asha@example.com", "Your password has been sent to asha@example.com" },
				{ "nobody@example.com", "No account is registered with this email address" } }) {
			click(login, R.id.txtForgotPwd);
			Dialog dialog = ShadowDialog.getLatestDialog();
			EditText email = (EditText) dialog.findViewById(R.id.editText1);
			// An empty string and an address without a domain both fail the local check, leaving
			// the error set and the dialog open.
			for (String bad : new String[] { "", "asha@" }) {
				email.setText(bad);
				dialog.findViewById(R.id.btnsend).performClick();
				assertEquals(app.getString(R.string.email_validation), email.getError().toString());
				assertTrue(dialog.isShowing());
			}
			email.setText(c[0]);
			dialog.findViewById(R.id.btnsend).performClick();
			// A valid address closes the dialog at once, and the server's answer comes later in a
			// separate alert.
			assertFalse(dialog.isShowing());
			assertEquals(c[1], message(waitForDialog()));
		}
		// done is taken before the request so the wait below can see this request's reply
		// complete.
		List<String> done = finished();
		// A second login activity is built so it can be destroyed while its request is still out.
		ActivityController<LoginActivity> left = Robolectric.buildActivity(LoginActivity.class).setup();
		click(left.get(), R.id.txtForgotPwd);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText1)).setText("asha@example.com");
		ShadowDialog.getLatestDialog().findViewById(R.id.btnsend).performClick();
		// The newest alert is kept so that, after the late reply, it can be compared again.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		left.pause().stop().destroy();
		waitUntil(() -> !done.isEmpty());
		idle();
		// The same alert is still the newest, so the reply that came after destroy opened no
		// dialog.
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Job 6: the terms image opens a dialog whose WebView loads policy.php from the backend. */
	@Test
	public void termsPage() throws Exception {
		Activity login = launch();
		click(login, R.id.imgterms);
		WebView web = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webview);
		// The expected URL is built from the backend's own base URL plus policy.php.
		assertEquals(backend.url() + "policy.php", shadowOf(web).getLastLoadedUrl());
	}

	/** Job 7: after sign-in the device registers with GCM and the backend stores its id for that user. */
	@Test
	public void pushRegistration() throws Exception {
		signIn(true, "driveresha", "esha12345");
		// The registration id can be read and checked only after GCM registration reaches the
		// server.
		waitUntil(() -> GCMRegistrar.isRegisteredOnServer(app));
		String regId = GCMRegistrar.getRegistrationId(app);
		assertFalse(regId.isEmpty());
		// User 5 received exactly one push, the greeting sent on registration. The same single
		// message is queued under the registration id.
		assertEquals(Arrays.asList("Connected to server"), backend.pushesFor("5"));
		assertEquals(Arrays.asList("Connected to server"), backend.takePushes(regId));
	}
}
