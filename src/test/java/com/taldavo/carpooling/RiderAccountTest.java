package com.taldavo.carpooling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldavo.carpooling.user.UserProfileActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RiderAccountTest extends AppTestBase {

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	private UserProfileActivity home(String password) throws Exception {
		signIn(false, "riderasha", password);
		waitUntil(() -> prefs().getString("password", null) != null);
		return next(UserProfileActivity.class);
	}

	/** Opens a drawer entry of the rider home and returns the view of its screen. */
	private View open(UserProfileActivity home, int entry) {
		shadowOf((ListView) home.findViewById(R.id.left_drawer)).performItemClick(entry);
		idle();
		return home.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
	}

	private String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Job 33: the profile loads; a short phone number is refused; a saved one closes the spinner and comes back on the reopened home. */
	@Test
	public void profileLoadAndSave() throws Exception {
		UserProfileActivity home = home("asha1234");
		View profile = open(home, 5);
		waitUntil(() -> text(profile, R.id.userphonenumber).equals("9800000001"));
		assertEquals("riderasha", text(profile, R.id.username));
		assertEquals("asha@example.com", text(profile, R.id.emailaddresstv));
		EditText phone = (EditText) profile.findViewById(R.id.userphonenumber);
		phone.setText("98765");
		profile.findViewById(R.id.updatedetails).performClick();
		assertEquals(app.getString(R.string.user_phonenumer_validation), phone.getError().toString());
		phone.setText("9876543210");
		profile.findViewById(R.id.updatedetails).performClick();
		waitUntil(home::isFinishing);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		View reopened = open(next(UserProfileActivity.class), 5);
		assertEquals("Profile updated successfully", ShadowToast.getTextOfLatestToast());
		waitUntil(() -> text(reopened, R.id.userphonenumber).equals("9876543210"));
	}

	/** Job 33: a failing save keeps the edited form; leaving the profile before its failing load answers does not crash. */
	@Test
	public void profileFailures() throws Exception {
		UserProfileActivity home = home("asha1234");
		View profile = open(home, 5);
		waitUntil(() -> text(profile, R.id.userphonenumber).equals("9800000001"));
		backend.fail("updateUserinformation.php");
		type(home, R.id.userphonenumber, "9876543210");
		profile.findViewById(R.id.updatedetails).performClick();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.VISIBLE, profile.findViewById(R.id.datalayout).getVisibility());
		assertEquals("9876543210", text(profile, R.id.userphonenumber));
		backend.fail("userProfile.php");
		List<String> done = finished();
		shadowOf((ListView) home.findViewById(R.id.left_drawer)).performItemClick(5);
		shadowOf((ListView) home.findViewById(R.id.left_drawer)).performItemClick(6);
		idle();
		waitUntil(() -> done.contains("userProfile.php"));
		idle();
	}

	/** Job 34: change password keeps one form when recreated, refuses a wrong old password and a mismatched confirmation, then saves the new one. */
	@Test
	public void changePassword() throws Exception {
		open(home("asha1234"), 5).findViewById(R.id.changepassword).performClick();
		ChangeUserPwdActivity change = next(ChangeUserPwdActivity.class);
		assertEquals(1, Robolectric.buildActivity(ChangeUserPwdActivity.class).setup().recreate().get().getSupportFragmentManager().getFragments().size());
		EditText old = (EditText) change.findViewById(R.id.edtOldPwd), confirm = (EditText) change.findViewById(R.id.edtConfirmPwd);
		type(change, R.id.edtOldPwd, "asha9999");
		type(change, R.id.edtNewPwd, "asha5678");
		type(change, R.id.edtConfirmPwd, "asha5678");
		click(change, R.id.savePassword);
		assertEquals(app.getString(R.string.passwordnotvalid), old.getError().toString());
		type(change, R.id.edtOldPwd, "asha1234");
		type(change, R.id.edtConfirmPwd, "asha5679");
		click(change, R.id.savePassword);
		assertEquals(app.getString(R.string.password_compare_validation), confirm.getError().toString());
		type(change, R.id.edtConfirmPwd, "asha5678");
		click(change, R.id.savePassword);
		waitUntil(change::isFinishing);
		assertEquals(app.getString(R.string.password_update_sucess), ShadowToast.getTextOfLatestToast());
		assertEquals("asha5678", prefs().getString("password", null));
		prefs().edit().clear().commit();
		home("asha5678");
	}

	/** Job 35: money shows the balance from accountDetails.php. */
	@Test
	public void money() throws Exception {
		View money = open(home("asha1234"), 6);
		waitUntil(() -> text(money, R.id.txtMoney).equals("500.00 points"));
	}

	/** Job 36: the rate card loads the cities and the tariffs of the chosen city and car type. */
	@Test
	public void rateCard() throws Exception {
		View card = open(home("asha1234"), 7);
		waitUntil(() -> text(card, R.id.txtfixRate).equals("80 points "));
		assertEquals("18 points/km", text(card, R.id.txtAfterRateNight));
		((Spinner) card.findViewById(R.id.spinnerCartype)).setSelection(1);
		waitUntil(() -> text(card, R.id.txtfixRate).equals("60 points "));
		((Spinner) card.findViewById(R.id.spinnerCity)).setSelection(1);
		waitUntil(() -> text(card, R.id.txtfixRate).equals("50 points "));
		assertEquals("12 points/km", text(card, R.id.txtAfterRateNight));
		assertEquals("First 3 km", text(card, R.id.txtfixKM));
	}

	/** Jobs 35-37: money, rate card and help left before their (failing) replies arrive show nothing more. */
	@Test
	public void screensLeftBeforeTheirReplies() throws Exception {
		UserProfileActivity home = home("asha1234");
		List<String> scripts = Arrays.asList("accountDetails.php", "city.php", "help_query.php"), done = finished();
		scripts.forEach(backend::fail);
		// each screen is opened and left at once, so its request is still out when it goes
		for (int entry : new int[] { 6, 7, 8, 0 })
			shadowOf((ListView) home.findViewById(R.id.left_drawer)).performItemClick(entry);
		waitUntil(() -> done.containsAll(scripts));
	}

	/** Job 37: help loads the support contacts; mail opens a chooser, call and emergency dial. */
	@Test
	public void help() throws Exception {
		View help = open(home("asha1234"), 8);
		waitUntil(() -> help.findViewById(R.id.layouthelp).getVisibility() == View.VISIBLE);
		help.findViewById(R.id.layoutMail).performClick();
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		help.findViewById(R.id.layoutCall).performClick();
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:9800012345", call.getDataString());
		help.findViewById(R.id.layoutEmergency).performClick();
		assertEquals("tel:9811111111", shadowOf(app).getNextStartedActivity().getDataString());
	}
}
