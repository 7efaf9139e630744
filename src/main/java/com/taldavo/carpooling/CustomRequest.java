/*
 * A Volley request that sends a caller-supplied parameter map and delivers the reply to its
 * listener as the text of a JSON object. parseNetworkResponse decodes and checks the body on
 * Volley's network thread, and deliverResponse passes the result to the listener.
 */
package com.taldavo.carpooling;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomRequest extends Request<String> {
	   private HashMap<String, String> params;
	   private Response.Listener listener;

	   public CustomRequest(int requestMethod,String url, HashMap<String, String> params, Response.Listener responseListener,
	         Response.ErrorListener errorListener) {
	      super(requestMethod, url, errorListener);
	      this.params = params;
	      this.listener = responseListener;
	   }

	@Override
	public Map<String, String> getParams() throws AuthFailureError {
		 Map<String, String> params = new HashMap<String, String>();
		// Returns the map given to the constructor, which Volley encodes as the request body for
		// POST or PUT.
		return this.params;
	}
	@Override
	protected Response parseNetworkResponse(NetworkResponse response) {
		Response parsed;
		try {
		// Bytes are decoded with the charset from the response headers, then parsed and
		// reserialized, so {"a": 1} is delivered as {"a":1} while a body like [1,2] becomes a
		// ParseError sent to the error listener.
		String jsonString = new String(response.data,
	    HttpHeaderParser.parseCharset(response.headers));
		 parsed = Response.success(new JSONObject(jsonString).toString(),
	    HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
		 parsed = Response.error(new ParseError(e));
		} catch (JSONException je) {
		 parsed = Response.error(new ParseError(je));
		}
		return parsed;
	}
	 @Override
	   protected void deliverResponse(String response) {
	      listener.onResponse(response);
	   }

}
