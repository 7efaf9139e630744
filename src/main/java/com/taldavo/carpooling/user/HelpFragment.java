/*
 * Shows a help screen whose contact details come from the server. Creating the view immediately
 * POSTs to the help endpoint behind a cancelable progress dialog. A reply whose "Response" is OK
 * reveals the help layout and stores the support email and mobile number in fields. The mail and
 * call rows later read those fields, and show an alert while they are still empty. The emergency
 * row ignores the server data and dials the number saved under "emergency" in the default shared
 * preferences.
 */
package com.taldavo.carpooling.user;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.taldavo.carpooling.R;
import com.taldavo.carpooling.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields to and phoneno stay null until an OK reply arrives, so clicks made before the load
 * finishes only raise the alert.
 */
public class HelpFragment extends Fragment implements View.OnClickListener{
	LinearLayout layoutHelp,sendMail,call,callEmergency;
	RequestQueue queue;
	/**
	 * Built once, when the fragment is constructed, by appending the script name to Utils.URL.
	 */
	String helpURL=Utils.URL+"help_query.php";
	String to,phoneno;
	String helpResponse;
	ProgressDialog progressDialog;
	/**
	 * Tags the Volley request so that onDestroy and the dialog's cancel listener can remove it;
	 * the TAG declared inside onResponse only shadows it for logging.
	 */
	String TAG="HelpFragment";
	TextView noData;
	
	
	/**
	 * Wires the three rows to onClick and starts the fetch, so each recreation of the view
	 * requests the data again.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.help_fragment, container, false);
		layoutHelp=(LinearLayout) v.findViewById(R.id.layouthelp);
		sendMail=(LinearLayout) v.findViewById(R.id.layoutMail);
		call=(LinearLayout) v.findViewById(R.id.layoutCall);
		callEmergency=(LinearLayout) v.findViewById(R.id.layoutEmergency);
		noData=(TextView) v.findViewById(R.id.txtNoData);
		call.setOnClickListener(this);
		sendMail.setOnClickListener(this);
		callEmergency.setOnClickListener(this);
		// Must run after the views are bound, because its callbacks write to noData and
		// layoutHelp.
		getHelpData();
		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Replies after this would reach a detached fragment.
		ApplicationController.getInstance().getRequestQueue().cancelAll(TAG);
		// Closes the dialog opened in getHelpData if the fragment goes away while it is still
		// showing.
		progressDialog.dismiss();
	}
	
	@Override
	public void onClick(View v){
		// Dispatches on the clicked view's id; ids other than these three fall through and do
		// nothing.
		switch(v.getId()){
		
		case R.id.layoutCall:
			callForHelp();
			break;
			
		case R.id.layoutMail:
			sendMailForHelp();
			break;
			
		case R.id.layoutEmergency:
			emergencyCall();
			break;
		}
		
	}
	
	/**
	 * Sends a POST with no form parameters and turns the reply into view state: an OK reply shows
	 * layoutHelp and fills to and phoneno, and every other outcome leaves noData visible, usually
	 * with an error text and an alert.
	 */
	public void getHelpData() {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getResources().getString(R.string.loadingmsg));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		// Back can cancel the dialog, which fires the listener below, but a touch outside cannot,
		// because setCanceledOnTouchOutside is false.
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// A cancel can only happen after this method has returned on the main thread, and
				// by then queue has been assigned below.
				queue.cancelAll(TAG);
				noData.setVisibility(View.VISIBLE);
			}
		});
		queue = com.taldavo.carpooling.ApplicationController.getInstance().getRequestQueue();
		StringRequest myReq = new StringRequest(Request.Method.POST, helpURL, new Response.Listener<String>() {
			@Override
			public void onResponse(String response)  {
				String TAG = getClass().getName();
				Log.d(TAG, response.toString());
				// noData is shown first and hidden only on the OK branch, so any other reply
				// leaves the placeholder on screen.
				noData.setVisibility(View.VISIBLE);
				progressDialog.dismiss();
				helpResponse = response.toString();
				if (helpResponse != null && !helpResponse.isEmpty()) {
					try {
						JSONObject jobj = new JSONObject(helpResponse);
						if (jobj != null) {
							// getString throws JSONException when the key is missing, which sends
							// control to the catch and its generic error text; a value other than
							// OK or Error matches neither branch and shows no alert.
							String checkResponse = jobj.getString("Response");
							if (checkResponse.equalsIgnoreCase("OK")) {
								layoutHelp.setVisibility(View.VISIBLE);
								noData.setVisibility(View.GONE);
								to=jobj.getString("email_id");
								phoneno=jobj.getString("Mobile");
								}
							if (checkResponse.equalsIgnoreCase("Error")) {
								AlertDialogManager alert = new AlertDialogManager();
								alert.showAlertDialog(getActivity(),getResources().getString(R.string.serverproblem),getResources().getString(R.string.genricerror),false);
								noData.setText(getResources().getString(R.string.genricerror));
								
							}
						}
					}catch (JSONException e) {
						e.printStackTrace();
						noData.setText(getResources().getString(R.string.genricerror));
						}
				}
				// An empty reply skips parsing and gets the same server-problem alert and generic
				// text as an Error reply.
				if (helpResponse == null || helpResponse.isEmpty()) {
					AlertDialogManager alert = new AlertDialogManager();
					alert.showAlertDialog(getActivity(),getResources().getString(R.string.serverproblem),getResources().getString(R.string.genricerror),false);
					noData.setText(getResources().getString(R.string.genricerror));
							}
			}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d("UserLoginTab", "Getting error" + error);
				noData.setVisibility(View.VISIBLE);
				progressDialog.dismiss();
				// Only these three error types set a message; any other VolleyError leaves noData
				// visible with whatever text it already has.
				if (error instanceof TimeoutError) {
					AlertDialogManager alert = new AlertDialogManager();
					alert.showAlertDialog(getActivity(),getResources().getString(R.string.connectiontimeout), getResources().getString(R.string.connectiontimeoutmessage), false);
					noData.setText(getResources().getString(R.string.connectiontimeout));
				}
				if (error instanceof NoConnectionError) {
					noData.setText(getResources().getString(R.string.nointernet));
					AlertDialogManager alert = new AlertDialogManager();
					alert.showAlertDialog(getActivity(),getResources().getString(R.string.networkproblem), getResources().getString(R.string.nointernet), false);
				}
				if (error instanceof ServerError) {
					noData.setText(getResources().getString(R.string.servererror));
					AlertDialogManager alert = new AlertDialogManager();
					alert.showAlertDialog(getActivity(),getResources().getString(R.string.serverproblem), getResources().getString(R.string.genricerror), false);
				}
			}
		});
		// 10000 ms first timeout, up to 5 retries, default multiplier 1: each retry's timeout
		// grows by itself, giving 10, 20, 40, 80, 160 and 320 s in the worst case.
		myReq.setRetryPolicy(new DefaultRetryPolicy(10000, 5,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		myReq.setTag(TAG);
		queue.add(myReq);
	}
	
	/**
	 * Mails the address from the last OK reply through ACTION_SEND; EXTRA_EMAIL must be a String
	 * array, hence the one-element array.
	 */
	public void sendMailForHelp(){
		if(to!=null && !to.isEmpty()){
		String subject=getResources().getString(R.string.subject);
		String message=getResources().getString(R.string.messageformail);
		Intent email = new Intent(Intent.ACTION_SEND);
		email.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
		email.putExtra(Intent.EXTRA_SUBJECT, subject);
		email.putExtra(Intent.EXTRA_TEXT, message);
		//need this to prompts email client only
		email.setType("message/rfc822");
		startActivity(Intent.createChooser(email, "Choose an Email client :"));
		}
		// An empty address means the help data never loaded, so a network alert is shown instead.
		if(to==null || to.isEmpty()){
			AlertDialogManager alert = new AlertDialogManager();
			alert.showAlertDialog(getActivity(),getResources().getString(R.string.networkproblem), getResources().getString(R.string.nointernet), false);
		}
	}
	
	/**
	 * ACTION_CALL places the call directly rather than opening the dialer, using the mobile number
	 * from the last OK reply.
	 */
	public void callForHelp(){
		if(phoneno!=null && !phoneno.isEmpty()){
		Intent intent = new Intent(Intent.ACTION_CALL);
		intent.setData(Uri.parse("tel:" +phoneno));
		getActivity().startActivity(intent);
		}
		if(phoneno==null || phoneno.isEmpty()){
			AlertDialogManager alert = new AlertDialogManager();
			alert.showAlertDialog(getActivity(),getResources().getString(R.string.networkproblem), getResources().getString(R.string.nointernet), false);
		}
	}
	
	/**
	 * The local phoneno shadows the field, so this always dials the number saved under "emergency"
	 * in preferences, never the server's number.
	 */
	public void emergencyCall(){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(getActivity());
		String phoneno=prefs.getString("emergency",null);
		if(phoneno!=null && !phoneno.isEmpty()){
			Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:" +phoneno));
			startActivity(intent);
		}
		if(phoneno==null || phoneno.isEmpty()){
			AlertDialogManager alert = new AlertDialogManager();
			alert.showAlertDialog(getActivity(),getResources().getString(R.string.networkproblem), getResources().getString(R.string.nointernet), false);
		}
	}

}
