package com.taldavo.carpooling;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Geocodes one address text to a LatLng: the platform Geocoder first, the Google geocoding web
 * service when the Geocoder fails or finds nothing. The result is null when neither finds it.
 * Callers may block the main thread on get(), so nothing here waits for the main looper.
 */
class GetLatLngFromAddress extends AsyncTask<String, Void, LatLng> {

	Context context;

	GetLatLngFromAddress(Context _context) {
		context = _context;
	}

	@Override
	protected LatLng doInBackground(String... params) {
		try {
			List<Address> addresses = new Geocoder(context).getFromLocationName(params[0], 1);
			if (!addresses.isEmpty()) {
				return new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return getLatLngFromGoogle(params[0]);
	}

	/**
	 * Reads results[0].geometry.location of the geocode answer with a plain blocking GET.
	 */
	LatLng getLatLngFromGoogle(String address) {
		try {
			URL url = new URL("http://maps.googleapis.com/maps/api/geocode/json?address="
					+ URLEncoder.encode(address, "UTF-8") + "&sensor=true");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			try {
				InputStream in = conn.getInputStream();
				Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
				String body = scanner.hasNext() ? scanner.next() : "";
				in.close();
				JSONObject location = new JSONObject(body).getJSONArray("results").getJSONObject(0)
						.getJSONObject("geometry").getJSONObject("location");
				return new LatLng(location.getDouble("lat"), location.getDouble("lng"));
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			Log.w("", "Geocoding " + address + " failed", e);
		} catch (JSONException e) {
			Log.w("", "Geocoding " + address + " found nothing", e);
		}
		return null;
	}
}
