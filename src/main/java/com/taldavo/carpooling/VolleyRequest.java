package com.taldavo.carpooling;

import android.content.Context;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

/**
 * Sends a POST through the shared ApplicationController queue and makes the calling thread wait
 * until the success or error listener runs.
 */
public class VolleyRequest {
	RequestQueue queue;

	public VolleyRequest(Context context) {
		queue = ApplicationController.getInstance().getRequestQueue();
	}

	private Object lock = new Object();
	// Set under lock by either listener, so a reply that comes before the wait still ends it.
	private boolean answered;

	void GetResponse(final HashMap<String, String> params, final String url) {
		answered = false;
	
		
		
		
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
							      answered = true;
							      lock.notifyAll();
							    }
							    System.out.println("Lock notified");
								
							
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								synchronized (lock) {
									answered = true;
									lock.notifyAll();
								}
							}
						});
		    	
		    	
				queue.add(CharDetails);
		    	
		    }
		});

		System.out.println("Starting a long task...");
		job.start();
		System.out.println("Pausing normal execution and waiting for long task to finish...");
		// Wait until a listener notifies the lock
		synchronized (lock) {
		  try {
			  // The wait is released only by notifyAll in the success or error listener. An
			  // interrupt also ends it, after the stack trace is printed.
			  while (!answered)
				  lock.wait();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		  return;
	}
}
}
