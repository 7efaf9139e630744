/*
 * Shows one user's profile by POSTing the "user_id" intent extra to userProfile.php on the shared
 * Volley queue. A progress dialog opens first. It is dismissed on a request error, on a missing
 * id, or once a non-empty response is parsed into the text views and profile image. Tapping the
 * loaded image opens it in a full-size dialog. onDestroy cancels any request with this screen's
 * tag.
 */
package com.taldavo.carpooling;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDetailsForDriver extends Activity implements View.OnClickListener {

	TextView username, contactnumber, emailaddress, addrres, gender, company,
			designation, hobbies, errortv, language;
	ImageView imageView;
	/**
	 * Built once from Utils.URL when the activity instance is created.
	 */
	String url = Utils.URL + "userProfile.php";
	RequestQueue queue;
	ProgressDialog dialog;
	StringRequest myReq;
	SharedPreferences preferences = null;
	String userId = null;
	LinearLayout updatedetails, datalayout, emptyview, changepassword;
	String userImagelink = null;
	Dialog op_dialog;
	String TAG = "UserDetailsForDriver";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shown before the layout is set; the final true lets the user cancel it.
		dialog = ProgressDialog.show(this, null,
				getString(R.string.loadingmsg), true, true);
		// May be null when the extra is missing; fetchUserDetails then shows an error instead of
		// sending a request.
		userId = getIntent().getStringExtra("user_id");
		setContentView(R.layout.activity_user_profiledetails);

		emailaddress = (TextView) findViewById(R.id.emailaddresstv);

		addrres = (TextView) findViewById(R.id.address);

		gender = (TextView) findViewById(R.id.gender);

		company = (TextView) findViewById(R.id.usercompany);

		designation = (TextView) findViewById(R.id.userdesgination);

		hobbies = (TextView) findViewById(R.id.user_hobbies);
		errortv = (TextView) findViewById(R.id.error);
		language = (TextView) findViewById(R.id.languages);

		contactnumber = (TextView) findViewById(R.id.userphonenumber);
		imageView = (ImageView) findViewById(R.id.Profileimage);

		username = (TextView) findViewById(R.id.username);

		contactnumber = (TextView) findViewById(R.id.userphonenumber);
		emptyview = (LinearLayout) findViewById(R.id.emptyview);
		datalayout = (LinearLayout) findViewById(R.id.datalayout);
		fetchUserDetails();

	}

	/*This method will fetch the user details*/
	void fetchUserDetails() {
		queue = ApplicationController.getInstance().getRequestQueue();
		myReq = new StringRequest(Request.Method.POST, url,

		new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				System.out.println(response.toString());
				Parsedata(response.toString());

			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Only timeouts, lost connections and server errors switch to the empty view with
				// a message; any other error only closes the dialog and is logged.
				dialog.dismiss();
				if (error instanceof TimeoutError) {
					errortv.setText(getString(R.string.connectiontimeout));
					datalayout.setVisibility(View.GONE);
					emptyview.setVisibility(View.VISIBLE);
				}
				if (error instanceof NoConnectionError) {
					errortv.setText(getString(R.string.nointernet));
					datalayout.setVisibility(View.GONE);
					emptyview.setVisibility(View.VISIBLE);
				}
				if (error instanceof ServerError) {
					datalayout.setVisibility(View.GONE);
					emptyview.setVisibility(View.VISIBLE);
					errortv.setText(getString(R.string.servererror));
				}
				Log.w("", "Getting Error.. " + error);
			}
		}) {

			@Override   
			protected Map<String, String> getParams() throws AuthFailureError {

				Map<String, String> params = new HashMap<String, String>();
				// The posted form carries the single user_id field.
				params.put("user_id",userId );
				return params;

			};

		};

		// 10 s initial timeout with up to five retries; with multiplier 1.0 Volley doubles the
		// timeout on each retry: 10 s, 20 s, 40 s and so on.
		myReq.setRetryPolicy(new DefaultRetryPolicy(10000, 5, 1.0f));
		// The tag lets onDestroy cancel this request.
		myReq.setTag(TAG);
		// The two checks are exclusive, so exactly one path runs: queue the request or dismiss and
		// alert.
		if (userId != null && !userId.isEmpty()) {
			queue.add(myReq);
		}
		if (userId == null || userId.isEmpty()) {
			dialog.dismiss();
			showError();
		}

	}
	
	/*This method is used to parse the data*/
	void Parsedata(String jsonobject) {

		// An empty response is ignored, leaving the progress dialog and layouts as they were.
		if (jsonobject != null && jsonobject.length() > 0) {
			dialog.dismiss();
			JSONObject jsonObject;
			try {
				// The data layout is shown before parsing, so a missing key leaves the fields set
				// so far in place and adds an alert on top.
				datalayout.setVisibility(View.VISIBLE);
				emptyview.setVisibility(View.GONE);
				jsonObject = new JSONObject(jsonobject);
				// getString throws JSONException when a key is missing, which sends control to
				// showError.
				username.setText(jsonObject.getString("user_full_name"));
				emailaddress
						.setText(jsonObject.getString("user_email_address"));
				contactnumber.setText(jsonObject
						.getString("user_contact_number"));
				addrres.setText(jsonObject.getString("address"));
				gender.setText(jsonObject.getString("user_gender"));
				company.setText(jsonObject.getString("user_comapany_name"));
				designation.setText(jsonObject.getString("user_designation"));
				hobbies.setText(jsonObject.getString("user_hobbies"));
				userImagelink = jsonObject.getString("user_image");
				language.setText(jsonObject.getString("languages"));

				if (userImagelink != null) {
					ImageLoader imageLoader = ApplicationController
							.getImageLoader();
					imageLoader.get(userImagelink, ImageLoader.getImageListener(
							imageView, R.drawable.no_image,
							R.drawable.error_image));
					// The click listener is attached only after an image link is known, so tapping
					// before a successful parse does nothing.
					imageView.setOnClickListener(this);
				}

			} catch (JSONException e) {
				showError();

			}

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling by tag stops pending callbacks from updating views after the activity is
		// gone.
		ApplicationController.getInstance().getRequestQueue().cancelAll(TAG);
		dialog.dismiss();
	}

	private void showError() {
		new AlertDialogManager().showAlertDialog(
				UserDetailsForDriver.this,
				getString(R.string.tryagain),
				getString(R.string.genricerror), false);

	}
	
	/**
	 * Builds a new dialog on each call, loading the image at imageUrl with the same placeholder
	 * and error drawables as the profile image.
	 */
	void showFullImage(String imageUrl) {
		op_dialog = new Dialog(UserDetailsForDriver.this);
		op_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		op_dialog.setContentView(R.layout.fullimageview_dialog);

		ImageView location = (ImageView) op_dialog
				.findViewById(R.id.userlocation);
		ImageView close = (ImageView) op_dialog.findViewById(R.id.close);
		ImageLoader imageLoader = ApplicationController.getImageLoader();
		imageLoader.get(imageUrl, ImageLoader.getImageListener(location,
				R.drawable.no_image, R.drawable.error_image));
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				op_dialog.dismiss();

			}
		});
		op_dialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.Profileimage:
			// Guards against a tap before the link has been read from the response.
			if (userImagelink != null) {
				showFullImage(userImagelink);
			}
			break;

		default:
			break;
		}

	}

}
