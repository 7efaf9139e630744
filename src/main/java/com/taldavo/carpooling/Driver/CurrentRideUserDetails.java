/*
 * Shows one passenger of the current ride as a page, taking the full name and picture from the
 * argument Bundle. The DATA position and Total count decide which paging arrows show. Tapping the
 * picture opens ViewDetailsToDriver with the same Bundle as its "data" extra.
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

public class CurrentRideUserDetails  extends Fragment implements View.OnClickListener{
	
	Bundle data;
	/**
	 * The framework keeps arguments set here and restores them when the fragment is recreated, so
	 * onCreateView reads everything from getArguments().
	 */
	public static final CurrentRideUserDetails newInstance(Bundle navi_data)
	{
		CurrentRideUserDetails f = new CurrentRideUserDetails();
		f.setArguments(navi_data);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v;
		// getInt returns 0 when a key is absent, so a Bundle without these keys acts as position 0
		// of 0, and neither arrow check changes anything.
		int postion=getArguments().getInt("DATA");
		int total=getArguments().getInt("Total");
		
		Log.w(getTag(), "Current position "+postion+"  total "+total);
		
		v = inflater.inflate(R.layout.current_ridesusers, container, false);
		TextView name=(TextView)v.findViewById(R.id.name);
		ImageView image=(ImageView)v.findViewById(R.id.imageView1);
		
		ImageView next=(ImageView)v.findViewById(R.id.next);
		ImageView previous=(ImageView)v.findViewById(R.id.previous);
		
		name.setText(getArguments().getString(Contstants.USER_FULL_NAME));
		
		ImageLoader imageLoader=ApplicationController.getImageLoader();
		imageLoader.get(getArguments().getString(Contstants.USER_IMAGE), 
				ImageLoader.getImageListener(
				image, R.drawable.loading, R.drawable.person));
	
		
		
		
		
		if((postion==(total-1)) && (total==1))
		{
			
			// make  the both next and previous to invisible
			
			next.setVisibility(View.GONE);
			previous.setVisibility(View.GONE);
			
		}
		// For total 3, position 0 shows next and hides previous, position 2 hides next and shows
		// previous, and position 1 shows both.
		if((postion< total)&&(total>1))
		{
			// more than 1 fragment set  condition for cuurent next and previous
			Log.w(getTag(), "In more condition");
			if(postion==0)
			{
				// first page condition
			// next visible  and previous invisible
				next.setVisibility(View.VISIBLE);
				previous.setVisibility(View.INVISIBLE);
				
			};
			if(postion==(total-1))
			{
				// last page condition 
			// next invisible and previoud visible
				next.setVisibility(View.INVISIBLE);
				previous.setVisibility(View.VISIBLE);
				
				Log.w(getTag(), "Last page condition ");
				
			}
		
			else if((postion!=0)&&(total>1) &&((total-1)!=postion) )
			{
				// Middle fragments
				// current visible   next and previous
				
				next.setVisibility(View.VISIBLE);
				previous.setVisibility(View.VISIBLE);
				
			}
		}
		
		
		image.setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		
		startActivity(new Intent(getActivity(), ViewDetailsToDriver.class).putExtra("data", getArguments()));
			
	}

}
