/*
 * Shows the signed-in user's profile and lets the user edit name, phone and address. On view
 * creation it binds the widgets and reads the stored userid from the default SharedPreferences. It
 * then posts that id to userProfile.php, whose reply fills the fields and loads the profile image,
 * while failures swap the data layout for an error view. The update row validates the input and
 * posts the edited values to updateUserinformation.php, whose reply either reopens the profile
 * screen or signs the user out. Both requests share the myReq, queue and dialog fields and carry
 * the same tag so that onDestroy can cancel them.
 */
package com.taldavo.carpooling;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.taldavo.carpooling.user.UserProfileActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own click listener for the two action rows, so onClick tells them apart by
 * view id.
 */
public class UserDetailsFragment extends Fragment implements View.OnClickListener{
	public static final String ARG_PLANET_NUMBER = "planet_number";
	TextView emailaddress,  gender, designation, company,hobbies,language;
	EditText addrres,contactnumber,username;
	ImageView imageView;
	LinearLayout emptyview,datalayout;
LinearLayout changepassword,updatedetails;
	StringRequest myReq;
	RequestQueue queue;
	String SessionUserid;
	ProgressDialog dialog;
	/**
	 * Built once when the fragment instance is created, from whatever Utils.URL holds at that
	 * moment.
	 */
	String url=Utils.URL+"userProfile.php";
	TextView errortv=null;
	SharedPreferences preferences=null;
	/**
	 * Tag set on both the fetch and the update request, so that onDestroy can cancel everything
	 * queued under it.
	 */
	String TAG="UserDetailsFragment";
	 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup,
	        Bundle savedInstanceState) {
				 View rootView = inflater.inflate(R.layout.activity_profiledetails, viewGroup, false);
				 // The dialog is indeterminate and can be cancelled by the user; otherwise it
				 // stays up until a success callback or a handled error closes it.
				 dialog = ProgressDialog.show(getActivity(), null, getString(R.string.loadingmsg), true, true);
		 emailaddress=(TextView) rootView.findViewById(R.id.emailaddresstv);
		 addrres=(EditText) rootView.findViewById(R.id.address);
		 
		 gender=(TextView) rootView.findViewById(R.id.gender);
		 company=(TextView) rootView.findViewById(R.id.usercompany);
		 designation=(TextView) rootView.findViewById(R.id.userdesgination);
		 hobbies=(TextView) rootView.findViewById(R.id.hobbies);
		 errortv=(TextView) rootView.findViewById(R.id.error);
		 language=(TextView) rootView.findViewById(R.id.languages);
		 imageView=(ImageView)rootView.findViewById(R.id.Profileimage);
		 username=(EditText) rootView.findViewById(R.id.username);
		 contactnumber=(EditText) rootView.findViewById(R.id.userphonenumber);
		 emptyview=(LinearLayout) rootView.findViewById(R.id.emptyview);
		 datalayout =(LinearLayout)rootView.findViewById(R.id.datalayout);
		 // Both action rows route their clicks to onClick below.
		 changepassword=(LinearLayout) rootView.findViewById(R.id.changepassword);
		 changepassword.setOnClickListener(this);
		 updatedetails=(LinearLayout) rootView.findViewById(R.id.updatedetails);
		 updatedetails.setOnClickListener(this);
			preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
			// This is null when no userid has been stored. It is read before fetchdetails so that
			// getParams has a value to send.
			SessionUserid=preferences.getString("userid", null);
			// Must run after every view lookup, because the response and error callbacks write
			// straight into these fields.
			fetchdetails();
			return rootView;
	    }

	
	
	
	void fetchdetails()
	{
		// Application-wide queue: the request runs off the main thread, and Volley delivers both
		// listeners back on the main thread, where touching views is allowed.
		queue = ApplicationController.getInstance().getRequestQueue();
		myReq = new StringRequest(Method.POST, url,
		                                        new Response.Listener<String>() 
		                                        {
		                                            @Override
		                                            public void onResponse(String response) {
		                                               
		                                                // The body is passed on unchanged. An empty body
		                                                // still reaches Parsedata, which then only shows the
		                                                // data layout.
		                                                Parsedata(response.toString());
		                                            }
		                                        }, 
		                                        new Response.ErrorListener() 
		                                        {
		                                            @Override
		                                            public void onErrorResponse(VolleyError error) {

		                                          	    // The three checks are separate ifs on the error
		                                          	    // type, so any other VolleyError subtype skips all
		                                          	    // of them and reaches only the log line.
		                                          	    if ( error instanceof TimeoutError) {
		                                          	    							Log.w("", "Time out ");
		                                          	    					errortv.setText(getString(R.string.connectiontimeout));
		                                          								datalayout.setVisibility(View.GONE);
		                                          								emptyview.setVisibility(View.VISIBLE);
		                                          								dialog.dismiss();
		                                          	    							
		                                          	          					
		                                          	    					}if ( error instanceof NoConnectionError) {
		                                          	    				          Toast.makeText(getActivity(),getString(R.string.nointernet), Toast.LENGTH_LONG).show();
		                                          	    				        try {
		                                          								// With DefaultRetryPolicy this raises the attempt
		                                          								// count and grows the timeout. Once no attempts are
		                                          								// left it throws the error back, and here that is
		                                          								// only printed.
		                                          								myReq.getRetryPolicy().retry(error);
		                                          							} catch (VolleyError e) {
		                                          								e.printStackTrace();
		                                          							}
		                                          	    				      errortv.setText("No Internet connection");
		                                          						datalayout.setVisibility(View.GONE);
		                                          						emptyview.setVisibility(View.VISIBLE);
		                                          						dialog.dismiss();
		                                          	    										}
		                                          					if ( error instanceof ServerError) {
		                                         	    				          Toast.makeText(getActivity(),getString(R.string.servererror), Toast.LENGTH_LONG).show();
		                                         	    				        try {
		                                         								myReq.getRetryPolicy().retry(error);
		                                         							} catch (VolleyError e) {
		                                         								e.printStackTrace();
		                                         							}
		                                         						datalayout.setVisibility(View.GONE);
		                                         						emptyview.setVisibility(View.VISIBLE);
		                                         					      errortv.setText(getString(R.string.servererror));
		                                         						dialog.dismiss();
		                                         	    										}
		                                          	    				Log.w("", "Getting Error.. "+error);
		                                            
		                                            }
		                                        })
		{
		    @Override
		    protected Map<String, String> getParams() throws AuthFailureError 
		    {
		        // Volley calls getParams when it builds the POST body, so SessionUserid is read at
		        // send time rather than when the request object is made.
		        Map<String, String>  params = new HashMap<String, String>();  
		        params.put("user_id",SessionUserid);
		     
		       
		        return params;  
		    }

		};
		// 10 s initial timeout, up to 5 retries, backoff multiplier 1.0. Each retry adds the
		// current timeout times 1.0, so the timeout doubles: 10, 20, 40, 80, 160, then 320 s.
		myReq.setRetryPolicy(new DefaultRetryPolicy(10*1000, 5, 1.0f));
		myReq.setTag(TAG);
		queue.add(myReq);
	}
	
