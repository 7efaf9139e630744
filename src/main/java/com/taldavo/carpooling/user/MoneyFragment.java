/*
 * Shows the signed-in user's account balance. Creating the view POSTs the "userid" stored in the
 * default shared preferences to the account details endpoint. On an OK reply it parses the nested
 * "ResponseType" JSON and prints "available_balance" with two decimals followed by " points". The
 * progress bar stays up until an outcome arrives. Errors, empty replies and bad JSON swap the bar
 * for txtNoData, with an alert for timeout, no-connection and server errors.
 */
package com.taldavo.carpooling.user;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import com.taldavo.carpooling.R;
import com.taldavo.carpooling.Utils;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MoneyFragment extends Fragment{
	
	LinearLayout moneyLayout;
	TextView txtMoney,txtNoData;
	ProgressBar progressBar;
	SharedPreferences preferences=null;
	/**
	 * SessionUserid is set in getMoney before the request is queued; getParams reads it later,
	 * when Volley builds the request body.
	 */
	String SessionUserid,jsonoMoneyResponse;
	String moneyURL=Utils.URL+"accountDetails.php";
	RequestQueue queue;
	String TAG="MoneyFragment";
	
	

	/**
	 * Starts the balance fetch every time the view is created; the spinner is visible until a
	 * reply or an error hides it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.money_fragment, container,false);
		moneyLayout=(LinearLayout) v.findViewById(R.id.moneyLayout);
		txtMoney=(TextView) v.findViewById(R.id.txtMoney);
		progressBar=(ProgressBar) v.findViewById(R.id.progressBar2);
		txtNoData=(TextView) v.findViewById(R.id.txtNoData);
		getMoney();
		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Replies after this would reach a detached fragment.
		ApplicationController.getInstance().getRequestQueue().cancelAll(TAG);
	}
	
	/**
	 * Reads the user id, builds a tagged POST with that id as its only parameter, and queues it on
	 * the shared application queue.
	 */
	public void getMoney(){
		preferences=PreferenceManager.getDefaultSharedPreferences(getActivity()); 
		SessionUserid=preferences.getString("userid", null);
		queue=ApplicationController.getInstance().getRequestQueue();
		StringRequest myReq=new StringRequest(Request.Method.POST, moneyURL, new Response.Listener<String>(){
			@Override
			public void onResponse(String response) {
				String TAG=getClass().getName();
				Log.d(TAG, response.toString());
				Log.d(TAG, response.toString());
				jsonoMoneyResponse=response.toString();
				// Only a non-empty reply is parsed; an empty one is handled by the check after the
				// try block.
				if(jsonoMoneyResponse.length()>0 && jsonoMoneyResponse!=null){
					try{
						JSONObject jsonMoneyObject=new JSONObject(jsonoMoneyResponse);
						if(jsonMoneyObject!=null){
							String responseCheck=jsonMoneyObject.getString("Response");
							if(responseCheck.equalsIgnoreCase("OK")){
								progressBar.setVisibility(View.GONE);
								moneyLayout.setVisibility(View.VISIBLE);
								// getString returns the JSON text of the nested value, so it is
								// parsed a second time to reach the account fields.
								String moneyResponseType=jsonMoneyObject.getString("ResponseType");
								JSONObject objResponseType=new JSONObject(moneyResponseType);
								// Both keys must be present: a missing one throws JSONException,
								// and the generic error text is shown instead of a balance.
								objResponseType.getString("account_id");
								objResponseType.getString("account_name");
								String availablebalance=objResponseType.getString("available_balance");
								// For example, "1234.5" becomes "1234.50 points" and "0" becomes
								// "0.00 points", since "#0.00" keeps one integer digit and exactly
								// two decimals.
								DecimalFormat twoDForm = new DecimalFormat("#0.00");
								txtMoney.setText(twoDForm.format(Double.parseDouble(availablebalance))+" points");
							}
							// An Error reply shows txtNoData with its layout text and raises no
							// alert.
							if(responseCheck.equalsIgnoreCase("Error")){
								progressBar.setVisibility(View.GONE);
								txtNoData.setVisibility(View.VISIBLE);
							}
						}
					}catch (final JSONException e) {
						e.printStackTrace();
						progressBar.setVisibility(View.GONE);
						txtNoData.setVisibility(View.VISIBLE);
						txtNoData.setText(getResources().getString(R.string.genricerror));
					}
				}
				if(jsonoMoneyResponse==null || jsonoMoneyResponse.isEmpty()){
					progressBar.setVisibility(View.GONE);
					txtNoData.setVisibility(View.VISIBLE);
					txtNoData.setText(getResources().getString(R.string.genricerror));
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d("MoneyFragment", "Getting error" + error);
				// Every failure hides the spinner and shows the placeholder; only the three error
				// types below also raise an alert.
				progressBar.setVisibility(View.GONE);
				txtNoData.setVisibility(View.VISIBLE);
				if (error instanceof TimeoutError) {
					AlertDialogManager alert = new AlertDialogManager();
					alert.showAlertDialog(getActivity(),getResources().getString(R.string.connectiontimeout), getResources().getString(R.string.connectiontimeoutmessage), false);
				}
				if (error instanceof NoConnectionError) {
					AlertDialogManager alert = new AlertDialogManager();
					alert.showAlertDialog(getActivity(),getResources().getString(R.string.networkproblem), getResources().getString(R.string.nointernet), false);
				}
				if (error instanceof ServerError) {
					AlertDialogManager alert = new AlertDialogManager();
					alert.showAlertDialog(getActivity(),getResources().getString(R.string.serverproblem), getResources().getString(R.string.genricerror), false);
				}
			}
		}){
				// The form body carries the single key "userid", taken from preferences in
				// getMoney.
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> params = new HashMap<String, String>();
					params.put("userid", SessionUserid);
					return params;
					}
	   	};
		// Same policy as the help request: 10 s first timeout and 5 retries, each one doubling the
		// previous timeout.
		myReq.setRetryPolicy(new DefaultRetryPolicy(10000, 5,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		myReq.setTag(TAG);
		queue.add(myReq);
		}
	
}
