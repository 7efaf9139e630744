/*
 * Looks up an address for one LatLng off the main thread and writes it into a TextView, showing a
 * ProgressBar meanwhile and hiding it afterwards. A failed lookup gets a second try, and a missing
 * result puts the address_error text in the view.
 */
package com.taldavo.carpooling.Driver;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.taldavo.carpooling.R;

import java.io.IOException;
import java.util.List;

public class GetAddress extends AsyncTask<LatLng, Void, Address> {
	Geocoder geoCoder;
	Address bestMatch;
	Context context;
	TextView addrressview;
	ProgressBar bar;

	public GetAddress(Context _context, TextView view, ProgressBar _bar) {
		context = _context;
		geoCoder = new Geocoder(context);
		addrressview = view;
		bar = _bar;
	}

	protected void onPreExecute() {
		bar.setVisibility(View.VISIBLE);
		super.onPreExecute();
	}

	@Override
	protected Address doInBackground(LatLng... latLng) {

		try {
			List<Address> matches = geoCoder.getFromLocation(
					latLng[0].latitude, latLng[0].longitude, 1);
			// At most one result is asked for; a null or empty list leaves bestMatch null.
			bestMatch = (matches == null || matches.isEmpty() ? null : matches.get(0));

		} catch (IOException e) {
			// An IOException triggers one more lookup with the same coordinates; if that also
			// fails, bestMatch keeps its earlier value.
			try {
				List<Address> matches = geoCoder.getFromLocation(
						latLng[0].latitude, latLng[0].longitude, 1);
				bestMatch = (matches == null || matches.isEmpty() ? null : matches.get(0));
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}

		return bestMatch;
	}

	@Override
	protected void onPostExecute(Address result) {
		String cur_address = null;
		try {
			// Reads the bestMatch field, the same value as result; a null match throws
			// NullPointerException and falls to address_error. The two lines are joined with no
			// separator, so "12 Main St" and "Springfield" give "12 Main StSpringfield".
			cur_address = bestMatch.getAddressLine(0)
					+ (bestMatch.getAddressLine(1) == null ? "" : bestMatch.getAddressLine(1));
		} catch (NullPointerException e) {
			cur_address = context.getResources().getString(R.string.address_error);
		}
		addrressview.setText(cur_address);
		bar.setVisibility(View.GONE);
		super.onPostExecute(result);
	}
}
