package com.taldavo.carpooling;

import android.content.Context;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

/**
 * Sends a POST through the shared ApplicationController queue and makes the calling thread wait
 * until the success listener runs.
 */
public class VolleyRequest {
	RequestQueue queue;

	public VolleyRequest(Context context) {
		queue = ApplicationController.getInstance().getRequestQueue();
	}

	private Object lock = new Object();

	void GetResponse(final HashMap<String, String> params, final String url) {
	
		
		
		
		// The worker thread only builds and queues the request; the waiting happens below on the
		// caller's thread.
		Thread job = new Thread(new Runnable() {
		    public void run() {
		        // Code to execute in background
		        
		    	CustomRequest CharDetails = new CustomRequest(Method.POST, url, params,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								System.out.println("About to notify lock...");
							    synchronized (lock) {
							      lock.notifyAll();
							    }
							    System.out.println("Lock notified");
								
							
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {

								
							}
						});
		    	
		    	
				queue.add(CharDetails);
		    	
		    }
		});

		System.out.println("Starting a long task...");
		job.start();
		System.out.println("Pausing normal execution and waiting for long task to finish...");
		// Wait until the response listener notifies the lock
		synchronized (lock) {
		  try {
			  // The wait is released only by notifyAll in the success listener. An interrupt also
			  // ends it, after the stack trace is printed.
			  lock.wait();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		  return;
	}
}
}
