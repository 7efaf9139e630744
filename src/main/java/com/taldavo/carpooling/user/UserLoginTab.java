/*
 * Signs a user in from a login tab: on creation it sends an already saved user straight to the
 * profile screen, otherwise it checks both fields and posts the credentials to the server with
 * Volley. The response callbacks parse the JSON reply, and on success they save the session in the
 * default shared preferences, open the profile and register for GCM pushes. The progress dialog
 * and request queue are shared fields used by both the task and its callbacks, and cancelling the
 * dialog drops every request tagged with this class's name.
 */
package com.taldavo.carpooling.user;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.taldavo.carpooling.AlertDialogManager;
import com.taldavo.carpooling.ApplicationController;
import com.taldavo.carpooling.GCMActivity;
import com.taldavo.carpooling.R;
import com.taldavo.carpooling.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLoginTab extends Fragment {

	String username, password, IMEINO;
	Button btnLogin;
	EditText edtUsername, edtPwd;
	TelephonyManager telephonyManager;
	ProgressDialog progressDialog;
	RequestQueue queue; // Request Que
	/**
	 * Tag both for logging and for the Volley request, so queue.cancelAll(TAG) can find the login
	 * request.
	 */
	String TAG = UserLoginTab.class.getSimpleName();

	public UserLoginTab() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Check if we have saved user information ,
		// instantiate the profile activity directly
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// A stored "password" is the only sign of a session; clearSavedData removes it, so a
		// failed parse forces the login form on the next launch.
		String checkLogged = sharedPreferences.getString("password", null);
		if (checkLogged != null) {
			startActivity(new Intent(getActivity(), UserProfileActivity.class));
			getActivity().finish();

		}
		telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		// Null on a device without telephony; GCM registration then sends it empty.
		IMEINO = telephonyManager.getDeviceId();

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.user_login_tab, container, false);
		edtUsername = (EditText) v.findViewById(R.id.edtusername);
		edtPwd = (EditText) v.findViewById(R.id.edtpwd);
		btnLogin = (Button) v.findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				username = edtUsername.getText().toString();
				password = edtPwd.getText().toString();

				// Both fields need at least 7 characters, so "abc123" (6) gets an error and no
				// request is sent.
				if (username.length() < 7 && password.length() < 7) {
					edtUsername.setError(getResources().getString(R.string.nousername));
					edtPwd.setError(getResources().getString(R.string.nopassword));
				}
				if (username.length() < 7) {
					edtUsername.setError(getResources().getString(R.string.nousername));
				}

				if (password.length() < 7) {
					edtPwd.setError(getResources().getString(R.string.nopassword));
				}
				// The task starts only when no error was set above, as the same length test is
				// reversed.
				if (username.length() > 6 && password.length() > 6) {
					new LoginAsyncTask().execute(username, password);
				}
			}
		});

		return v;
	}

	/**
	 * doInBackground only enqueues the request and returns, so onPostExecute runs before any
	 * reply; the result is handled in the Volley listeners, which Volley calls on the main thread.
	 */
	class LoginAsyncTask extends AsyncTask<String, Void, Void> {
		String user_name, user_password;
		/**
		 * Reset in onPreExecute and set true only on a successful login, so a reused value never
		 * opens the profile.
		 */
		boolean responseFlag;
		String url = Utils.URL + "UserLogin.php", responseType;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage("Connecting,Please wait..");
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			progressDialog.setCancelable(true);
			// Backing out of the dialog cancels every request tagged TAG, and then neither
			// listener is called.
			progressDialog.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					queue.cancelAll(TAG);
				}
			});
			responseFlag = false;
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
			user_name = params[0];
			user_password = params[1];
			queue = ApplicationController.getInstance().getRequestQueue();

			Log.d(TAG, "hitting server " + url);
			StringRequest myReq = new StringRequest(Method.POST, url, new Listener<String>() {

				@Override
				public void onResponse(String response) {
					// This is the anonymous listener's class name, not TAG.
					String tag = getClass().getName();
					Log.d(tag, response.toString());
					String jsonResponse = response.toString();
					if (jsonResponse != null && !jsonResponse.isEmpty())
						parseData(jsonResponse);

					// An empty body has nothing to parse, so it gets the generic server alert
					// instead.
					if (jsonResponse == null || jsonResponse.isEmpty()) {
						progressDialog.dismiss();
						AlertDialogManager ad = new AlertDialogManager();
						ad.showAlertDialog(getActivity(),
								getResources().getString(R.string.serverproblem),
								getResources().getString(R.string.genricerror), false);
					}
				}
			}, new ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					Log.d(TAG, "Getting error" + error);
					// Only timeout, no connection and server errors show an alert; any other
					// Volley error just closes the dialog and is logged.
					progressDialog.dismiss();
					if (error instanceof TimeoutError) {
						AlertDialogManager ad = new AlertDialogManager();
						ad.showAlertDialog(getActivity(),
								getResources().getString(R.string.connectiontimeout),
								getResources().getString(R.string.connectiontimeoutmessage), false);

					}
					if (error instanceof NoConnectionError) {
						AlertDialogManager ad = new AlertDialogManager();
						ad.showAlertDialog(getActivity(),
								getResources().getString(R.string.networkproblem),
								getResources().getString(R.string.nointernet), false);
					}
					if (error instanceof ServerError) {

						AlertDialogManager ad = new AlertDialogManager();
						ad.showAlertDialog(getActivity(),
								getResources().getString(R.string.serverproblem),
								getResources().getString(R.string.genricerror), false);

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
			// 10000 ms first timeout and 3 retries; with Volley's default multiplier of 1 each
			// retry doubles the timeout (10 s, 20 s, 40 s, 80 s), up to four attempts in all.
			myReq.setRetryPolicy(new DefaultRetryPolicy(
					10000,
					3,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			myReq.setTag(TAG);
			queue.add(myReq);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

		/**
		 * Expects a "Response" of "OK" or "Error" plus a "ResponseType"; a missing key or a body
		 * that is not JSON throws and ends up in the catch block.
		 */
		public void parseData(String jsonResponse) {
			try {
				progressDialog.dismiss();
				JSONObject jsonObject = new JSONObject(jsonResponse);
				if (jsonObject != null) {
					String response_status = jsonObject.getString("Response");
					Log.d("CHECK", response_status);
					if (response_status.equalsIgnoreCase("OK")) {
						responseType = jsonObject.getString("ResponseType");
						Log.d("CHECK", responseType);
						// Any other ResponseType under "OK" closes the dialog and shows the user
						// nothing.
						if (responseType.equalsIgnoreCase("Successfully login")) {
							responseFlag = true;
							String Userid = jsonObject.getString("Userid");
							String emgContact = jsonObject.getString("user_emergency_contact");
							Log.d("CHECK", emgContact);
							SharedPreferences sharedPreferences = PreferenceManager
									.getDefaultSharedPreferences(getActivity());
							Editor editor = sharedPreferences.edit();
							// These keys are what onCreate and clearSavedData read later;
							// "password" must be written for the next launch to skip the login
							// form.
							editor.putString("userid", Userid);
							editor.putString("password", user_password);
							editor.putString("userType", "User");
							editor.putString("emergency", emgContact);
							editor.commit();

							Log.d("CHECK", "" + responseFlag);
							if (responseFlag) {
								edtUsername.setText("");
								edtPwd.setText("");
								// The profile is started and GCM registered before finish(), while
								// getActivity() still returns the host activity.
								startActivity(new Intent(getActivity(), UserProfileActivity.class));
								registerGCM();
								getActivity().finish();

							}
						}

					}

					if (response_status.equalsIgnoreCase("Error")) {
						responseType = jsonObject.getString("ResponseType");
						Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
						// equalsIgnoreCase ignores only case, so the two spaces must match the
						// server's text exactly; an unknown error type shows no field error.
						if (responseType.equalsIgnoreCase("User  does not exists")) {
							edtUsername.setError(getResources().getString(R.string.usernamenotvalid));
							edtUsername.startAnimation(shake);
						}
						if (responseType.equalsIgnoreCase("Password does not match")) {
							edtPwd.setError(getResources().getString(R.string.passwordnotvalid));
							edtPwd.startAnimation(shake);

						}

					}
				}

			} catch (JSONException e) {
				e.printStackTrace();

				// On a bad reply, any saved session is dropped, an alert is shown and the host
				// activity is closed.
				clearSavedData();
				AlertDialogManager ad = new AlertDialogManager();
				ad.showAlertDialog(getActivity(), getResources().getString(R.string.serverproblem),
						getResources().getString(R.string.genricerror), false);
				progressDialog.dismiss();
				getActivity().finish();
			}
		}
	}

	/**
	 * clear the saved prefrences
	 */
	private void clearSavedData() {

		// Only the session keys are removed; "userType" and "emergency" stay in preferences.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		Editor editor = sharedPreferences.edit();
		editor.remove("userid");
		editor.remove("password");
		editor.remove("no_of_seats");
		editor.commit();

	}

	/**
	 * register GCM
	 */
	public void registerGCM() {
		// The receiver is the static one held by GCMActivity, registered on the host activity for
		// Utils.DISPLAY_MESSAGE_ACTION before the device is registered with its telephony device
		// id.
		getActivity().registerReceiver(GCMActivity.mHandleMessageReceiver,
				new IntentFilter(Utils.DISPLAY_MESSAGE_ACTION));

		GCMActivity gcmActivity = new GCMActivity(getActivity());
		gcmActivity.Register(IMEINO);
	}
}
