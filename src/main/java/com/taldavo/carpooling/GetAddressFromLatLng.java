/*
 * Reverse-geocodes one LatLng into an Address on an AsyncTask worker thread. doInBackground first
 * asks the platform Geocoder for a single match; on IOException it calls getAddressFromGoogle,
 * which queues a Volley request to Google's geocoding web service and blocks the worker on lock
 * until a listener sets answered. A non-null Address is always returned: when nothing is found, an
 * empty Address for the default locale.
 */
package com.taldavo.carpooling;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAddressFromLatLng extends AsyncTask<LatLng, Void, Address> {

	Context context;
	Geocoder geoCoder;
	/**
	 * Shared between doInBackground and onPostExecute; null until a lookup succeeds.
	 */
	Address bestMatch;
	/**
	 * getAddressFromGoogle waits on this lock until a Volley listener sets answered and calls
	 * notifyAll.
	 */
	private Object lock=new Object();// synchronisation
	/**
	 * Guarded by lock; each of the three listener outcomes (parsed, parse error, network error)
	 * sets it, so the wait ends in every case.
	 */
	private boolean answered=false;
	 RequestQueue mrequestQueue;
	 /**
	  * Written by the Volley response listener and read by the waiting thread after it is
	  * released; it stays null when no result arrives.
	  */
	 String googleAddress=null;
	
	public GetAddressFromLatLng(Context _context) {
		context = _context;
		geoCoder= new Geocoder(context);
		// Uses the app-wide Volley queue held by ApplicationController.
		mrequestQueue= ApplicationController.getInstance().getRequestQueue();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Address doInBackground(LatLng... latLng) {
		
		Log.w("", "running in "+this.getClass().getName());
		
		try {
			// For a null first argument bestMatch stays null and becomes the empty Address below.
			if(latLng[0]!=null) {
				List<Address> addresses = geoCoder.getFromLocation(latLng[0].latitude, latLng[0].longitude, 1);
		
				bestMatch = (addresses == null || addresses.isEmpty()) ? null : addresses.get(0);
			}
		}catch (IOException e) {
				  // Falls back only on IOException; the query text is "lat,lng", e.g.
				  // "12.5,77.25".
				  bestMatch=getAddressFromGoogle(""+latLng[0].latitude+","+latLng[0].longitude);
			}
			if(bestMatch==null){
			  bestMatch = new Address(Locale.getDefault());
			}
		
		return bestMatch;
	}

	@Override
	protected void onPostExecute(Address result) {

		try{
			bestMatch.getAddressLine(0);
		}catch(NullPointerException NPE){
			
			context.getString(R.string.address_error);
		}
		
		super.onPostExecute(result);

	}
	
	
	
	Address getAddressFromGoogle(String addresslatLatLng){
		Log.w("","Passing location data to google"+addresslatLatLng.toString());
		final String googlUrl="http://maps.googleapis.com/maps/api/geocode/json?latlng="+addresslatLatLng.trim()+"&sensor=true";
		
		// The new thread only queues the request; the calling thread waits for the answer below.
		Thread job= new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(googlUrl,null,new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
					
						
						try {
							JSONObject json=new JSONObject(response.toString());
						JSONArray jsonArray=json.getJSONArray("results");
						
						// Only index 0 is read, so googleAddress is the first result's
						// formatted_address; an empty results array leaves it null.
						for(int index =0;index<jsonArray.length();index++){
							JSONObject resultObjects;
							if(index == 0){
								resultObjects=jsonArray.getJSONObject(index);
								
								googleAddress=resultObjects.getString("formatted_address");
							
							}								
							
						}
						synchronized (lock) {
							answered=true;
							lock.notifyAll();
						}
						}catch (JSONException e) {
							synchronized (lock) {
								answered=true;
								lock.notifyAll();
							}
							e.printStackTrace();
						}
  
					}
				},new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// release the waiting caller so it does not block forever
						synchronized (lock) {
							answered=true;
							lock.notifyAll();
						}
					}
				}
				);
				
				
				mrequestQueue.add(jsonObjectRequest);
				
			}
		});
		job.start();
	
		synchronized (lock) {
		try{
			// Looping on answered covers a reply that arrives before wait is called and guards
			// against spurious wakeups.
			while(!answered)
				lock.wait();
		}catch(InterruptedException e){
			// After an interrupt the wait stops and an address is built from whatever
			// googleAddress holds.
			e.printStackTrace();
		}
		}
		
		Address address=new Address(Locale.getDefault());
		address.setAddressLine(0,googleAddress);
		return address;
	}
	
}
