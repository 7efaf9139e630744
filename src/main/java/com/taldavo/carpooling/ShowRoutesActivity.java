/*
 * Lists the driving routes held in the static GetRouteinformationTask.response1, one row per route
 * with its summary, distance text and duration text. If that response is null, the activity shows
 * an alert and closes instead. Tapping a row gathers that route's points into the static latLngs
 * list and then starts RoutesMapActivity. Tapping the map image opens a dialog with a static map
 * centred on locationLatLng.
 */
package com.taldavo.carpooling;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.maps.model.LatLng;
import com.taldavo.model.Distance;
import com.taldavo.model.Duration;
import com.taldavo.model.End_location;
import com.taldavo.model.Legs;
import com.taldavo.model.Polyline;
import com.taldavo.model.Routes;
import com.taldavo.model.Start_location;
import com.taldavo.model.Steps;

import java.util.ArrayList;
import java.util.List;

public class ShowRoutesActivity extends FragmentActivity implements View.OnClickListener{

	TextView selectedAddress;
	ImageView mapview;
	ListView listView;
	Dialog op_dialog;
	/**
	 * Distance texts, one added per leg in route order; the adapter reads them by row position.
	 */
	ArrayList<String> dis;
	ArrayList<String> Duration;
	/**
	 * Summary of each route, indexed the same way as the route list.
	 */
	String Summary[];
	/**
	 * Row count for the adapter, equal to the number of routes in the response.
	 */
	int Size; 
	String locationLatLng;
	/**
	 * Static so the point list built in showpath outlives this activity; it is never put into the
	 * intent.
	 */
	static ArrayList<LatLng> latLngs=null; 
	String distance; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_routes);
		
		listView=(ListView)findViewById(R.id.listView1);
		selectedAddress=(TextView)findViewById(R.id.address);
        mapview=(ImageView)findViewById(R.id.locationmap);
        mapview.setOnClickListener(this);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        myadapter adapter=new myadapter();
        
       
        Log.w("","Setting adapter "+GetRouteinformationTask.response1);
        // Size is only read here when the response exists; a null response makes the activity
        // finish just below, before any row is shown.
        if(GetRouteinformationTask.response1!=null){
         Size=GetRouteinformationTask.response1.getRoutes().size();
        }
        
        if(GetRouteinformationTask.response1==null){
        	new AlertDialogManager().showAlertDialog(getApplicationContext(), getString(R.string.tryagain), getString(R.string.genricerror), false);
        	finish();
        	return;
        }
        int i=0;
        dis=new ArrayList<String>();
        Duration=new ArrayList<String>();
        
        Summary=new String[GetRouteinformationTask.response1.getRoutes().size()];
        
        // i walks Summary in step with the route list, so Summary[k] belongs to route k.
        for(Routes route: GetRouteinformationTask.response1.getRoutes()){
        	
        	Summary[i]=route.getSummary();
        
        	i++;
        	for(Legs legs:route.getLegs()){
        		
        		if(legs.getEnd_address()!=null){
        			selectedAddress.setText("Did you mean? "+legs.getEnd_address());
        		}
        		
        	Distance Distance1=legs.getDistance();
        	legs.getStart_address();
        	legs.getEnd_address();
        	// Overwritten for every leg, so it ends up holding the end location of the last leg of
        	// the last route as "lat,lng".
        	locationLatLng=legs.getEnd_location().getLat() + "," + legs.getEnd_location().getLng();
        	
        	dis.add(Distance1.getText());
        	
        	Duration Duration1=legs.getDuration();
        	Duration.add(Duration1.getText());
        
        	for(Steps steps:legs.getSteps()){
        		
        		End_location end_location=steps.getEnd_location();
        		end_location.getLat();
        		end_location.getLng();
        		
        		
        		}
        	  
        	}
        	// The adapter and listener are attached inside the route loop, once per route.
        	listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			@Override
    			public void onItemClick(AdapterView<?> parent, View view, int position,
    					long id) {
    				showpath(position);
    			}
    		});
        }
	}
	
	/*This method will help the user to show the particular path from source to destination*/
	
	void showpath(int position){
		// pos counts routes so that only the route at the tapped position is expanded.
		int pos=0;
		for(Routes route: GetRouteinformationTask.response1.getRoutes()){
        	
			if(pos==position){
        	for(Legs legs:route.getLegs()){
        		// A new list is made for each leg of the chosen route, so latLngs holds the points
        		// of whichever leg was processed last.
        		latLngs=new ArrayList<LatLng>();
        		latLngs.clear();
        		
        		
        	Distance Distance1=legs.getDistance();
        	// Keeps the numeric distance value as a string, not the display text shown in the
        	// list.
        	distance=""+Distance1.getValue();
        	legs.getStart_address();
        	legs.getEnd_address();
        	legs.getDuration();
        	
        	// Each step adds its start point, then its decoded polyline points, then its end
        	// point, so the list runs in driving order.
        	for(Steps steps:legs.getSteps()){
        		
        		Start_location startLocation=steps.getStart_location();
        		Number startlatitude=startLocation.getLat();
        		Number startlongitude=startLocation.getLng();
        		
        		LatLng latLng1=new LatLng(startlatitude.doubleValue(),startlongitude.doubleValue());
        		
        		latLngs.add(latLng1);
           		
        		Polyline polyline=steps.getPolyline();
        		
        		String Point=polyline.getPoints();
        		
        		List<LatLng> points=decodePoly(Point);
        		
        		for(LatLng latLng:points){
        		latLngs.add(latLng);
        		}
        		
        		End_location end_location=steps.getEnd_location();
        		Number lat=end_location.getLat();
        		Number lng=end_location.getLng();
        		
        		 LatLng latLng2=new LatLng(lat.doubleValue(),lng.doubleValue());
        		latLngs.add(latLng2);
        		}
			}
        	}
			pos++;
        }
		/*Creating the bundle in order to send the coordinates to next activity
		i,e to show route in the google map*/
		
        Bundle bundle=new Bundle();
        // Only the position and distance go in the bundle; the points reach the next screen
        // through the static latLngs field, set before startActivity.
        bundle.putInt("position",position);
        bundle.putString("distance",distance);
		Intent intent=new Intent(ShowRoutesActivity.this,RoutesMapActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        
        intent.putExtra("Coordinates", bundle);
        startActivity(intent); 
	}
	
	/*this method will decode the encoded polyline into coordinates */
	
	public ArrayList<LatLng> decodePoly(String encoded) {
		
	    // Decodes the encoded polyline format; an empty string gives an empty list, and a string
	    // cut off mid-value makes charAt throw.
	    ArrayList<LatLng> poly = new ArrayList<LatLng>();
	    int index = 0, len = encoded.length();
	    int lat = 0, lng = 0;

	    while (index < len) {
	        int b, shift = 0, result = 0;
	        do {
	            // Each character minus 63 gives six bits: the low five carry data and 0x20 means
	            // more chunks follow, with later chunks shifted five bits higher.
	            b = encoded.charAt(index++) - 63;
	            result |= (b & 0x1f) << shift;
	            shift += 5;
	        } while (b >= 0x20);
	        // The lowest bit is the sign, so result 4 gives +2 and result 3 gives ~1, which is -2.
	        int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
	        // Values are deltas from the previous point, so they add up into absolute coordinates.
	        lat += dlat;

	        shift = 0;
	        result = 0;
	        do {
	            b = encoded.charAt(index++) - 63;
	            result |= (b & 0x1f) << shift;
	            shift += 5;
	        } while (b >= 0x20);
	        int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
	        lng += dlng;

	        // Coordinates are stored as integers scaled by 100000, so a total of 4000000 becomes
	        // 40.0 degrees.
	        LatLng position = new LatLng((double) lat / 1E5, (double) lng / 1E5);
	        poly.add(position);
	    }
	    return poly;
	}

	
	/**
	 * Builds a new dialog on each call and loads a 400x400 static road map at zoom 15, with a
	 * fixed second marker next to the latLng marker.
	 */
	void showMapDialog(String latLng) {
		op_dialog = new Dialog(ShowRoutesActivity.this);
		op_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		op_dialog.setContentView(R.layout.custom_dialog);

		ImageView location = (ImageView) op_dialog.findViewById(R.id.userlocation);
		ImageView close = (ImageView) op_dialog.findViewById(R.id.close);
		ImageLoader imageLoader = ApplicationController.getImageLoader();
		// The listener shows the loading drawable until the image arrives and the error drawable
		// if the request fails.
		imageLoader.get("http://maps.googleapis.com/maps/api/staticmap?center="+latLng+"&zoom=15&size=400x400&maptype=roadmap&markers=color:blue%7Clabel:S%7C40.702147,-74.015794&markers=color:green%7C"+latLng+"&sensor=true", ImageLoader.getImageListener(location, R.drawable.loading,R.drawable.error_image)); 
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				op_dialog.dismiss();
				
			}
		});
		op_dialog.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}
		// The home item closes the screen but is still passed to the superclass.
		return super.onOptionsItemSelected(item);

	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.locationmap:
			showMapDialog(locationLatLng);
			break;

		default:
			break;
		}
	}
	
	
	/**
	 * Each row reads position k from Summary, dis and Duration, so these arrays must line up by
	 * index.
	 */
	class myadapter extends BaseAdapter{
		@Override
		public int getCount(){
			return Size;
		}
		@Override
		public Object getItem(int position){
			return null;
		}

		@Override
		public long getItemId(int position){
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			// A fresh row is inflated on every call; convertView is not reused.
			View row=getLayoutInflater().inflate(R.layout.list_row, null);
			TextView Summary1=(TextView)row.findViewById(R.id.title);
			TextView time=(TextView)row.findViewById(R.id.time);
			TextView current=(TextView)row.findViewById(R.id.current);
			Summary1.setText(Summary[position]);
			time.setText(dis.get(position));
			current.setText("Time Duration : "+Duration.get(position));
			return row;
		}
		}
}
