/*
 * Looks up driving routes between two map points and opens a route screen when they arrive.
 * doInBackground starts a helper thread that builds a directions URL with alternatives and adds a
 * Volley request to the queue. The background thread then waits on a shared lock until a Volley
 * callback, or the branch for a missing point, signals it. On success the JSON is parsed with Gson
 * into the static response1, and getResult copies route details into fields or sets errorFlag.
 * onPostExecute opens one of two activities, chosen by which constructor built the task, but only
 * when errorFlag is still false.
 */
package com.taldavo.carpooling;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.taldavo.model.Bounds;
import com.taldavo.model.Distance;
import com.taldavo.model.Duration;
import com.taldavo.model.End_location;
import com.taldavo.model.Legs;
import com.taldavo.model.Response1;
import com.taldavo.model.Routes;
import com.taldavo.model.Steps;

import org.json.JSONObject;

public class GetRouteinformationTask extends AsyncTask<LatLng, Void, Void> {
	
	/**
	 * Log tag used by the success callback.
	 */
	String tag=getClass().getName();
	ProgressDialog progressDialog;
	/**
	 * True after the two-argument constructor and false after the googleid one; onPostExecute uses
	 * it to choose which activity to start.
	 */
	boolean Flag=true;
	/**
	 * Set by the error callback, by the missing-point branch and by getResult when no route came
	 * back; while it is true, onPostExecute starts nothing.
	 */
	boolean errorFlag=false;
	private Object lock = new Object();
	// Set under lock before each notifyAll, so a reply that comes before the wait still ends it.
	private boolean answered = false;
	/**
	 * Parsed from the string given to the three-argument constructor and passed on as the
	 * "googleid" extra.
	 */
	int Googleid;
	
	RequestQueue mrequestQueue;

	Bounds response;
	String dis;

	String Summary;

	int Size;

	String Duration;

	Context context;
	/**
	 * Being static, this is shared by every instance and holds the most recently parsed directions
	 * reply.
	 */
	static Response1 response1;
	Gson gson;

	public GetRouteinformationTask(RequestQueue queue,Context _context) {
		this.mrequestQueue=queue;
		this.context = _context;
	}
	
	/**
	 * googleid must be a decimal integer, for example "42" gives 42; any other text makes parseInt
	 * throw NumberFormatException.
	 */
	public GetRouteinformationTask(RequestQueue queue,Context _context,String googleid) {
		this.mrequestQueue=queue;
		this.context = _context;
		this.Googleid=Integer.parseInt(googleid);
		this.Flag=false;
	}

	@Override
	protected void onPostExecute(Void result) {
		Log.w("", "Before Starting activity" + response1);
		super.onPostExecute(result);
		// Navigation happens only when no path set errorFlag.
		if(!errorFlag){
		if (Flag) {
			context.startActivity(new Intent(context, ShowRoutesActivity.class));
		}
		if (!Flag) {
			context.startActivity(new Intent(context,
					ShowDriverRoutesActivity.class).putExtra("googleid", Googleid));
		}
		}
	}

	@Override
	protected void onPreExecute() {
		// The dialog is indeterminate and can be cancelled; cancelling it only closes the dialog,
		// and the request goes on.
		progressDialog=ProgressDialog.show(context, null,
				context.getString(R.string.checking_path_msg), true, true);
		super.onPreExecute();
	}

