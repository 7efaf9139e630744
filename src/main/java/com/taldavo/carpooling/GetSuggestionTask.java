/*
 * Fetches place autocomplete suggestions for typed text around the current location and lists them
 * under an AutoCompleteTextView. doInBackground is an ordinary method that runs on the caller's
 * thread: it builds the URL, clears the shared Utils.suggestions list and queues a tagged Volley
 * request. The reply is parsed into response1, and getResult fills the shared list, wraps it in a
 * cursor and sets a new adapter on the text view. Clicking a suggestion geocodes its text and then
 * starts a route lookup from the current location. Requests carry the "Suggestion" tag, so this
 * class and the route task can cancel pending ones.
 */
package com.taldavo.carpooling;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.taldavo.model.Predictions;
import com.taldavo.model.Search;

import org.json.JSONObject;

public class GetSuggestionTask implements SearchView.OnSuggestionListener, AdapterView.OnItemClickListener {

	String tag = getClass().getName();
	RequestQueue mrequestQueue;
	CursorAdapter cursorAdapter;
	/**
	 * The most recent parsed autocomplete reply; getResult reads predictions from it.
	 */
	Search response1;
	Gson gson;
	/**
	 * Must be non-null before doInBackground runs, because its latitude and longitude go into the
	 * URL.
	 */
	LatLng curLatLng = null;
	AutoCompleteTextView msearchView;
	GetLatLngFromAddress addres;
	ProgressDialog progressDialog;
	Context context;
	/**
	 * Every request is given this tag, so the constructor and the route task can cancel pending
	 * ones.
	 */
	String TAG = "Suggestion";
	private Object lock = new Object();
	ComponentName componentName;

	public GetSuggestionTask(RequestQueue queue, Context _context,AutoCompleteTextView searchView, ComponentName _componentName,LatLng latLng) {
		this.mrequestQueue = queue;
		this.context = _context;
		this.msearchView = searchView;
		this.componentName = _componentName;
		this.curLatLng = latLng;
		// Drops requests still queued by earlier instances before this one sends any.
		mrequestQueue.cancelAll(TAG);
	}

	protected Void doInBackground(String params) {

		// The base URL comes from the "carpool.places" system property when it is set; the input
		// is percent-encoded, for example "New York" becomes "New%20York", and results are limited
		// to a 500 radius around curLatLng.
		final String url = System.getProperty("carpool.places", "https://maps.googleapis.com/maps/api/place/autocomplete/json") + "?input=" + Uri.encode(params)
				+ "&location=" + curLatLng.latitude + ","
				+ curLatLng.longitude + "&radius=500&types=geocode&language=EN-en&sensor=true&key=YOUR_API_KEY";
		// The list is cleared when the request is sent, not when its reply arrives.
		Utils.suggestions.clear();
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						Log.w(tag, response.toString());
						gson = new Gson();
						response1 = gson.fromJson(response.toString(),
								Search.class);
						getResult();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Errors are ignored; the suggestion list stays as it is.
					}

				});
		jsonObjectRequest.setTag(TAG);
		mrequestQueue.add(jsonObjectRequest);
		return null;
	}
	void getResult() {
		for (Predictions predictions : response1.getPredictions()) {

			Utils.suggestions.add(predictions.getDescription());
		}
		String[] COLUMNS = { BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1 };
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		if (Utils.suggestions.size() > 0) {
			// Row ids start at 1 and are stored as text, so three predictions give rows "1", "2"
			// and "3"; CursorAdapter needs this "_id" column.
			int i = 1;
			for (String string : Utils.suggestions) {
				cursor.addRow(new String[] { ""+i, string });
				i++;
			}

		}
		// Each reply replaces the adapter with a new one over a new cursor.
		cursorAdapter = new cursoradpter(context, cursor);
		msearchView.setAdapter(cursorAdapter);
		msearchView.setOnItemClickListener(this);

	}

	/**
	 * Shows each cursor row as a single text line using the platform's simple list item layout.
	 */
	class cursoradpter extends CursorAdapter {

		public cursoradpter(Context context, Cursor c) {
			super(context, c, 0);
		}

		// The newView method is used to inflate a new view and return it,
		// you don't bind any data to the view at this point.
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(
					android.R.layout.simple_list_item_1, parent, false);
		}

		// The bindView method is used to bind all data to a given view
		// such as setting the text on a TextView.
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			view.setBackgroundColor(Color.WHITE);
			TextView tv = (TextView) view;
			// Extract properties from cursor
			int cindex = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
			String body = cursor.getString(cindex);

			// Populate fields with extracted properties
			tv.setText(body);
			tv.setTextColor(Color.BLACK);
		}
	}

	@Override
	public boolean onSuggestionSelect(int position) {
	
		// Returning false leaves selection to the SearchView's default handling.
		return false;
	}

	@Override
	public boolean onSuggestionClick(int position) {
		Cursor c = (Cursor) cursorAdapter.getItem(position);
		String query = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
		LatLng result = null;
		// Geocoding runs in the background, so the click returns at once; the route task starts
		// on the UI thread when the destination is known.
		addres = new GetLatLngFromAddress(context) {
			@Override
			protected void onPostExecute(LatLng destination) {
				// The two-argument constructor is used, so a successful lookup opens
				// ShowRoutesActivity.
				GetRouteinformationTask getRouteinformationTask=new GetRouteinformationTask(mrequestQueue, context);
				getRouteinformationTask.execute(curLatLng,destination);
			}
		};
		addres.execute(query);
		Log.w("", "Getting Response " + result);

		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Cursor c = (Cursor) cursorAdapter.getItem(position);
		String query = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
		// Only fills the text field; no route lookup starts from this path.
		msearchView.setText(query);
	}
}
