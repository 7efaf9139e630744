/*
 * Shows one rider of the current ride. The int stored under DATA in the arguments indexes
 * Utils.currentRideDatas, and that entry's full name and image fill the ridesusers layout.
 */
package com.taldavo.carpooling.user;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.taldavo.carpooling.ApplicationController;
import com.taldavo.carpooling.Driver.CurrentRideData;
import com.taldavo.carpooling.R;
import com.taldavo.carpooling.Utils;

public class UserInSameRide extends Fragment{

	
	public static final UserInSameRide newInstance(Bundle data) {
		UserInSameRide f = new UserInSameRide();
		// Supply index input as an argument.
		f.setArguments(data);
		return f;
		
	}
	Bundle data;
	@Override
	public View  onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// The index must be valid for Utils.currentRideDatas when the view is built. The entry is
		// also kept in the data Bundle under the same key.
		int postion=getArguments().getInt("DATA");
		CurrentRideData objCurrentRideData = Utils.currentRideDatas.get(postion);
		data=new Bundle();
		data.putSerializable("DATA", objCurrentRideData);
		
		View v = inflater.inflate(R.layout.ridesusers, container, false);
		TextView name=(TextView)v.findViewById(R.id.name);
		ImageView imageView=(ImageView)v.findViewById(R.id.imageView1);
		ImageLoader imageLoader = ApplicationController.getImageLoader();
		name.setText(objCurrentRideData.getUser_full_name());
		// Volley's ImageLoader shows no_image while the picture loads and error_image if the fetch
		// fails.
		imageLoader.get(objCurrentRideData.getUser_image(), ImageLoader.getImageListener(imageView, R.drawable.no_image, R.drawable.error_image));
		 return v;
		
	}
}