/**
 * Fills the form from a flat JSON object. Each getString throws JSONException when its key is
 * absent, which skips the remaining fields and the image, while fields already set keep their new
 * text.
 */
void Parsedata(String jsonobject){
	if(jsonobject!=null && jsonobject.length()>0){
		 JSONObject object;
		try {
			object = new JSONObject(jsonobject);
			username.setText(object.getString("username"));
			emailaddress.setText(object.getString("user_email_address"));
			contactnumber.setText(object.getString("user_contact_number"));
			addrres.setText(object.getString("address"));
			gender.setText(object.getString("user_gender"));
			company.setText(object.getString("user_comapany_name"));
			designation.setText(object.getString("user_designation"));
			hobbies.setText(object.getString("user_hobbies"));
			
			//Image
			ImageLoader imageLoader=ApplicationController.getImageLoader();
			// Shows ic_launcher while the image loads and error_image if the load fails.
			imageLoader.get(object.getString("user_image"), ImageLoader.getImageListener(imageView,
					 R.drawable.ic_launcher, R.drawable.error_image));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	// Runs after the parse attempt whatever its outcome (parsed, JSONException or empty body), so
	// the data layout replaces the error view and the loading dialog closes.
	datalayout.setVisibility(View.VISIBLE);
	emptyview.setVisibility(View.GONE);
	dialog.dismiss();
}	

@Override
public void onClick(View v) {
	switch (v.getId()) {
	case R.id.updatedetails:
		updateinfo();
		
		break;

	case R.id.changepassword:
		// Opens the password screen on top of the current activity, which stays in the back stack.
		getActivity().startActivity(new Intent(getActivity(), ChangeUserPwdActivity.class));
		break;
	default:
		break;
	}
	
}




/**
 * Checks the fields in order and stops at the first failure, marking only that field. A
 * 3-character name gets the name error even if the phone is also too short. Lengths are taken
 * after trim, so "  abc  " counts as 3.
 */
void updateinfo(){
	String stusername=username.getText().toString().trim();
	String stphonenumber=contactnumber.getText().toString().trim();
	String staddress=addrres.getText().toString().trim();
	if(stusername.length()<7){
		username.setError(getString(R.string.user_name_validation));
	}else if(stphonenumber.length()<10){
		contactnumber.setError(getString(R.string.user_phonenumer_validation));
	}else if(staddress.length()<1){
		addrres.setError(getString(R.string.address_validation));
	}else{
		// Replaces the dialog field, so the update's callbacks dismiss this dialog rather than
		// the loading one.
		dialog = ProgressDialog.show(getActivity(), null, getString(R.string.update_msg), true, true);
		updatedetails(stusername,stphonenumber,staddress);
	   }
	
}


//////////// update details on the server

void updatedetails(final String username,final String phone,final String address)
{
	// Unlike the profile URL field, this URL is built again on every call.
	String updationurl=Utils.URL+"updateUserinformation.php";
	queue = ApplicationController.getInstance().getRequestQueue();
	myReq = new StringRequest(Method.POST, updationurl,
	                                        new Response.Listener<String>() 
	                                        {
	                                            @Override
	                                            public void onResponse(String response) {
	                                               
	                                            	Log.w("", ""+response.toString());
	                                            	// Dismissed before any parsing, so the dialog closes
	                                            	// even when the reply is empty or not valid JSON.
	                                            	dialog.dismiss();
	                        					if (response.toString().length() > 0 && response != null) {
	                        						try {
	                        							JSONObject jsonObject = new JSONObject(response.toString());
	                        							String Result = jsonObject.getString("Response");
	                        							// ResponseType is shown as a toast for every reply
	                        							// that parses, whatever Response holds.
	                        							Toast.makeText(getActivity(), jsonObject.getString("ResponseType"), Toast.LENGTH_LONG).show();
	                        							if (Result.equalsIgnoreCase("ok")) {
	                        								
	                        								// After an ok reply, unupdate picks the next step.
	                        								// "false" reopens UserProfileActivity and finishes
	                        								// this activity, and "true" signs the user out. Any
	                        								// other value leaves the screen as it is.
	                        								if(jsonObject.getString("unupdate").equals("false")){
	                        									startActivity(new Intent(getActivity(),UserProfileActivity.class));
	                        									getActivity().finish();
	                        								}
	                        								if(jsonObject.getString("unupdate").equals("true")){
	                        									signoutfromapp();
	                        								}
	                        							}
	                        							

	                        						} catch (JSONException e) {
	                        							e.printStackTrace();
	                        						}
	                        					}
	                                            	
	                                            	}
	                                        }, 
	                                        new Response.ErrorListener() 
	                                        {
	                                            @Override
	                                            public void onErrorResponse(VolleyError error) {

	                                          	    // Unlike the fetch error handler, these branches
	                                          	    // keep the edited form visible and show the error
	                                          	    // view beside it.
	                                          	    if ( error instanceof TimeoutError) {
	                                          	    							errortv.setText(getString(R.string.connectiontimeout));
	                                          	          						datalayout.setVisibility(View.VISIBLE);
	                                          	          						emptyview.setVisibility(View.VISIBLE);
	                                          	          						dialog.dismiss();
	                                          	    					}	if ( error instanceof NoConnectionError) {
	                                          	    				          Toast.makeText(getActivity(),getString(R.string.nointernet), Toast.LENGTH_LONG).show();
	                                          	    				        try {
	                                         								myReq.getRetryPolicy().retry(error);
	                                         							} catch (VolleyError e) {
	                                         								e.printStackTrace();
	                                         							}
	                                          	    				      	errortv.setText(getString(R.string.nointernet));
	                                          	    			datalayout.setVisibility(View.VISIBLE);
	                                          	    					emptyview.setVisibility(View.VISIBLE);
	                                          	    					dialog.dismiss();
	                                          	    										}
	                                          					if ( error instanceof ServerError) {
	                                         	    				          Toast.makeText(getActivity(),getString(R.string.servererror), Toast.LENGTH_LONG).show();
	                                         	    				        try {
	                                         								myReq.getRetryPolicy().retry(error);
	                                         							} catch (VolleyError e) {
	                                         								e.printStackTrace();
	                                         							}
	                                         							 datalayout.setVisibility(View.VISIBLE);
	                                         	          					emptyview.setVisibility(View.VISIBLE);
	                                         	          				errortv.setText(getString(R.string.servererror));
	                                         	          				dialog.dismiss();
	                                         	    										}
	                                          	    				Log.w("", "Getting Error.. "+error);
	                                            
	                                            }
	                                        })
	{
	    @Override
	    protected Map<String, String> getParams() throws AuthFailureError 
	    {
	        Map<String, String>  params = new HashMap<String, String>();  
	        // The name, phone and address are the trimmed strings captured when updatedetails was
	        // called, not values read again from the EditTexts.
	        params.put("user_id",SessionUserid);
	        params.put("username",username);
	        params.put("contactnumber", phone);
	        params.put("address", address);
	        return params;  
	    }

	};
	// Same policy as the fetch: a 10 s timeout that doubles on each of up to 5 retries.
	myReq.setRetryPolicy(new DefaultRetryPolicy(10*1000, 5, 1.0f));
	myReq.setTag(TAG);
	queue.add(myReq);
}

@Override
public void onDestroy() {
	super.onDestroy();
	// Cancels any pending fetch or update carrying this tag, so their listeners are not delivered
	// after the fragment is gone.
	ApplicationController.getInstance().getRequestQueue().cancelAll(TAG);
	dialog.dismiss();
}

//Signout
void signoutfromapp(){
	// Only the saved password is removed; userid and every other preference stay in place.
	preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
	SharedPreferences.Editor editor=preferences.edit();
	editor.remove("password");
	editor.commit();
		// CLEAR_TOP removes any activities above an existing LoginActivity in the task, and the
		// current activity is then finished as well.
		startActivity(new Intent(getActivity(), LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		getActivity().finish();
	
	
}
}
