/*
 * Shows the drivers available for a trip on two swipeable pages. The activity passes the extras of
 * its launching intent, unchanged, as the arguments of both page fragments. The first page reads a
 * "RideInfo" argument, posts it to the server one page at a time and parses each JSON reply into
 * CarListInfo rows. Its adapter asks for the next page when it binds the last row. Until the
 * "SelectDriver" preference is set by a first tap on a row, a hint overlay is shown; the static
 * optionsview field lets the nested fragment hide it. A tap opens the driver detail screen with
 * the whole list and the tapped position.
 */
package com.taldavo.carpooling.user;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.espian.showcaseview.ShowcaseView;
import com.taldavo.carpooling.ApplicationController;
import com.taldavo.carpooling.R;
import com.taldavo.carpooling.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CarListActivity extends FragmentActivity implements
ShowcaseView.OnShowcaseEventListener{
	/**
	 * Extras of the launching intent, given unchanged as arguments to both pages; null if the
	 * intent carried none.
	 */
	Bundle bundle;
	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;
	/**
	 * Static so the static nested fragment can reach it; only assigned when the hint is shown.
	 */
	static ShowcaseView optionsview;
	/**
	 * Static reference to the most recently created instance of this activity, set in onCreate.
	 */
	static Context context;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_list);
		 context=this;
		bundle=getIntent().getExtras();

		mSectionsPagerAdapter = new SectionsPagerAdapter(
				getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		// Only two pages exist, so a limit of 2 keeps both pages alive while the user swipes
		// between them.
		mViewPager.setOffscreenPageLimit(2);
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(CarListActivity.this);
			// Null until the user first taps a driver row, when onListItemClick stores "1" under
			// this key.
			String Select = pref.getString("SelectDriver", null);
			if (Select == null) {
		 		ShowcaseView.ConfigOptions co = new ShowcaseView.ConfigOptions();
				 co.hideOnClickOutside = false;
				// The hint is placed at fixed screen coordinates (50, 160) with the selectdriver
				// text, and clicks outside it do not dismiss it.
				optionsview = ShowcaseView.insertShowcaseView(
						50.0f, 160.0f, CarListActivity.this,
						getResources().getString(
										R.string.selectdriver), "", co);
				optionsview.setShowcaseIndicatorScale(0f);			

				if (optionsview.isShown()) {
					// The gesture animation plays only when the hint is actually visible.
					optionsview.animateGesture(50.0f, 160.0f, 0.0f, -400.0f);

				}
				// Both listener callbacks below are empty, so registering has no further effect
				// here.
				optionsview.setOnShowcaseEventListener(this);

			}

		
		
	
	}


	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.show_car_list, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The home button closes this screen; super still runs for every item.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
            
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;



		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Lists all drivers for the trip, page by page. data and carListAdapter are static, so each
	 * new instance replaces the list and adapter for every instance.
	 */
	public static class CarListFragment extends ListFragment{

		/**
		 * Zero-based page number of the last request; getView increments it before asking for
		 * more.
		 */
		int page=0;
		/**
		 * Taken from the last successful reply; decides whether binding the last row requests
		 * another page.
		 */
		boolean hasnext=false;
		static ArrayList<CarListInfo> data;
		static CarListAdapter carListAdapter;
	    /**
	     * Stays true until the first non-empty page arrives. While it is true, each ok reply
	     * clears data, and the first non-empty reply attaches the adapter.
	     */
	    boolean Firstview=true;
		SharedPreferences preferences=null;
		ProgressDialog dialog;
		FrameLayout footerLayout;
		TextView footer;
		RideInfo rideInfo;
		 String TAG = "CarListFragment";
		StringRequest myReq;
		RequestQueue queue;
		String SessionUserid;
		TextView message;
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			dialog=new ProgressDialog(getActivity());
			data=new ArrayList<CarListInfo>();
			// Loading of page 0 starts as soon as the fragment is created. The adapter is built
			// over the same list, but it is attached only in the reply listener.
			updatedetails(page);
			carListAdapter=new CarListAdapter(getActivity(), data);
		}
		@Override
		public void onDestroy() {
			super.onDestroy();
			// Replies after this would reach a detached fragment.
			ApplicationController.getInstance().getRequestQueue().cancelAll(TAG);
			dialog.dismiss();
		}
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.carlist_fragment, container, false);
			message = (TextView) v.findViewById(R.id.message);
			return v;
		}
		

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			
			// The footer is added here, before the reply listener sets the adapter, because older
			// platform versions need footers added before setAdapter.
			footerLayout = (FrameLayout) getActivity().getLayoutInflater()
					.inflate(R.layout.footer, null);
			 footer = (TextView) footerLayout.findViewById(R.id.footer);
			getListView().addFooterView(footerLayout);
			
			super.onActivityCreated(savedInstanceState);
			
		}
		/**
		 * Shows a cancellable progress dialog and posts a request for the given page. The body is
		 * built lazily in getParams. The reply listener appends the parsed rows to data and
		 * refreshes the list; a failure only writes a message into the message view.
		 */
		void updatedetails(final int pagenumber){
				
			dialog.setMessage(getResources().getString(R.string.loadingmsg));
			dialog.show();
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				   public void onCancel(DialogInterface dialog) { 
				      // queue is assigned a few lines below, so by the time a user can cancel it
				      // refers to the shared queue. This cancels every request tagged with TAG.
				      queue.cancelAll(TAG) ;
				    }

				});
			
			preferences =PreferenceManager
	    			 .getDefaultSharedPreferences(getActivity());
	    	 // Null if no user id has been stored.
	    	 SessionUserid=preferences.getString("userid", null);
			String updationurl=Utils.URL+"getRidesList.php";
			queue = ApplicationController.getInstance().getRequestQueue();
			myReq = new StringRequest(Request.Method.POST, updationurl,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							dialog.dismiss();
							Log.w("CARLIST RESPONSE", ""+response.toString());
							// A non-empty reply must be JSON with a "Response" key. "ok" adds rows
							// and "Error" shows the generic message, compared case-insensitively.
							// Any other value changes nothing but the dismissed dialog.
							if(response!=null&&!response.toString().isEmpty()){
							try {
								JSONObject jsonObject=new JSONObject(response.toString());
								if(jsonObject!=null){
									String Result=jsonObject.getString("Response");
								if(Result.equalsIgnoreCase("ok")){
									if(Firstview){
										data.clear();
									}
									// If "hasnext" is missing, getBoolean throws, and the catch
									// below shows the generic error.
									hasnext=jsonObject.getBoolean("hasnext");
									JSONArray listarray=jsonObject.getJSONArray("list");
										if(listarray.length()>0){
											// Every key is read with getString, so a missing key
											// throws JSONException. That drops the rest of this
											// page and shows the generic error, while rows already
											// added stay in data.
											for(int i=0;i<listarray.length();i++){
												JSONObject listobject=listarray.getJSONObject(i);
												
												CarListInfo carListinfo=new CarListInfo();
												carListinfo.setDriver_id(listobject.getString("driver_id"));
												carListinfo.setRoute_id(listobject.getString("route_id"));
												carListinfo.setDriver_name(listobject.getString("driver_name"));
												carListinfo.setLanguages(listobject.getString("languages"));
												carListinfo.setDriver_image(listobject.getString("driver_image"));
												carListinfo.setDriver_hobbies(listobject.getString("driver_hobbies"));
												carListinfo.setAvail_seats(listobject.getString("avail_seats"));
												carListinfo.setRating(listobject.getString("rating"));
												carListinfo.setVehicle_type(listobject.getString("vehicle_type"));
												carListinfo.setVehicle_model(listobject.getString("vehicle_model"));
												carListinfo.setDistance(listobject.getString("distance"));
												carListinfo.setVehicle_number(listobject.getString("vehicle_number"));
												carListinfo.setGender(listobject.getString("gender"));
												carListinfo.setTime_start(listobject.getString("time_start"));
												data.add(carListinfo);
											}
												// On the first non-empty page the adapter is
												// attached and Firstview turns false, so the notify
												// below also runs. Later pages only notify.
												if(Firstview){
													setListAdapter(carListAdapter);
													Firstview=false;
												}
												if(!Firstview){
													carListAdapter.notifyDataSetChanged();
												}
												
										}
										// An ok reply with no rows shows the no-driver alert, even
										// for a page after the first.
										if( listarray.length()<1){
											showAlert();
											}
									}
								if(Result.equalsIgnoreCase("Error")){
									message.setText(getResources().getString(R.string.genricerror));
									message.setTextSize(25);
									}
								} } catch (JSONException e) {
								e.printStackTrace();
								message.setText(getResources().getString(R.string.genricerror));
								message.setTextSize(25);
							} }
								// A null or empty reply skips parsing and shows the generic error
								// directly.
								if(response==null||response.toString().isEmpty()){
									message.setText(getResources().getString(R.string.genricerror));
									message.setTextSize(25);
									}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error){
							dialog.dismiss();
							// Text sizes are in scaled pixels: 25 for timeouts, 20 for no
							// connection or server errors. Other VolleyError types are only
							// logged.
							if (error instanceof TimeoutError) {	
								message.setText(getResources().getString(R.string.connectiontimeout));
								message.setTextSize(25);
							}
							if(error instanceof NoConnectionError){
								message.setText(getResources().getString(R.string.nointernet));
								message.setTextSize(20);
							}
							if(error instanceof ServerError){
								message.setText(getResources().getString(R.string.servererror));
								message.setTextSize(20);
							}
							Log.w("", "Getting Error.. " + error);
						}
					}) {

				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
				    // Runs when Volley builds the request body. It also sets the rideInfo field
				    // that onListItemClick later passes on.
				    rideInfo=(RideInfo)getArguments().get("RideInfo");
				    Map<String, String> params = new HashMap<String, String>();
					params.put("user_id", SessionUserid);
					params.put("source_location", rideInfo.sourcelocationLatLng);
					params.put("destination_location", rideInfo.DestinationlocationLatLng);
					// Appends seconds to the travel time, so "10:30" is sent as "10:30:00".
					params.put("date", rideInfo.TravelTime+":00");
					params.put("type", "all");
					// The server is asked for 10 rows per page; page carries the pagenumber
					// captured by this request.
					params.put("limit", "10");
					params.put("page", pagenumber+"");
					Log.w("Sending Request sourcelocationLatLng ", rideInfo.sourcelocationLatLng);
					Log.w("Sending Request TravelTime ", rideInfo.TravelTime);
					Log.w("Sending Request sourcelocation ", rideInfo.sourcelocation);
					Log.w("Sending Request Destinationlocation ", rideInfo.Destinationlocation);
					Log.w("Sending Request  DestinationlocationLatLng", rideInfo.DestinationlocationLatLng);
					Log.w("Sending Request  distance", rideInfo.distance);
		    	
				  return params;
				}


		 
			};
			 // Each attempt waits 10000 ms, with up to 5 retries. With Volley's default multiplier
			 // each retry doubles the timeout (10 s, 20 s, 40 s and so on), for up to six
			 // attempts.
			 myReq.setRetryPolicy(new DefaultRetryPolicy(10000, 5,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			 // The tag lets the dialog's cancel listener and onDestroy cancel this request.
			 myReq.setTag(TAG);
	        queue.add(myReq);
			    }

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			
		SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
		 String Select = pref.getString("SelectDriver", null);
		 // A first tap records "1" so onCreate no longer shows the hint, then hides the hint if it
		 // is showing.
		 if(Select==null){
			SharedPreferences.Editor preferencesEditor = pref.edit();
			preferencesEditor.putString("SelectDriver","1");
			preferencesEditor.commit();
			if(optionsview.isShown()){
   				optionsview.hide();
	   			}
		}
			// The whole list and the tapped position are passed so the detail screen can pick out
			// the chosen driver.
			Bundle bundle=new Bundle();
			bundle.putSerializable("RideInfo", rideInfo);
			bundle.putInt("Position",position);
			bundle.putSerializable("data", data);
			Intent intent=new Intent(getActivity(),DriverDetailsActivity.class);
			intent.putExtras(bundle);
		 	startActivity(intent);
		}
		/**
		 * Not cancellable with back: OK closes the whole activity, and Cancel leaves it open with
		 * whatever rows are loaded.
		 */
		public void showAlert() {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					getActivity());
			alertDialogBuilder.setTitle(getResources().getString(R.string.info));
			alertDialogBuilder
					.setMessage(getResources().getString(R.string.nodriver))
					.setCancelable(false)
					.setPositiveButton(
							getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int id) {
									dialog.dismiss();
					        		getActivity().finish();
					        	}

							})
					.setNegativeButton(
							getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
		
		 /**
		  * Wraps the list handed in, which is the same static data list that the reply listener
		  * fills.
		  */
		 public class CarListAdapter extends android.widget.BaseAdapter{
			 private Context mContext;
			 TextView txtCarName,txtDistance,txtDriverName,txtLanguge,txtHoby,txtSeat,txtGender;
			 ImageView driverimage;
			 RatingBar ratingBar;
			  int length; 
			 private ArrayList<CarListInfo> data=null;
			 public CarListAdapter(Context con,ArrayList<CarListInfo> info){
				 this.mContext=con;
				 this.data=info;
			 }
		
			@Override
			public int getCount() {
				
				return data.size();
			}

			@Override
			public Object getItem(int position) {
				
				return data.get(position);
			}

			@Override
			public long getItemId(int position) {
				
				// Every id is 0; row taps are handled by position instead.
				return 0;
			}

			@Override
			public View getView(int position, View view, ViewGroup parent) {

				// Reaching the last row loads the next page while more results exist
				if (position == getCount() - 1&&hasnext) {
					// page is incremented before the request, so it asks for the next number. For
					// example, after page 0 with hasnext true, binding row 9 requests page 1.
					page++;
					updatedetails(page);
					footer.setText(getResources().getString(
							R.string.loadingmsg));
				}
				// With no further pages the footer is hidden, so no loading text remains under the
				// last row.
				if (position == getCount() - 1&&!hasnext) {
					footerLayout.setVisibility(View.GONE);
				}
				// New rows are inflated and their views cached in a ViewHolder tag. Recycled rows
				// read the same views back from that tag.
				if (view == null) {
						view = LayoutInflater.from(getActivity()).inflate(R.layout.list_menu_items, parent,
							false);

					driverimage = (ImageView) view.findViewById(R.id.imgDriver);
					txtDriverName = (TextView) view.findViewById(R.id.txtDrivername);
					txtCarName = (TextView) view.findViewById(R.id.txtCarName);
					txtDistance = (TextView) view.findViewById(R.id.txtdistance);
					txtLanguge = (TextView) view.findViewById(R.id.txtLanguage);
					ratingBar = (RatingBar) view.findViewById(R.id.ratingBar1);
					txtHoby = (TextView) view.findViewById(R.id.txtHoby);
					txtSeat = (TextView) view.findViewById(R.id.txtSeat);
					txtGender=(TextView)view.findViewById(R.id.txtGender); 

					view.setTag(new ViewHolder(driverimage, txtDriverName,
							txtCarName,txtDistance, txtLanguge,
							ratingBar, txtHoby, txtSeat,txtGender));
				} else {
					ViewHolder viewHolder = (ViewHolder) view.getTag();
					driverimage = viewHolder.driverImage;
					txtDriverName = viewHolder.driverName;
					txtCarName = viewHolder.carName;
					txtDistance = viewHolder.distance;
					txtLanguge = viewHolder.languge;
					txtHoby = viewHolder.hoby;
					txtSeat = viewHolder.seat;
					ratingBar = viewHolder.ratingBar;
					txtGender=viewHolder.gender; 

				}
				
				// The rating bar is made non-focusable and non-clickable so taps reach the row and
				// trigger onListItemClick.
				ratingBar.setFocusable(false);
				ratingBar.setClickable(false);
				CarListInfo info = (CarListInfo) getItem(position);
				ViewHolder h = (ViewHolder) view.getTag();
			    ImageLoader imageLoader = ApplicationController
			              .getImageLoader();
			    // Shows no_image while loading and profileicon if the image request fails.
			    imageLoader.get(info.driver_image,
				ImageLoader.getImageListener(
				h.driverImage,R.drawable.no_image, R.drawable.profileicon));
			    h.driverName.setText(info.driver_name);
				h.carName.setText(info.vehicle_model);
				// The distance string is shown with "m" appended, e.g. "350" becomes "350m".
				h.distance.setText(info.distance+"m");
				h.languge.setText("Languages : "+info.languages);
				h.hoby.setText(info.driver_hobbies);
				h.seat.setText("Seat : "+info.avail_seats);
				// A rating string that is not numeric throws NumberFormatException while the row
				// is bound.
				h.ratingBar.setRating(Float.parseFloat(info
						.rating));
				h.gender.setText(info.gender);
				    return view;
			}

			 }
		 /**
		  * Holds the views of one row so recycled rows skip findViewById.
		  */
		 private static class ViewHolder {
			    public final ImageView driverImage;
			    public final TextView driverName,carName,distance,languge,hoby,seat,gender;
			    public final RatingBar ratingBar;
			 
			    public ViewHolder(ImageView img,TextView driverName,TextView carName,TextView distance,TextView languge,RatingBar ratingBar, TextView hoby,TextView seat,TextView gender) {
			    	this.driverImage = img;
			    	this.driverName = driverName;
			    	this.carName=carName;
			    	this.distance=distance;
			    	this.languge=languge;
			    	this.hoby=hoby;
			    	this.seat=seat;
			    	this.ratingBar = ratingBar;
			    	this.gender=gender;
			    }
		    }
		
	 }
	/**
	 * Two fixed pages, each created with the activity's extras bundle as arguments.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragmentinterest = null ;
			switch (position) {
			case 0:
				fragmentinterest = new CarListFragment();
				fragmentinterest.setArguments(bundle);
				break;
			case 1:
				fragmentinterest=new CarListByInterest();
				fragmentinterest.setArguments(bundle);
				break;
				
			}
			// Positions other than 0 and 1 would give null; getCount returning 2 keeps requests to
			// those two.
			return fragmentinterest;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			Locale l = Locale.getDefault();
			String Name = null ;
			switch (position) {
			case 0:
				Name = getResources().getString(R.string.alldriver);
				break;
			case 1:
				Name = getResources().getString(R.string.matchingdriver);
				break;
				
			}
			return Name;
		}
	}



	/**
	 * Both empty callbacks exist because the activity registers itself as the hint's event
	 * listener.
	 */
	@Override
	public void onShowcaseViewHide(ShowcaseView arg0) {
		
	}

	@Override
	public void onShowcaseViewShow(ShowcaseView arg0) {
		
	}

	

}
