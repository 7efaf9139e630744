/*
 * Handles driver sign-in in a Fragment. On creation, a saved password in the default
 * SharedPreferences sends the user straight to ServiceProviderActivity; otherwise the login fields
 * are shown. The button or the keyboard Go action runs loginProcess, which checks both fields and
 * starts DriverLoginAsyncTask. That task queues a Volley POST whose listener calls parseData.
 * parseData stores the driver's session in preferences (the data onCreate reads on the next
 * launch), navigates, and registers for GCM using the device id read in onCreate.
 */
package com.taldavo.carpooling.Driver;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.taldavo.carpooling.AlertDialogManager;
import com.taldavo.carpooling.ApplicationController;
import com.taldavo.carpooling.GCMActivity;
import com.taldavo.carpooling.LoginActivity;
import com.taldavo.carpooling.R;
import com.taldavo.carpooling.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnEditorActionListener so the keyboard action on the password field can submit the
 * form.
 */
public class DriverLoginTab extends Fragment implements TextView.OnEditorActionListener {
	EditText edtDriverUsername, edtDriverPwd;
	String driverPassword, driverUsername;
	ProgressDialog progressDialog;
	/**
	 * Assigned in doInBackground; the progress dialog's cancel listener uses it to cancel requests
	 * tagged with TAG.
	 */
	RequestQueue queue;
	String TAG = "DriverLoginTab";
	/**
	 * Set in onPreExecute before doInBackground builds the request with it.
	 */
	String url;
	TelephonyManager telephonyManager;
	/**
	 * Device id read in onCreate and passed to GCM registration after a successful login.
	 */
	String IMEINO;
	Locale myLocale;
	Button btnLogin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// parseData writes "password" only for a driver login, so a stored value means a session
		// already exists. finish() does not stop this method, so the device id and locale are
		// still read.
		String password = settings.getString("password", null);
		if (password != null) {
			startActivity(new Intent(getActivity(),
					ServiceProviderActivity.class));
			getActivity().finish();
		}
		telephonyManager = (TelephonyManager) getActivity().getSystemService(
				Context.TELEPHONY_SERVICE);
		IMEINO = telephonyManager.getDeviceId();
		// Applies the saved language, defaulting to "en", to the app resources before onCreateView
		// inflates the layout, so its strings load in that language.
		String MyLang = settings.getString("app_language", "en");
		setLocale(MyLang);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.driver_login_tab, container, false);

		edtDriverUsername = (EditText) v.findViewById(R.id.edtdrivername);
		edtDriverPwd = (EditText) v.findViewById(R.id.edtpwd);
		// Only the password field gets the listener, so Go on the username field does not submit.
		edtDriverPwd.setOnEditorActionListener(this);

		btnLogin = (Button) v.findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loginProcess();
			}
		});
		return v;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_GO)
			loginProcess();
		// Returning false lets the default editor action handling still run after login starts.
		return false;
	}

	/**
	 * Both fields must have at least 7 characters before a request is sent. For example, "driver1"
	 * (7) with "secret" (6) marks the password field and sends nothing.
	 */
	public void loginProcess() {
		driverUsername = edtDriverUsername.getText().toString();
		driverPassword = edtDriverPwd.getText().toString();

		if (driverUsername.length() < 7 && driverPassword.length() < 7) {
			edtDriverUsername.setError(getResources().getString(
					R.string.nousername));
			edtDriverPwd.setError(getResources().getString(R.string.nopassword));
		}
		if (driverUsername.length() < 7) {
			edtDriverUsername.setError(getResources().getString(
					R.string.nousername));

		}

		if (driverPassword.length() < 7) {
			edtDriverPwd.setError(getResources().getString(R.string.nopassword));
		}

		if (driverUsername.length() > 6 && driverPassword.length() > 6) {
			new DriverLoginAsyncTask().execute(driverUsername, driverPassword);

		}

	}

	/**
	 * onPreExecute runs on the main thread. doInBackground only enqueues a Volley request and
	 * returns at once. Volley later calls parseData or the error listener, and those close the
	 * dialog.
	 */
	class DriverLoginAsyncTask extends AsyncTask<String, Void, Void> {

		String user_name, user_password, responseType;

		/**
		 * Set true on a successful login response and cleared for customer accounts; it decides
		 * whether to move on to ServiceProviderActivity.
		 */
		boolean responseFlag;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage("Connecting,Please wait..");
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			progressDialog.setCanceledOnTouchOutside(false);

			// Back cancels the dialog, and the listener drops requests tagged with TAG (see the
			// setTag call), so their listeners do not run.
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					queue.cancelAll(TAG);
				}
			});
			url = Utils.URL + "DriverLogin.php";
			super.onPreExecute();
		}

		@Override
		public Void doInBackground(String... params) {
			user_name = params[0];
			user_password = params[1];

			queue = ApplicationController.getInstance().getRequestQueue();

			// Sent as a form POST with the body built by getParams below.
			StringRequest myReq = new StringRequest(Request.Method.POST, url,
					new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							String jsonResponse = response.toString();
							if (!jsonResponse.isEmpty() && jsonResponse != null) {
								parseData(jsonResponse);
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// The dialog is always dismissed, but only timeout, no-connection and
							// server errors show an alert; other VolleyError types close it
							// silently.
							progressDialog.dismiss();
							if (error instanceof TimeoutError) {
								new AlertDialogManager().showAlertDialog(
										getActivity(),
										getResources().getString(
												R.string.connectiontimeout),
										getResources().getString(
												R.string.connectiontimeoutmessage),
										false);
							}
							if (error instanceof NoConnectionError) {
								new AlertDialogManager().showAlertDialog(
										getActivity(),
										getResources().getString(
												R.string.networkproblem),
										getResources().getString(
												R.string.nointernet), false);
							}
							if (error instanceof ServerError) {
								new AlertDialogManager().showAlertDialog(
										getActivity(),
										"",getResources().getString(
												R.string.genricerror),
										false);
							}

						}
					}) {
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {

					Map<String, String> params = new HashMap<String, String>();
					params.put("username", user_name);
					params.put("password", user_password);
					return params;
				}

			};
			// 10000 ms initial timeout with up to 3 retries; Volley grows the timeout by the
			// backoff multiplier on each retry.
			myReq.setRetryPolicy(new DefaultRetryPolicy(10000,
		            3,
		            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			// Must match the tag passed to cancelAll in the cancel listener.
			myReq.setTag(TAG);
			queue.add(myReq); // Add the request to the queue
			return null;

		}

		/**
		 * Expects a "Response" of OK or Error plus "ResponseType". A missing key or non-JSON text
		 * throws JSONException and reaches the catch block.
		 */
		public void parseData(String jsonResponse) {

			JSONObject JsonObject;
			try {
				JsonObject = new JSONObject(jsonResponse);
				String Userid, emgContact;
				if (JsonObject != null) {

					String response_status = JsonObject.getString("Response");
					Log.d(TAG, jsonResponse);

					if (response_status.equalsIgnoreCase("OK")) {
						responseType = JsonObject.getString("ResponseType");

						Log.d(TAG, responseType);

						if (responseType.equalsIgnoreCase("Successfully login")) {
							responseFlag = true;
							Userid = JsonObject.getString("Userid");
							emgContact = JsonObject
									.getString("user_emergency_contact");
							Log.d("CHECK", emgContact);
							Log.d(TAG, Userid);
							// Only a "driver" account stores session data. The "password" key
							// written here is what onCreate checks to skip this screen.
							if (JsonObject.getString("user_type")
									.equalsIgnoreCase("driver")) {
								SharedPreferences settings = PreferenceManager
										.getDefaultSharedPreferences(getActivity());
								SharedPreferences.Editor editor = settings
										.edit();
								editor.putString("userid", Userid);
								editor.putString("password", user_password);
								editor.putString("userimage",
										JsonObject.getString("userimage"));
								editor.putString("Username",
										JsonObject.getString("Username"));
								editor.putString("userType",
										JsonObject.getString("user_type"));
								editor.putString("emergency", emgContact);

								// vehicle_id and no_of_seats are stored only when vehicle_status
								// is true; a value that is not boolean throws JSONException.
								if (JsonObject.getBoolean("vehicle_status")) {
									editor.putString("vehicle_id",
											JsonObject.getString("vehicle_id"));
									editor.putString("no_of_seats",
											JsonObject.getString("no_of_seats"));

								}
								// commit writes synchronously, so the data is saved before the
								// next activity starts.
								editor.commit();
							}

							// For a customer account, the dialog's OK returns to LoginActivity,
							// and clearing the flag blocks navigation here.
							if (JsonObject.getString("user_type")
									.equalsIgnoreCase("customer")) {

								showAlertDialog(
										getActivity(),
										"Authetication failure!",
										"This account is valid for normal user only.please change user account type and try again.",
										false);
								responseFlag = false;
							}

							if (responseFlag) {
								edtDriverUsername.setText("");
								edtDriverPwd.setText("");
								startActivity(new Intent(getActivity(),
										ServiceProviderActivity.class));
								// Runs before finish() because registerGCM needs getActivity().
								registerGCM();
								getActivity().finish();

							}

						}
					}
					if (response_status.equalsIgnoreCase("Error")) {

						responseType = JsonObject.getString("ResponseType");
						Animation shake = AnimationUtils.loadAnimation(
								getActivity(), R.anim.shake);
						// Matched as written, including the double space, ignoring only case.
						if (responseType
								.equalsIgnoreCase("User  does not exists")) {
							edtDriverUsername.setError(getResources()
									.getString(R.string.usernamenotvalid));
							edtDriverUsername.startAnimation(shake);
						}
						if (responseType
								.equalsIgnoreCase("Password does not match")) {
							edtDriverPwd.setError(getResources().getString(
									R.string.passwordnotvalid));
							edtDriverPwd.startAnimation(shake);
						}
					}
				}
				// Reached after both OK and Error responses, so the dialog closes in either case.
				progressDialog.dismiss();
			} catch (JSONException e) {
				e.printStackTrace();
				// On an unreadable response, removes the saved id, password and seat count, shows
				// an alert and closes the activity.
				clearSavedData();
				new AlertDialogManager().showAlertDialog(getActivity(),
						getResources().getString(R.string.tryagain),
						getResources().getString(R.string.servererror), false);
				progressDialog.dismiss();
				getActivity().finish();
			}

		}
	}

	/**
	 * Removes only these three keys; userimage, Username, userType, emergency and vehicle_id stay
	 * stored. Removing password stops onCreate from skipping the login screen.
	 */
	public void clearSavedData() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("userid");
		editor.remove("password");
		editor.remove("no_of_seats");
		editor.commit();
	}

	/**
	 * Register this account with the server.
	 * */

	public void registerGCM() {
		// Registers the receiver on the hosting activity for Utils.DISPLAY_MESSAGE_ACTION before
		// registration starts with the device id.
		getActivity().registerReceiver(GCMActivity.mHandleMessageReceiver,
				new IntentFilter(Utils.DISPLAY_MESSAGE_ACTION));
		final GCMActivity gcm = new GCMActivity(getActivity());
		gcm.Register(IMEINO);

	}

	/**
	 * A null status shows no icon; true shows the success icon and false the fail icon. OK always
	 * reopens LoginActivity and finishes the current activity.
	 */
	public void showAlertDialog(Context context, String title, String message,
			Boolean status) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

		// Setting Dialog Title
		alertDialog.setTitle(title);

		// Setting Dialog Message
		alertDialog.setMessage(message);
		if (status != null)
			// Setting alert dialog icon
			alertDialog
					.setIcon((status) ? R.drawable.success : R.drawable.fail);
		alertDialog.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent i = new Intent(getActivity(), LoginActivity.class);

						// Starts LoginActivity with FLAG_ACTIVITY_NEW_TASK.
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						// Staring Login Activity
						startActivity(i);
						getActivity().finish();
					}
				});

		// Showing Alert Message
		alertDialog.create().show();
	}

	/**
	 * Replaces the locale in the shared Resources configuration, so later string lookups use it;
	 * "en" becomes new Locale("en").
	 */
	public void setLocale(String lang) {

		myLocale = new Locale(lang);
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		conf.locale = myLocale;
		res.updateConfiguration(conf, dm);

	}
}
