/*
 * Shows the signed-in user's vehicle details. On view creation it binds the text views and a
 * ViewFlipper holding two images with next and previous buttons. It then reads userid from the
 * default SharedPreferences and posts it to vehicleDetails.php. The reply fills the text views and
 * loads both images. The loading dialog opened in onCreateView is closed by Parsedata or by the
 * no-connection and server error branches.
 */
package com.taldavo.carpooling;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleDetails extends Fragment {
	TextView vehiclemodel,vehicleseats,vehicletype,vehicleAcornonAc,vehiclenumber;
	StringRequest myReq;
	RequestQueue queue;
	  private float lastX;
      private ViewFlipper viewFlipper;
      ImageView next,previous;
      ImageView image1,image2;
      ProgressDialog dialog; 
      SharedPreferences preferences=null;
  	 String SessionUserid;
  	 /**
  	  * Built from Utils.URL when the fragment instance is created.
  	  */
  	 String url=Utils.URL+"vehicleDetails.php";

	 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup,
	        Bundle savedInstanceState) {
				 View rootView = inflater.inflate(R.layout.activity_vehicledetails, viewGroup, false);
				 dialog = ProgressDialog.show(getActivity(), null, getString(R.string.loadingmsg), true, true);
		 viewFlipper = (ViewFlipper)rootView.findViewById(R.id.view_flipper);          	
		   vehicletype=(TextView)rootView.findViewById(R.id.cartype);
		   vehicleseats=(TextView)rootView.findViewById(R.id.seats);
		   vehiclenumber=(TextView)rootView.findViewById(R.id.carnumber);
		   vehiclemodel=(TextView)rootView.findViewById(R.id.model);
		   vehicleAcornonAc=(TextView)rootView.findViewById(R.id.acornonac);
		   
		   next=(ImageView)rootView.findViewById(R.id.next);
		   image1=(ImageView)rootView.findViewById(R.id.imageView1);
		   image2=(ImageView)rootView.findViewById(R.id.imageView2);
		       // ViewFlipper wraps around, so next on the last image shows the first one and
		       // previous on the first shows the last.
		       next.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					viewFlipper.showNext();
					
				}
			});
		   previous=(ImageView)rootView.findViewById(R.id.previous);
		       previous.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				viewFlipper.showPrevious();
				
			}
		});
		   
		   
		       preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		   	  SessionUserid=preferences.getString("userid", null);
		   	// Called last, so the views and SessionUserid that the callbacks use are already set.
		   	fetchdetails();

					return rootView;
	 }
	 
	 void fetchdetails()
		{

			// //////////Passing Data to Volly /////////////
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("user_id", SessionUserid);
			// /////////////// Passing Data to Volly ////////////
			queue = ApplicationController.getInstance().getRequestQueue();
			myReq = new StringRequest(Method.POST, url, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					Parsedata(response.toString());
					
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {

					// A timeout is only logged here; the no-connection and server branches also
					// show a toast and close the dialog.
					if (error instanceof TimeoutError) {
						Log.w("", "Time out ");
						
					}
					if (error instanceof NoConnectionError) {
						Toast.makeText(getActivity(), getString(R.string.nointernet), Toast.LENGTH_LONG).show();
						try {
							// Advances the DefaultRetryPolicy attempt count and timeout. When no
							// attempts remain it throws the error, which is printed.
							myReq.getRetryPolicy().retry(error);
						} catch (VolleyError e) {
							e.printStackTrace();
						}
						dialog.dismiss();
					}
					if (error instanceof ServerError) {
						Toast.makeText(getActivity(), getString(R.string.servererror), Toast.LENGTH_LONG).show();
						try {
							myReq.getRetryPolicy().retry(error);
						} catch (VolleyError e) {
							e.printStackTrace();
						}
						dialog.dismiss();
					}
					Log.w("", "Getting Error.. " + error);

				}
			}) {
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> params = new HashMap<String, String>();
					// Read when Volley builds the body, so the userid stored during onCreateView
					// is what gets posted.
					params.put("user_id", SessionUserid);
					return params;
				}

			};
			// 10 s timeout that doubles on each of up to 5 retries. No tag is set on this request,
			// so a cancelAll by tag does not reach it.
			myReq.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 5, 1.0f));
			queue.add(myReq);
		}
	 /**
	  * Expects an object with Response set to "ok" and a nested vehicle object; any other Response
	  * value leaves the views untouched. A missing key throws JSONException and stops at that
	  * field.
	  */
	 void Parsedata(String jsonobject) {
		 if (jsonobject != null && jsonobject.length() > 0) {
				JSONObject object;
				try {
					object = new JSONObject(jsonobject);
					if(object.getString("Response").equalsIgnoreCase("ok")){
						JSONObject vehicleobject=object.getJSONObject("vehicle");
						vehicletype.setText(vehicleobject.getString("vehicle_type"));
						vehicleseats.setText(vehicleobject.getString("number_of_seats"));
						vehiclemodel.setText(vehicleobject.getString("vehicle_model"));
						
						vehicleAcornonAc.setText(vehicleobject.getString("Ac_type"));
						vehiclenumber.setText(vehicleobject.getString("vehicle_number"));
						
						
						//imagelists
						ImageLoader imageLoader = ApplicationController.getImageLoader();
						// Each image shows ic_launcher while loading and error_image if its load
						// fails.
						imageLoader.get(vehicleobject.getString("image1"),
								ImageLoader.getImageListener(image1, R.drawable.ic_launcher, R.drawable.error_image));
						imageLoader.get(vehicleobject.getString("image2"),
								ImageLoader.getImageListener(image2, R.drawable.ic_launcher, R.drawable.error_image));
						
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		 // Reached after any parse outcome, including an empty body, so the dialog closes whenever
		 // a success reply arrives.
		 dialog.dismiss();
		}
}
