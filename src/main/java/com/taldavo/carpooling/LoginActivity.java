/*
 * Serves as the entry screen for logging in. If a password is already saved, it starts the user or
 * driver profile activity according to the saved userType and finishes. Otherwise two buttons swap
 * a driver or user login fragment into a frame. Other controls open a forgot-password dialog,
 * which posts the email to the server and shows the server's reply in an alert, and a terms dialog
 * that loads the policy page in a WebView. Forgot-password requests carry TAG and are cancelled in
 * onDestroy.
 */
package com.taldavo.carpooling;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.taldavo.carpooling.Driver.DriverLoginTab;
import com.taldavo.carpooling.Driver.ServiceProviderActivity;
import com.taldavo.carpooling.user.UserLoginTab;
import com.taldavo.carpooling.user.UserProfileActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends FragmentActivity implements View.OnClickListener {
	
	Button btnOfferCarpool,btnJoinCarpool;
	TextView txtForgotPwd;
	FrameLayout loginLayout;
	FragmentManager fragmentManager;
	FragmentTransaction fragmentTransaction;
	/**
	 * Raw body of the latest forgot-password reply.
	 */
	String sendPwdResponse;
	RequestQueue queue;  
	/**
	 * Built from Utils.URL when the activity object is created.
	 */
	String sendPwdURL = Utils.URL+"forgot_password_mobile.php";
	ImageView imgterms;
	/**
	 * Holds only the terms dialog; the forgot-password dialog is a local variable with the same
	 * name, so onBackPressed can close only the terms dialog.
	 */
	Dialog dialog;
	String TAG = "LoginActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(this);
    	// A saved password counts as an earlier login; a userType of "User", in any case, opens
    	// the user profile, and any other value, including a missing one that defaults to "one",
    	// opens ServiceProviderActivity.
    	if(pref.getString("password", null)!=null ){
    		if(pref.getString("userType", "one").equalsIgnoreCase("User")){
    			startActivity(new Intent(this,UserProfileActivity.class));
        		finish();
    		}
    		else{
    			startActivity(new Intent(this,ServiceProviderActivity.class));
    			finish();
    		}
    	}
		// requestWindowFeature has to come before setContentView, or the platform throws
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		
		btnOfferCarpool = (Button) findViewById(R.id.btnOfferCarpool);
		btnJoinCarpool = (Button) findViewById(R.id.btnJoinCarpool);
		txtForgotPwd = (TextView) findViewById(R.id.txtForgotPwd);
		loginLayout = (FrameLayout) findViewById(R.id.login_frame);
		imgterms = (ImageView) findViewById(R.id.imgterms);
		String forgotdata = getString(R.string.password_forget);
		SpannableString forgotcontent = new SpannableString(forgotdata);
		// The underline covers the whole string, from 0 to its length.
		forgotcontent.setSpan(new UnderlineSpan(), 0, forgotdata.length(), 0);
		txtForgotPwd.setText(forgotcontent);
		btnOfferCarpool.setOnClickListener(this);
		btnJoinCarpool.setOnClickListener(this);
		txtForgotPwd.setOnClickListener(this);
		imgterms.setOnClickListener(this);
		fragmentManager = getSupportFragmentManager();
	}

	@Override
	public void onBackPressed() {
		if(dialog!=null&&dialog.isShowing()){
			dialog.dismiss();
		}
    	// Back does not finish this activity: it pops the top login fragment and then sends the
    	// user to the home screen.
    	getSupportFragmentManager().popBackStack();
    	Intent startMain = new Intent(Intent.ACTION_MAIN);
    	startMain.addCategory(Intent.CATEGORY_HOME);
    	startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(startMain);
    	
		
	}
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.btnOfferCarpool:

			DriverLoginTab driverLoginTab = new DriverLoginTab();
			fragmentTransaction = fragmentManager.beginTransaction();
			// replace plus addToBackStack lets popBackStack bring back what the frame held before.
			fragmentTransaction.replace(R.id.login_frame,driverLoginTab);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();

			break;

		case R.id.btnJoinCarpool:

				UserLoginTab userLoginTab = new UserLoginTab();
				fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.replace(R.id.login_frame,userLoginTab);
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();

			break;
		
		case R.id.txtForgotPwd:
			forgotPwdDialog();
			
			break;
		case R.id.imgterms:
			conditionsLoad();
			break;

		default:
			break;
		}
		
	}
	
	public void forgotPwdDialog(){
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.forgotpwd);
		final EditText emailidEdt = (EditText)dialog.findViewById(R.id.editText1);
		Button sendBtn = (Button)dialog.findViewById(R.id.btnsend);
		Button cancelBtn = (Button)dialog.findViewById(R.id.btncancel);
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String emailid = emailidEdt.getText().toString().trim();
				if(emailid.length()<1){
					emailidEdt.setError(getString(R.string.email_empty));
				}
				if(!isEmailValid(emailid)){
					emailidEdt.setError(getString(R.string.email_validation));
				}
				// Only a valid address sends the request and closes the dialog; otherwise the
				// dialog stays open and shows the error.
				if (isEmailValid(emailid)) {
					sendEmailId(emailid);
					dialog.dismiss();
				}
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	boolean isEmailValid(CharSequence email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
	
	public void sendEmailId(final String emailId){
		queue = ApplicationController.getInstance().getRequestQueue();
		// Sends a POST whose form body comes from getParams, with one field, email_id.
		StringRequest myReq = new StringRequest(Request.Method.POST,
				sendPwdURL,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						String tag = getClass().getName();
						Log.d(tag, response.toString());
						Log.d(tag, response.toString());
						sendPwdResponse=response.toString(); 
						
						if(sendPwdResponse.length()>0&&sendPwdResponse!=null){
							try {
								// The reply must be JSON with Response set to "OK" or "Error", and
								// its ResponseType text is shown; any other Response value shows
								// nothing, and bad JSON is only logged.
								JSONObject jsonEmailObject = new JSONObject(sendPwdResponse);
								String responseCheck = jsonEmailObject.getString("Response");
								if(responseCheck.equalsIgnoreCase("OK")){
									String responseType = jsonEmailObject.getString("ResponseType");
									showAlert(responseType,"OK");
								}
								if(responseCheck.equalsIgnoreCase("Error")){
									String responseType = jsonEmailObject.getString("ResponseType");
									showAlert(responseType,"Error"); 
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Network failures are only printed, and the user sees no message.
						System.out.println("Getting error" + error);
					}
				}) {
			@Override
			protected Map<String, String> getParams()
			throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("email_id", emailId);
				return params;
			}
		};
		// The first attempt waits 10000 ms and each retry adds timeout times 1.0, so the six
		// attempts wait 10, 20, 40, 80, 160 and 320 seconds.
		myReq.setRetryPolicy(new DefaultRetryPolicy(10000,5, 1.0f));
		myReq.setTag(TAG);
		queue.add(myReq);


	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels forgot-password requests still pending, so their listeners do not run after the
		// activity is gone.
		ApplicationController.getInstance().getRequestQueue().cancelAll(TAG);
	}
	/**
	 * msg is the server's ResponseType text; the single button only closes the alert.
	 */
	public void showAlert(String msg, final String check) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(msg).setCancelable(false) 
		.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();   
					check.equalsIgnoreCase("OK");
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();

	}
	public void conditionsLoad() {
		dialog = new Dialog(this);
		dialog.setContentView(R.layout.termsandcondition);
		WebView wb = (WebView) dialog.findViewById(R.id.webview);
		// JavaScript is enabled for the policy page loaded from Utils.URL.
		wb.getSettings().setJavaScriptEnabled(true);
		wb.loadUrl(Utils.URL+"policy.php");
		// With this client set, links in the page open inside the dialog's WebView.
		wb.setWebViewClient(new MyWebViewClient());  
		dialog.setCancelable(true);
		dialog.setTitle("Terms and Conditions");
		dialog.show();

	}
	private class MyWebViewClient extends WebViewClient {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        view.loadUrl(url);
	        // Returning true after loading the URL in the same view keeps navigation inside the
	        // dialog.
	        return true;
	    }
	}



}
