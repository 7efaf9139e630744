/*
 * Lets a signed-in user change the password kept in the app's default shared preferences and on
 * the server. The activity only hosts the ChangePassword fragment; the fragment validates the
 * three fields against the stored password, posts user id, new and old password through the shared
 * Volley queue, and on an "ok" reply writes the new password back to the preferences and closes
 * the activity. The request is tagged so that destroying the fragment cancels it, and the progress
 * dialog shown while it runs is dismissed on reply, on error and on destroy.
 */
package com.taldavo.carpooling;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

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

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class ChangeUserPwdActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_user_pwd);
		
		// A recreated activity gets its fragment back from the saved state.
		if (savedInstanceState != null) return;
		// The fragment is added only on a fresh start, so one ChangePassword sits in the
		// container.
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransacton = fragmentManager.beginTransaction();

		ChangePassword changePassword = new ChangePassword();
		
		fragmentTransacton.add(R.id.change_pwd_container, changePassword);
		
		fragmentTransacton.setCustomAnimations(android.R.anim.slide_out_right,
                android.R.anim.slide_in_left);

		fragmentTransacton.commit();
	}
	
	/** A placeholder fragment containing a simple view for change password. */
	public static class ChangePassword extends Fragment implements
			View.OnClickListener {
		
		/**
		 * Input fields whose trimmed text drives every validation step and, for newpassword,
		 * supplies the value saved after success.
		 */
		EditText oldpassword, newpassword, confirmpassword;
		LinearLayout savepassword;
		/**
		 * userid and passString are reloaded from shared preferences on each save click rather
		 * than once at creation.
		 */
		String userid = null, passString;
		ProgressDialog dialog;
		/**
		 * Built when the fragment is constructed, so it uses Utils.URL as it stood at that moment.
		 */
		String changePwdURL = Utils.URL + "changePassword.php";
		RequestQueue queue;
		SharedPreferences preferences = null;
		/**
		 * Tag shared by the request and onDestroy's cancelAll, linking the two.
		 */
		String TAG = "ChangePassword";
		

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			View v = inflater.inflate(R.layout.change_user_password, container,
					false);
			oldpassword = (EditText) v.findViewById(R.id.edtOldPwd);
			newpassword = (EditText) v.findViewById(R.id.edtNewPwd);
			confirmpassword = (EditText) v.findViewById(R.id.edtConfirmPwd);
			savepassword = (LinearLayout) v.findViewById(R.id.savePassword);
			savepassword.setOnClickListener(this);
			
			return v;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.savePassword:
				
				preferences = PreferenceManager
						.getDefaultSharedPreferences(getActivity());
				// Without a stored password the click does nothing at all, not even an error on
				// the fields.
				passString = preferences.getString("password", null);
				userid = preferences.getString("userid", null);
				
				if (passString != null) {
					// The checks run in order and stop at the first failure, marking only that
					// field with an error and a shake. Example: with stored "secret12", an old
					// entry of " secret12 " passes after trimming; a new "abc1234" meets the
					// seven-character minimum while "abc123" (six) gets the length message;
					// confirm must then equal the trimmed new text exactly.
					if (oldpassword.getText().toString().trim().isEmpty()) {
						oldpassword.setError(getString(R.string.passwordnotvalid));
						oldpassword.setAnimation(AnimationUtils.loadAnimation(
								getActivity(), R.anim.shake));
					}
					//check oldpass validate
					else if (oldpassword.getText().toString().trim().length() < 7
							|| !oldpassword.getText().toString().trim()
									.equals(passString)) {
						oldpassword.setError(getString(R.string.passwordnotvalid));
						oldpassword.setAnimation(AnimationUtils.loadAnimation(
								getActivity(), R.anim.shake));
					}
					//check newpass validate
					else if (newpassword.getText().toString().trim().isEmpty()) {
						newpassword.setError(getString(R.string.passwordnotvalid));
						newpassword.setAnimation(AnimationUtils.loadAnimation(
								getActivity(), R.anim.shake));
					} else if (newpassword.getText().toString().trim().length() < 7) {
						newpassword
								.setError(getString(R.string.password_length_validation));
						newpassword.setAnimation(AnimationUtils.loadAnimation(
								getActivity(), R.anim.shake));
					} 
					//check confirmpass validate
					else if (confirmpassword.getText().toString().trim()
							.isEmpty()) {
						confirmpassword.setError(getString(R.string.passwordnotvalid));
						confirmpassword.setAnimation(AnimationUtils
								.loadAnimation(getActivity(), R.anim.shake));
					} else if (!confirmpassword.getText().toString().trim()
							.equals(
									newpassword.getText().toString().trim())) {
						confirmpassword
								.setError(getString(R.string.password_compare_validation));
						confirmpassword.setAnimation(AnimationUtils
								.loadAnimation(getActivity(), R.anim.shake));
					} else if(!oldpassword.getText().toString().trim().equalsIgnoreCase("")) {
						// By this point every check above has passed, so the old text is
						// non-empty; the cancelable progress dialog is kept in the field so the
						// callbacks and onDestroy can dismiss it.
						dialog = ProgressDialog.show(
									getActivity(),
									null,
									getString(R.string.saving_password_msg),
									true, true);
							// The stored password is sent as the old one; the earlier equality
							// check ensures it matches what was typed.
							Changpassword(userid, 
								newpassword.getText().toString().trim(),
								passString);
					}
				}
				break;
			}

			
			
		}
		
		/**
		 * Builds and queues the POST; its listener hands the body to Parsedata, and its error
		 * listener dismisses the progress dialog before showing a dialog for timeout, no
		 * connection or server error.
		 */
		void Changpassword(final String Userid,final String newPassword,final String oldPassword) {
			try {
				
				queue = ApplicationController.getInstance().getRequestQueue();
				
				StringRequest myReq = new StringRequest(Request.Method.POST, changePwdURL,
						new Response.Listener<String>() {
							public void onResponse(String response) {
								Parsedata(response.toString());
							}
						},
						new Response.ErrorListener() {
							public void onErrorResponse(VolleyError error) {
								dialog.dismiss();
								if (error instanceof TimeoutError) {
									AlertDialogManager alertDialog = new AlertDialogManager();
									alertDialog.showAlertDialog(
											getActivity(),
											getResources().getString(
													R.string.connectiontimeout),
											getResources().getString(
													R.string.connectiontimeoutmessage),
											false);
								}
								if (error instanceof NoConnectionError) {
									AlertDialogManager alertDialog = new AlertDialogManager();
									alertDialog.showAlertDialog(
											getActivity(),
											getResources().getString(
													R.string.networkproblem),
											getResources().getString(
													R.string.nointernet), false);

								}
								if (error instanceof ServerError) {
									AlertDialogManager alertDialog = new AlertDialogManager();
									alertDialog.showAlertDialog(
											getActivity(),
											getString(R.string.tryagain),
											getResources().getString(
													R.string.servererror),
											false);

								}
							}
						}) {
					protected Map<String, String> getParams() throws AuthFailureError {

						Map<String, String> params = new HashMap<String, String>();

						// With a null user id the body is empty, but such a request is never
						// queued, as checked below.
						if (Userid != null) {

							params.put("user_id", Userid);
							params.put("newPassword", newPassword);
							params.put("oldPassword", oldPassword);
						}
						return params;
					}
				};
				// A null user id ends the attempt with a generic error alert and the dialog
				// closed, and the request is skipped.
				if (Userid == null) {
					AlertDialogManager alertDialog = new AlertDialogManager();

					alertDialog.showAlertDialog(getActivity(),
							getString(R.string.tryagain),
							getString(R.string.genricerror), false);
					dialog.dismiss();
				}
				myReq.setRetryPolicy(new DefaultRetryPolicy(10000, 5,
						DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
				myReq.setTag(TAG);
				if (Userid != null) {
					queue.add(myReq);
				}
			} catch (NullPointerException exception) {
				// Any null pointer raised while building or queuing the request is reported with
				// the server-error alert.
				AlertDialogManager alertDialog = new AlertDialogManager();
				alertDialog.showAlertDialog(getActivity(),
						getString(R.string.tryagain),
						getString(R.string.servererror), false);
			} 
		
	}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			// Cancelling by tag keeps Volley from delivering a reply into a fragment whose views
			// and activity are gone.
			ApplicationController.getInstance().getRequestQueue().cancelAll(TAG);
			if (dialog != null)
				dialog.dismiss();
		}
		
		/**
		 * Expects a JSON object with a "Response" string: "ok" saves the new password and finishes
		 * the activity, "Error" flags the old-password field, and any other value changes nothing
		 * but the dialog. A missing key or malformed body lands in the JSONException branch and
		 * shows the failure alert.
		 */
		void Parsedata(String jsonobject) {
			if (jsonobject != null && !jsonobject.isEmpty()) {
				try {
					JSONObject JResponse= new JSONObject(jsonobject);
					if (JResponse != null) {
						String Result = JResponse.getString("Response");
						if (Result.equalsIgnoreCase("ok")) {
							preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
							SharedPreferences.Editor editor = preferences.edit();
							editor.remove("password");
							// The saved value comes from the field's current text at reply time,
							// not from the argument that was sent.
							editor.putString("password", newpassword.getText().toString().trim());
							editor.commit();
							Toast.makeText(getActivity(), getString(R.string.password_update_sucess), Toast.LENGTH_LONG).show();
							getActivity().finish();
						}
						if(Result.equalsIgnoreCase("Error")){
							oldpassword.setError(getString(R.string.password_update_error));
						}
					}
				} catch (JSONException e) {
					showError();
					e.printStackTrace();
				}
			}
			// Null or empty replies skip parsing and show the failure alert; the dialog is
			// dismissed in every branch that reaches the end.
			if (jsonobject == null || jsonobject.isEmpty()) {
				showError();
			}
			dialog.dismiss();
		}

		/**
		 * Shared failure alert for unparseable or empty replies.
		 */
		void showError() {
			AlertDialogManager alertDialog = new AlertDialogManager();

			alertDialog.showAlertDialog(getActivity(),
					getString(R.string.tryagain),
					getString(R.string.password_update_failed), false);
		}
		

	}

}
