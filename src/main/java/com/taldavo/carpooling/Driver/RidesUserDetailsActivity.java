/*
 * Renders one pager page per ride entry. It reads its index "DATA" and the count "Total" from its
 * arguments, takes the matching CurrentRideData from Utils.currentRideDatas, and shows the name
 * and an image loaded through the shared Volley ImageLoader. Next and previous arrows are shown by
 * position. Tapping the image opens ViewDetailsToDriver with the entry stored as Serializable
 * under "DATA" in the "BUNDLE" extra.
 */
package com.taldavo.carpooling.Driver;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.taldavo.carpooling.ApplicationController;
import com.taldavo.carpooling.R;
import com.taldavo.carpooling.Utils;

public class RidesUserDetailsActivity extends Fragment implements
		View.OnClickListener {
	/**
	 * Filled in onCreateView, so onClick relies on the view having been built first.
	 */
	Bundle data;

	public static final RidesUserDetailsActivity newInstance(Bundle bundle) {
		RidesUserDetailsActivity f = new RidesUserDetailsActivity();
		f.setArguments(bundle);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = null;
		int postion = getArguments().getInt("DATA");
		int total = getArguments().getInt("Total");
		Log.w(getTag(), "Current position "+postion +"  total "+total);
		// When the shared list is null, v stays null and the page has no view.
		if (Utils.currentRideDatas != null) {
			// The index must be inside the list as last rebuilt by Ride_details, or get throws.
			CurrentRideData currentRideData = Utils.currentRideDatas.get(postion);
			data= new Bundle();
			data.putSerializable("DATA", currentRideData);
			 v = inflater.inflate(R.layout.ridesusers, container, false);
			TextView textView = (TextView) v.findViewById(R.id.name);
			ImageView imageView = (ImageView) v.findViewById(R.id.imageView1);
			ImageView next = (ImageView) v.findViewById(R.id.next);
			ImageView previous = (ImageView) v.findViewById(R.id.previous);
			// A single entry hides both arrows entirely.
			if(postion==total-1&& total==1)
			{
				next.setVisibility(View.GONE);
				previous.setVisibility(View.GONE);	
			}
			// With total 3, page 0 shows only next, page 2 only previous, and page 1 both;
			// INVISIBLE keeps an arrow's space in the layout while GONE removes it.
			if (postion < total && total>1) {
				Log.w(getTag(), "In more condition");
				if (postion == 0) {
					next.setVisibility(View.VISIBLE);
					previous.setVisibility(View.INVISIBLE);

				}
				if (postion == total - 1) {
					next.setVisibility(View.INVISIBLE);
					previous.setVisibility(View.VISIBLE);
					Log.w(getTag(), "Last page condition ");

				} else if (postion != 0&& total>1&& (total-1)!=postion) {
					next.setVisibility(View.VISIBLE);
					previous.setVisibility(View.VISIBLE);

				}
			}
			ImageLoader imageLoader = ApplicationController.getImageLoader();
			textView.setText(currentRideData.getUser_full_name());
			// Shows the loading drawable while fetching and the person drawable if the load fails.
			imageLoader.get(currentRideData.getUser_image(),
					ImageLoader.getImageListener(imageView,
							R.drawable.loading, R.drawable.person));

			imageView.setOnClickListener(this);
		}
		return v;
	}

	@Override
	public void onClick(View v) {
		startActivity(new Intent(getActivity(), ViewDetailsToDriver.class).putExtra("BUNDLE", data));

	}
}
