/*
 * Shows a rate card of day and night fares for a chosen city and car type. On creation it posts to
 * the city endpoint, fills the city spinner from the JSON "city" array and the car-type spinner
 * from a fixed list, then asks the rate endpoint for the selected pair. Each later selection in
 * either spinner repeats that rate request. A good reply writes the fixed distance, per-km, free
 * waiting and per-minute figures into a day set and a night set of text views, while network
 * errors, bad JSON, cancels and an "Error" reply reset them through setZeroValue. Separate
 * progress dialogs and request tags keep the city load and the rate load apart, so each can be
 * shown and cancelled on its own.
 */
package com.taldavo.carpooling.user;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RateCardFragment extends Fragment{
	
	/**
	 * Day figures: the fixed distance and its fare, the per-km rate after it, then the free
	 * waiting span and the per-minute rate after that.
	 */
	TextView  textfixKM,textfixRate,textAfterFixKM,textAfterFixKMRate,textFixWaiting,textWaitingFree,textwaitingTime,textAfterWaitingRate;
	
	/**
	 * Night counterparts, filled from the same distance and waiting values as the day set but with
	 * the night charges.
	 */
	TextView  textfixKMNight,textfixRateNight,textAfterFixKMNight,textAfterFixKMRateNight,textWaitingNight,textWaitingFreeNight,textwaitingTimeNight,txtAfterWaitingRateNight;
	/**
	 * Gets status text from the city load's error and cancel paths, and is hidden once a city
	 * reply arrives.
	 */
	TextView txtNoData;
	
	/**
	 * Made visible when the city reply arrives, whatever its content.
	 */
	LinearLayout ratecardLayout;
    /**
     * Covers only the city load; the rate load uses dialog, so dismissing one never hides the
     * other.
     */
    ProgressDialog progressDialog;  
	 Spinner citySpinner,cartypeSpinner;
	 
	 /**
	  * Fixed list, so the car-type spinner always has a selection once its adapter is set; the
	  * chosen text is posted as carType.
	  */
	 String[] cartype = { "Sedan", "Compact"};
	 /**
	  * Stays null until a city reply is parsed; setAdapter builds the city spinner from it.
	  */
	 String[] city;
	 
	 RequestQueue queue;
	    ProgressDialog dialog;
	    
	  
	   String cityResponse,rateCard;
	   /**
	    * Last selection, read by getParams when the rate request body is built.
	    */
	   String cityValue,carTypeValue;
	   
	    String cityURL = Utils.URL+"city.php";
	    String rateURL = Utils.URL+"RateCard.php";
	    
	    /**
	     * City requests use this tag and rate requests use TAG, so cancelAll on one leaves the
	     * other running.
	     */
	    String TAGCITY =RateCardFragment.class.getSimpleName();
	    String TAG = "RateCardFragment1";
	    
	    
	    /**
	     * The dialogs are built here because getAllCity shows one before any view exists; its
	     * reply callbacks then use views bound in onCreateView, so they rely on the reply arriving
	     * after the view is created.
	     */
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	    	
	    	super.onCreate(savedInstanceState);
	    	dialog = new ProgressDialog(getActivity());
	    	progressDialog = new ProgressDialog(getActivity());
	    	
	    	getAllCity(); 
	    }

	    @Override
	    public void onDestroy() {
	    	super.onDestroy();
	    	// Replies after this would reach a detached fragment.
	    	ApplicationController.getInstance().getRequestQueue().cancelAll(TAGCITY);
	    	ApplicationController.getInstance().getRequestQueue().cancelAll(TAG);
	    	// Dismissing here keeps a dialog that is still showing from outliving the activity
	    	// window.
	    	progressDialog.dismiss();
	    	dialog.dismiss();
	    }
	 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		 // attachToRoot is false because the fragment manager adds the returned view to the
		 // container itself.
		 View v = inflater.inflate(R.layout.rate_card, container, false);	
		 citySpinner =(Spinner)v.findViewById(R.id.spinnerCity);
		 cartypeSpinner=(Spinner)v.findViewById(R.id.spinnerCartype);
		 
		 ratecardLayout = (LinearLayout)v.findViewById(R.id.layoutCard);
		 
		 txtNoData =(TextView)v.findViewById(R.id.txtNoData);
		 
		// DAY
		 textfixKM = (TextView)v.findViewById(R.id.txtfixKM);
		 textfixRate = (TextView)v.findViewById(R.id.txtfixRate);
		 textAfterFixKM =(TextView)v.findViewById(R.id.txtAfterKM);
		 textAfterFixKMRate = (TextView)v.findViewById(R.id.txtAfterKMRate);
		 
		 textFixWaiting = (TextView)v.findViewById(R.id.txtWaiting);
		 textWaitingFree =(TextView)v.findViewById(R.id.txtWaitingFree);
		 textwaitingTime =(TextView)v.findViewById(R.id.txtwaitingTime);
		 textAfterWaitingRate = (TextView)v.findViewById(R.id.txtAfterWaitingRate);
		 
		 //NIGHT
		 
		 textfixKMNight = (TextView)v.findViewById(R.id.txtfixKMNight);
		 textfixRateNight =(TextView)v.findViewById(R.id.txtfixRateNight);
		 textAfterFixKMNight =(TextView)v.findViewById(R.id.txtAfterKMNight);
		 textAfterFixKMRateNight =(TextView)v.findViewById(R.id.txtAfterRateNight);
		 
		 textWaitingNight =(TextView)v.findViewById(R.id.txtWaitingNight);
		 textWaitingFreeNight =(TextView)v.findViewById(R.id.txtWaitingFreeNight);
		 textwaitingTimeNight =(TextView)v.findViewById(R.id.txtwaitingTimeNight);
		 txtAfterWaitingRateNight =(TextView)v.findViewById(R.id.txtAfterWaitingRateNight);
		 
		 citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				public void onItemSelected(AdapterView<?> parent, View view,
						int pos, long id) {

					// The name is only logged; setRate reads both spinners itself.
					String cityName = citySpinner.getItemAtPosition(pos)
							.toString();
					
					Log.d("cityName", cityName);
					setRate();

				}

				public void onNothingSelected(AdapterView<?> arg0) {

				}
			});
		 
		 
		 cartypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			   @Override
			   public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				   setRate();
			   }

			   @Override
			   public void onNothingSelected(AdapterView<?> arg0) {
			   }
			  });
		 
		 
		return v;
	}

	/**
	 * Shows the loading dialog, then posts to the city endpoint; the reply fills city and calls
	 * setAdapter, which starts the first rate load.
	 */
	public void getAllCity() {
         
        progressDialog.setMessage(getResources().getString(R.string.loadingmsg));
        progressDialog.show();
        // Back can cancel the load, but a touch outside cannot.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        
        // Cancelling drops every pending city request by tag and shows the no-data text instead.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				queue.cancelAll(TAGCITY);
				txtNoData.setText(getResources().getString(R.string.nodata));
			}
		});

         queue=ApplicationController.getInstance().getRequestQueue();
         
        StringRequest myReq = new StringRequest(Request.Method.POST,cityURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Hiding the progress dialog after all task complete.
                    	
                    	ratecardLayout.setVisibility(View.VISIBLE);
                        txtNoData.setVisibility(View.GONE);
                        progressDialog.dismiss();
                        // Inside the anonymous listener getClass() names the listener class, not
                        // the fragment.
                        String tag =getClass().getName();
                        Log.d(tag, response.toString());
                        Log.d(tag, response.toString());
                        
                        cityResponse =response.toString();
                        // An empty body skips parsing and falls through to the reset below.
                        if(cityResponse!=null&&!cityResponse.isEmpty()){
                        	JSONObject jobj;
							try {
								jobj = new JSONObject(cityResponse);								
								
								if(jobj!=null){
									
									// getJSONArray throws when "city" is missing, which lands in
									// the catch and leaves both spinners without adapters. For
									// {"city":["A","B"]} the loop gives city = {"A","B"}.
									JSONArray cityArray = jobj.getJSONArray("city");
									
									city = new String[cityArray.length()];
									
									for(int i=0;i<cityArray.length();i++){
										
										
										Log.d(tag,cityArray.getString(i));    									
										city[i]=cityArray.getString(i);
									}
									// Called only after city is filled, since the adapter is built
									// from it.
									setAdapter();
								}
							
							} catch (JSONException e) {
								e.printStackTrace();
							}
                        	
                        }                        
                        if(cityResponse==null||cityResponse.isEmpty()){
                        	
                        	setZeroValue();
                        	
                        }                        
                                            
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                   
                        System.out.println("Getting error"+error);
                        
                        // Each known error type sets the no-data text and shows its own alert; any
                        // other VolleyError only dismisses the dialog.
                        if (error instanceof TimeoutError) {
                  			   txtNoData.setText(getResources().getString(R.string.connectiontimeout));
							        AlertDialogManager alert =new AlertDialogManager();
							        alert.showAlertDialog(getActivity(),
							          getResources().getString(R.string.connectiontimeout),
							         getResources().getString(R.string.connectiontimeoutmessage), false);
							        
							        
                  			   }
                  			  if (error instanceof NoConnectionError) {
                  			   txtNoData.setText(getResources().getString(R.string.nointernet));
							        AlertDialogManager alert1 =new AlertDialogManager();
							        alert1.showAlertDialog(getActivity(),
							          getResources().getString(R.string.networkproblem),
							         getResources().getString(R.string.nointernet), false);
							        
                  			   }
                  			  if (error instanceof ServerError) {
                  			   txtNoData.setText(getResources().getString(R.string.servererror));
							   AlertDialogManager alert12 =new AlertDialogManager();
							        alert12.showAlertDialog(getActivity(),
							          getResources().getString(R.string.serverproblem),
							         getResources().getString(R.string.genricerror), false);        
                  			   }                   
                    }
                });
        
        
        // Volley's policy starts at a 10 s timeout, allows 5 retries, and with multiplier 1.0
        // doubles the timeout each retry: 10, 20, 40, 80, 160, 320 s, about 630 s in the worst
        // case.
        myReq.setRetryPolicy(new DefaultRetryPolicy(10000, 5, 1.0f));
        
        // Adding request to request queue
        myReq.setTag(TAGCITY);
        queue.add(myReq);
        
	}

	
	/**
	 * Binds the city list and the fixed car-type list, then loads the rate for the first
	 * selection. Setting adapters also makes the spinners report their first item once laid out,
	 * which can reach setRate again through the listeners.
	 */
	public void setAdapter() {
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),R.layout.simple_spinner_item, city);
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		citySpinner.setAdapter(adapter);
	
		ArrayAdapter<String> adaptercartype = new ArrayAdapter<String>(getActivity(),R.layout.simple_spinner_item, cartype);
		adaptercartype.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		cartypeSpinner.setAdapter(adaptercartype);
		setRate();
		
		
	
	}
	
	// Loads the rate card for the selected city and car type
	
	public void setRate() {
 
       // Shown on every call, and dismissed by the reply, the error path or the no-selection
       // branch at the end.
       dialog.setMessage(getResources().getString(R.string.loadingmsg));
       dialog.show();
       dialog.setCancelable(true);
       dialog.setCanceledOnTouchOutside(false);
       
       // Cancelling drops pending rate requests by tag and resets the card to placeholders.
       dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				queue.cancelAll(TAG);
				setZeroValue();
			}
		});
       
   	// getSelectedItem needs adapters on both spinners. setRate is reached only from setAdapter or
   	// from a spinner selection, both of which come after the adapters are set. An empty city list
   	// selects nothing, which leaves cityValue null for the check below.
   	cityValue =citySpinner.getSelectedItem()==null?null:citySpinner.getSelectedItem().toString();
   	carTypeValue =cartypeSpinner.getSelectedItem().toString();
   	
   	if(cityValue!=null&&!cityValue.isEmpty()&&carTypeValue!=null&&!carTypeValue.isEmpty()){
   		
        queue=ApplicationController.getInstance().getRequestQueue();
   		
       // Posts the selection as form fields; the reply listener parses the card and the error
       // listener resets it.
       StringRequest myReq = new StringRequest(Request.Method.POST,rateURL,
               new Response.Listener<String>() {
                   @Override
                   public void onResponse(String response) {
                       // Hiding the progress dialog after all task complete.
                   	
                       dialog.dismiss();
                       
                       String tag =getClass().getName();
                       Log.d(tag, response.toString());
                       rateCard =response.toString();
                       // A null body would already have thrown at toString above, so in practice
                       // only length decides this branch.
                       if(rateCard.length()>0&&rateCard!=null){
               			try {
               				JSONObject jobRateCard = new JSONObject(rateCard);
               				
               				if(jobRateCard!=null){
               					
               					// getString throws when "Response" is missing; the catch then
               					// resets the card.
               					String responseRateCard =jobRateCard.getString("Response");
           						
           						// Only "OK" fills the views and only "Error" resets them; any
           						// other value leaves them as they were.
           						if(responseRateCard.equalsIgnoreCase("OK")){
           							
           							// getString returns a nested object as its JSON text, so
           							// ResponseType may be either an object or a string holding
           							// JSON; both are parsed again here.
           							String responseType = jobRateCard.getString("ResponseType");
           							Log.d("CARD",responseType);
           						JSONObject jobResponseType =new JSONObject(responseType);
           						
           						String day_charge =jobResponseType.getString("day_charge");
								String night_charge =jobResponseType.getString("night_charge");
								String minimum_distance =jobResponseType.getString("minimum_distance");
								String minimum_wait_time =jobResponseType.getString("minimum_wait_time");
								String waiting_charge_day =jobResponseType.getString("waiting_charge_day");
								String waiting_charge_night =jobResponseType.getString("waiting_charge_night");
								String fix_charges_day =jobResponseType.getString("fix_charges_day");
								String fix_charges_night =jobResponseType.getString("fix_charges_night");
								
								/* DAY */
															
							textfixKM.setText("First "+minimum_distance+" km");
							textfixRate.setText(fix_charges_day+" points ");
															
														
							textAfterFixKM.setText("After "+minimum_distance +" km");
							textAfterFixKMRate.setText(day_charge+" points/km");
																						
							textFixWaiting.setText("First "+minimum_wait_time+" min waiting");
							// Waiting up to minimum_wait_time is shown as free, and the per-minute
							// charge applies after it.
							textWaitingFree.setText("FREE");
							textwaitingTime.setText("After "+minimum_wait_time+" min");
							
							textAfterWaitingRate.setText(waiting_charge_day+" points/min");									
											
							/* NIGHT */																				 
									 
								textfixKMNight.setText("First "+minimum_distance+" km");
								textfixRateNight.setText(fix_charges_night+" points ");																
																
								textAfterFixKMNight.setText("After "+minimum_distance +" km");
								textAfterFixKMRateNight.setText(night_charge+" points/km");
										
								textWaitingNight.setText("First "+minimum_wait_time+" min waiting");						
								textWaitingFreeNight.setText("FREE");
								textwaitingTimeNight.setText("After "+minimum_wait_time+" min");
								txtAfterWaitingRateNight.setText(waiting_charge_night+" points/min");
           						}
           						if(responseRateCard.equalsIgnoreCase("Error")){
           							
           							setZeroValue();
           							
           						}
               				}
               			} catch (JSONException e) {
								e.printStackTrace();
								setZeroValue();
							}
                       }
               			
                       
                       // An empty body resets the card, since the parse branch above is skipped
                       // for it.
                       if(rateCard==null||rateCard.length()<1){
                       	
                       	setZeroValue();
                       	
                       }
                       
                       
                   }
               },
               new Response.ErrorListener() {
                   @Override
                   public void onErrorResponse(VolleyError error) {
                       dialog.dismiss();
                       setZeroValue();
                       
                       if (error instanceof TimeoutError) {
							        AlertDialogManager alert =new AlertDialogManager();
							        alert.showAlertDialog(getActivity(),
							          getResources().getString(R.string.connectiontimeout),
							         getResources().getString(R.string.connectiontimeoutmessage), false);
                 			   }
                 			  if (error instanceof NoConnectionError) {
							        AlertDialogManager alert1 =new AlertDialogManager();
							        alert1.showAlertDialog(getActivity(),
							          getResources().getString(R.string.networkproblem),
							         getResources().getString(R.string.nointernet), false);
                 			   }
                 			  if (error instanceof ServerError) {
							        AlertDialogManager alert2 =new AlertDialogManager();
							        alert2.showAlertDialog(getActivity(),
							          getResources().getString(R.string.serverproblem),
							         getResources().getString(R.string.genricerror), false);
                 			   }                   
                   }
               }){
       	
               // Volley calls this when it builds the body, so the fields are read then, not when
               // the request was created.
               @Override
   			protected Map<String, String> getParams() throws AuthFailureError {
   				Map<String, String> params = new HashMap<String, String>();
   				params.put("city",cityValue);
   				params.put("carType",carTypeValue);
   				return params;
   			}
       
               
       };
       // Same policy as the city load: 10 s first timeout, 5 retries, doubling each time.
       myReq.setRetryPolicy(new DefaultRetryPolicy(10000, 5, 1.0f));
       
       // Adding request to request queue
       myReq.setTag(TAG);
       queue.add(myReq);
       
}
   	// Reached when no request was sent, so the dialog shown at the top is dismissed here and the
   	// card reset.
   	if(cityValue==null||cityValue.isEmpty()||carTypeValue==null||carTypeValue.isEmpty()){
   		
   		dialog.dismiss();
   		setZeroValue();
   		
   	}
}
	
	
	/**
	 * Shows an error alert every time it runs, including after the user cancels a load, and writes
	 * placeholder strings into both sets of views.
	 */
	public void setZeroValue() {
		
		AlertDialogManager alert =new AlertDialogManager();
        alert.showAlertDialog(getActivity(),getResources().getString(R.string.error),getResources().getString(R.string.nodata), false);
        
        /* DAY */
        textfixKM.setText(getResources().getString(R.string.first_0_km));
        textfixRate.setText(getResources().getString(R.string.points));
        textAfterFixKM.setText(getResources().getString(R.string.after_0_km));
        textAfterFixKMRate.setText(getResources().getString(R.string.points_km));
        textFixWaiting.setText(getResources().getString(R.string.first_0_min_waiting));
        // The free-waiting field gets a literal "0" instead of "FREE".
        textWaitingFree.setText("0");
        textwaitingTime.setText(getResources().getString(R.string.after_0_min));
        textAfterWaitingRate.setText(getResources().getString(R.string.points_min));
        
        /* NIGHT */
        textfixKMNight.setText(getResources().getString(R.string.first_0_km));
        textfixRateNight.setText(getResources().getString(R.string.points));
        textAfterFixKMNight.setText(getResources().getString(R.string.after_0_km));
        textAfterFixKMRateNight.setText(getResources().getString(R.string.points_km));
        textWaitingNight.setText(getResources().getString(R.string.first_0_min_waiting));
        textFixWaiting.setText(getResources().getString(R.string.first_0_min_waiting));
        textWaitingFreeNight.setText("0");
        textwaitingTimeNight.setText(getResources().getString(R.string.after_0_min));
        txtAfterWaitingRateNight.setText(getResources().getString(R.string.points_min));

	}

	
}