	/**
	 * params[0] is the source and params[1] the destination. The method returns only after a
	 * Volley callback notifies lock, so onPostExecute sees the fields that getResult set. A null
	 * point sends nothing and ends the wait with errorFlag set.
	 */
	@Override
	protected Void doInBackground(final LatLng... params) {
		
		// The helper thread builds and queues the request while the calling background thread
		// blocks on lock below.
		Thread job = new Thread(new Runnable(){
			 
            @Override
            public void run() {

			LatLng _sourcelatlng = params[0];
		    LatLng destlatlng = params[1];
		    Log.w("", "Source and Destination details" + destlatlng);

		     StringBuilder url = new StringBuilder();
		    	
				// Both points are needed; if either is null the URL stays empty and the request is
				// never queued.
				if (_sourcelatlng != null && destlatlng != null) {
		    	// Coordinates are stored as "lat,lng" text in Utils, for example 12.5 and 77.6
		    	// become "12.5,77.6".
		    	Utils.sourcelatlng = _sourcelatlng.latitude + ","
						+ _sourcelatlng.longitude;

				Utils.destinationlatlng = destlatlng.latitude
						+ "," + destlatlng.longitude;
				
				 url.append("http://maps.googleapis.com/maps/api/directions/json?origin=");
					url.append(_sourcelatlng.latitude);
					url.append(",");
					url.append(_sourcelatlng.longitude);
					url.append("&destination=");
					url.append(destlatlng.latitude);
					url.append(",");
					url.append(destlatlng.longitude);
					// alternatives=true can return several routes, which is why getResult loops
					// over the route list.
					url.append("&sensor=false&units=metric&mode=driving&alternatives=true");
				}

			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
		            url.toString(), null, new Response.Listener<JSONObject>() {

		                @Override
		                public void onResponse(JSONObject response) {

		                	Log.w(tag, response.toString());
		                	if(progressDialog!=null)
		                		progressDialog.dismiss();
		                	gson = new Gson();
		    				// response1 must be set before getResult runs, because getResult reads
		    				// only this field.
		    				response1 = gson.fromJson(response.toString(),
		    						Response1.class);
		                	getResult();
		                			System.out.println("About to notify lock...");
		                			// answered is set under the lock before notifyAll, so the
		                			// waiting loop sees it even when this reply arrives before
		                			// wait begins.
		                			synchronized (lock) {
		                			answered = true;
		                			lock.notifyAll();
		                		}
		                		System.out.println("Lock notified");
		                }
		            }, new Response.ErrorListener()
		             {  
		             @Override  
		             public void onErrorResponse(VolleyError error) 
		             {  
		            	 // errorFlag is set before the waiter is released, so onPostExecute sees
		            	 // it.
		            	 errorFlag=true;
		            	 synchronized (lock) {
		            		 answered = true;
		 						lock.notifyAll();
		 					}
		            	 // Each Volley error type gets its own title and message pair, and every
		            	 // branch dismisses the progress dialog first.
		            	 if (error instanceof TimeoutError) {
		            		 progressDialog.dismiss();
		            		 AlertDialogManager	alertDialogManager = new AlertDialogManager();
		    						alertDialogManager.showAlertDialog(context, context.
		    								getString(R.string.connectiontimeout),context.
		    								getString(R.string.connectiontimeoutmessage) ,false);
		                   }
		            	 else if (error instanceof NoConnectionError) {
		            		 progressDialog.dismiss();
		            		 AlertDialogManager	alertDialogManager = new AlertDialogManager();
		    						alertDialogManager.showAlertDialog(context, context.
		    								getString(R.string.networkproblem),context.
		    								getString(R.string.nointernet) ,false);
		                   }
		            	 else if (error instanceof ServerError) {
		            		 progressDialog.dismiss();
		            		 AlertDialogManager	alertDialogManager = new AlertDialogManager();
		    						alertDialogManager.showAlertDialog(context, context.getString(
		    								R.string.tryagain),context.getString(R.string.servererror) ,false);
		                  }
		            	 else{
		            		 progressDialog.dismiss();
		            		 AlertDialogManager	alertDialogManager = new AlertDialogManager();
		    						alertDialogManager.showAlertDialog(context,context. getString(
		    								R.string.tryagain), context.getString(R.string.genricerror),false);
		            	 }
		                }

		             });
			// The first attempt waits 3000 ms, and each retry adds timeout times 1.0, so up to
			// three attempts wait 3000, 6000 and 12000 ms before the error callback runs.
			jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(3000, 2,
					1.0f));
			if (_sourcelatlng != null && destlatlng != null) {
				String TAG = "Suggestion";
				// Cancels queued requests tagged "Suggestion", the tag the suggestion lookup uses,
				// so their listeners are not called; this request has no tag and is not affected.
				mrequestQueue.cancelAll(TAG);
				mrequestQueue.add(jsonObjectRequest);
			}
			// Without both points nothing was sent, so this branch shows the generic error and
			// releases the waiting thread itself.
			if (_sourcelatlng == null || destlatlng == null) {
					errorFlag=true;
					progressDialog.dismiss();
					AlertDialogManager alertDialogManager = new AlertDialogManager();
					alertDialogManager.showAlertDialog(context,context. getString(
							R.string.tryagain), context.getString(R.string.genricerror),false);
					synchronized (lock) {
						answered = true;
						lock.notifyAll();
					}
			}
                
            }
        });
		job.start();
		
		// Block until the Volley callback, or the missing-point branch, releases the lock.
		synchronized (lock) {
			try {
				// The loop checks answered again after each wakeup, because wait can return
				// without a notify.
				while (!answered)
					lock.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return null;
		
	}

	// get the details from server response.
	void getResult() {
	    // Each loop pass overwrites the same fields, so they end up holding the last leg of the
	    // last route; with two routes, Summary comes from the second one.
	    if(!response1.getStatus().equalsIgnoreCase("ZERO_RESULTS")){
		// Size is the number of alternative routes returned.
		Size = response1.getRoutes().size();
		for (Routes route : response1.getRoutes()) {

			Summary = route.getSummary();
            
			for (Legs legs : route.getLegs()) {

				Distance Distance1 = legs.getDistance();
				legs.getStart_address();
				legs.getEnd_address();

				dis = Distance1.getText();
				Duration duration = legs.getDuration();
				Duration = duration.getText();
				for (Steps steps : legs.getSteps()) {
					
					End_location end_location = steps.getEnd_location();
					end_location.getLat();
					end_location.getLng();

				}

			}

		}
		JsonArray routes = new JsonArray();
		if (response1.getRoutes().size() > 0) {
			Routes	route = response1.getRoutes().get(0);
		}
		// A reply with another status but an empty route list is treated as an invalid route.
		if (response1.getRoutes().size() < 1) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			errorFlag=true;
			AlertDialogManager alertDialogManager = new AlertDialogManager();
			alertDialogManager.showAlertDialog(context, context.getString(
					R.string.tryagain), context.getString(R.string.invalid_route_msg),false);
			
		}
	}
	    // A "ZERO_RESULTS" status skips the loops above and shows the same invalid-route message.
	    if(response1.getStatus().equalsIgnoreCase("ZERO_RESULTS")){
	    	errorFlag=true;
	    	if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
	    	AlertDialogManager alertDialogManager = new AlertDialogManager();
			alertDialogManager.showAlertDialog(context, context.getString(
					R.string.tryagain), context.getString(R.string.invalid_route_msg),false);
	    	
	    }
	}

}
