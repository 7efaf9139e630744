/*
 * Shows the signed-in user's completed routes as a paged list fetched from the server, and lets
 * the user open a route, toggle it as a favourite or delete it. getDetailsFromServer posts the
 * stored user id with status "completed", limit 10 and a page number, and its reply fills the
 * static data list that the AllRidesData adapter renders; binding the last row asks for the next
 * page while hasnext is set. A long press stores the row's position in itemindex and its id in
 * selectedId and opens an operation dialog, and onClick confirms the choice before
 * selectFavoriteOperation sends either favouriteOperations or deleteroute. On success those update
 * this list and also apply the same change through a new AllRides instance. Every request carries
 * this instance's Tag, so onDestroy and cancelling the progress dialog can cancel them together.
 */
package com.taldavo.carpooling.Driver;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import com.android.volley.toolbox.StringRequest;
import com.taldavo.carpooling.AlertDialogManager;
import com.taldavo.carpooling.ApplicationController;
import com.taldavo.carpooling.R;
import com.taldavo.carpooling.ShowMap;
import com.taldavo.carpooling.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own row long-press listener and as the click listener for the empty-view button
 * and the operation dialog's three entries, which onClick tells apart by view id.
 */
public class CompletedRides extends ListFragment implements AdapterView.OnItemLongClickListener,View.OnClickListener {

	/**
	 * Progress dialog shown while a favourite or delete request runs. showDialog and onClick set
	 * its message before it is shown, and cancelling it cancels all requests under Tag and opens
	 * ServiceProviderActivity.
	 */
	ProgressDialog dialog;
	/**
	 * Holds the most recently built request; each of the three request methods overwrites it.
	 */
	StringRequest myReq;
	RequestQueue queue;
	TextView footer;
	ProgressBar bar;
	LinearLayout  emptyview;
	AlertDialog alertDialog;
	Button bookmyride;
	Dialog op_dialog;
	/**
	 * Read again from the default preferences key "userid" each time a list or favourite request
	 * is built. A null or empty value stops that request from being queued.
	 */
	String SessionUserid;
	FrameLayout footerLayout;
	/**
	 * Static, so it is shared by every instance; onCreateView rebuilds it around the new data
	 * list.
	 */
	static AllRidesData _allRidesData;
	TextView message;
	/**
	 * Route id of the long-pressed row, set in showDialog and later sent by deleteroute and
	 * favouriteOperations.
	 */
	String selectedId;
	/**
	 * The server's hasnext flag from the latest ok reply; it gates next-page loading and decides
	 * whether the footer is hidden when the last row binds.
	 */
	boolean hasnext = false;
	/**
	 * True from a next-page request until its reply or error, so binding the last row again
	 * meanwhile sends no second request.
	 */
	boolean loading = false;
	/**
	 * True until the first ok reply. While it is set, every reply clears data before filling it
	 * and then installs the adapter.
	 */
	boolean Firstview = true;
	SharedPreferences preferences = null;
	/**
	 * Static row list shared by all instances and by the adapter; each onCreateView replaces it
	 * with a new empty list.
	 */
	static ArrayList<routeinfo> data;
	/**
	 * Last page number answered with ok; it starts at 0, so the first request asks for page 0.
	 */
	int page = 0;
	// Volley's cancelAll matches tags by identity, so each instance makes its own: leaving one
	// instance cancels only its requests, not those of the instance that replaces it.
	String Tag = "Completed" + hashCode();
	/**
	 * Position of the long-pressed row. The favourite and delete reply handlers index data with
	 * it, so it must still point at the same row when their reply arrives.
	 */
	int itemindex;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here, before any view exists, because the cancel listener set in onCreateView
		// and every request method use this one instance.
		dialog = new ProgressDialog(getActivity());
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
		View v =  inflater.inflate(R.layout.activity_allrides, container,false);
		message = (TextView) v.findViewById(R.id.message);
		bookmyride = (Button) v.findViewById(R.id.bookmyride);
		bar = (ProgressBar) v.findViewById(R.id.progressBar1);
		emptyview = (LinearLayout) v.findViewById(R.id.emptyview);
		bookmyride.setOnClickListener(this);
		message.setText("Loading Data..");
		// This only queues the request. Volley delivers the reply later on the main thread, and by
		// then data and _allRidesData below have been assigned.
		getDetailsFromServer(page);
		data = new ArrayList<routeinfo>();
		_allRidesData = new AllRidesData(data); 
		dialog.setCanceledOnTouchOutside(false);
		// Backing out of the progress dialog cancels every pending request of this instance and
		// opens ServiceProviderActivity.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				queue.cancelAll(Tag);
				startActivity(new Intent(getActivity() , ServiceProviderActivity.class));
				
				
			}
		});
		return v;
	}
	
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The footer becomes the row at position data.size(), which is why the click handlers
		// check the position against data.size(). It is added here, before the first reply calls
		// setListAdapter, because ListView before Android 4.4 accepts footers only before an
		// adapter is set.
		footerLayout = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.footer, null);
		footer = (TextView) footerLayout.findViewById(R.id.footer);
		getListView().addFooterView(footerLayout);
		getListView().setOnItemLongClickListener(this);
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// A tap on the footer row has position data.size(), so this check keeps it from reaching
		// data.get.
		if(position < data.size()){
			routeinfo p=data.get(position);
					Bundle b= new Bundle();
					b.putString("Source",p.sourcelocation);
					b.putString("Destination",p.Destinationlocation);
					b.putString("Booking_time",p.Time);
					b.putString("Travel_time",p.TravelTime);
					b.putString("Status",p.status);
					b.putString("ID",p.routeid);
					// Ride_details receives the row's fields in a Bundle under the extra "data".
					startActivity(new Intent(getActivity(),Ride_details.class).putExtra("data", b));		
		}
	
	}
	
	
	
	/**
	 * Posts one page request for completed routes. pagenumber is captured by getParams and, on an
	 * ok reply, stored into page, and each call replaces queue and myReq.
	 */
	void getDetailsFromServer(final int pagenumber){
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SessionUserid = preferences.getString("userid",null);
		String updationurl = Utils.URL+"getMyRoutes.php";
		queue = ApplicationController.getInstance().getRequestQueue();
		myReq = new StringRequest(Request.Method.POST, updationurl, new Response.Listener<String>(){
			@Override
			public void onResponse(String response) {
				
				// Clearing loading on any reply lets the next binding of the last row request
				// another page.
				loading = false;
				// While Firstview is still set, each reply clears the list first; once the adapter
				// is installed, later pages append to it.
				if(Firstview)
				data.clear();
				bar.setVisibility(View.GONE);
				message.setVisibility(View.VISIBLE);
				bookmyride.setVisibility(View.VISIBLE);
				
				if(response.toString().length() > 0 && response != null ){
					Log.w("", "" + response.toString());
				try {
							JSONObject jsonObject = new JSONObject(response.toString());
							if (jsonObject != null) {
								String Result = jsonObject.getString("Response");
								if(Result.equalsIgnoreCase("ok")){
					
								 // page advances only here, after an ok reply. For example, with
								 // page 0 loaded and hasnext true, binding the last row requests
								 // page 1, and page becomes 1 only when that reply is ok. A failed
								 // request leaves page unchanged, so the next binding asks for the
								 // same page again.
								 hasnext = jsonObject.getBoolean("hasnext");
								 page = pagenumber;
								// A list_of_routes of "0" only changes the message text; the list
								// array is still parsed below.
								if(jsonObject.getString("list_of_routes").equalsIgnoreCase("0"))
								message.setText(getResources().getString(R.string.nodata));
								// A missing "list" key or any missing row field throws
								// JSONException, which ends in the generic error dialog.
								JSONArray listarray = jsonObject.getJSONArray("list");
							 for(int i = 0 ; i <listarray.length() ; i++ ){
								
								JSONObject listobject = listarray.getJSONObject(i);
								routeinfo info = new routeinfo();
								info.setlocation(listobject.getString("source_name"));
								info.setsourcelocationlatlng(listobject.getString("source_latlong"));
								info.setDestinationlocation(listobject.getString("destination_name"));
								info.setDestinationlocationlatlng(listobject.getString("destination_latlong"));
								info.setTravelTime(listobject.getString("time_start"));
								info.setstartTime(listobject.getString("date"));
								info.setStatus(listobject.getString("status"));
								info.setId(listobject.getString("route_id"));
								info.setFavorite(listobject.getString("favourites"));
								data.add(info);	
								
							}
								 // The first ok reply installs the adapter and clears Firstview.
								 // Because of that, the check that follows also runs on that same
								 // reply and notifies the adapter.
								 if (Firstview) {
									    setListAdapter(_allRidesData);
										Firstview = false;
									}

									if (!Firstview) {
										_allRidesData.notifyDataSetChanged();
									}
								}
								
								// An "Error" result replaces the message and hides the book
								// button, but the rows already loaded stay in place.
								if(Result.equalsIgnoreCase("Error")){
									message.setText("Some Error Occured");
									message.setTextSize(25);
									bookmyride.setVisibility(View.GONE);
								}
							}
						}catch (JSONException e) {
								e.printStackTrace();

							 // Malformed JSON shows the generic try-again alert on top of whatever
							 // the list already shows.
							 showError();
					}

				}
				// An empty body also ends in the generic error dialog.
				if(response == null || response.toString().isEmpty()){
					showError();
				}

			}
		}, new Response.ErrorListener() {
	            @Override
	            public void onErrorResponse(VolleyError error) {
	                // loading is reset on any error, so a later binding of the last row can retry.
	                // Only timeout, no-connection and server errors change the message; other
	                // error types just hide the progress bar.
	                loading = false;
	                bar.setVisibility(View.GONE);
	            	if (error instanceof TimeoutError) {
	            		message.setText(getResources().getString(R.string.connectiontimeout));
	            		message.setTextSize(25);
	            		bookmyride.setVisibility(View.GONE);
					}
					if (error instanceof NoConnectionError) {
						message.setText(getResources().getString(R.string.nointernet));
						message.setTextSize(20);
						bookmyride.setVisibility(View.GONE);
					}
					if (error instanceof ServerError) {
						message.setText(getResources().getString(R.string.servererror));
						message.setTextSize(20);
						bookmyride.setVisibility(View.GONE);
					}
					
	  			  }
	    })


		{
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> params = new HashMap<String, String>();
					params.put("user_id",SessionUserid);
					params.put("status","completed");
					params.put("limit","10");
					params.put("page",pagenumber+"");
					return params;
				}

		};

		// 10000 ms timeout with up to 5 retries. With Volley's default backoff multiplier of 1,
		// the timeout doubles on each retry: 10 s, 20 s, 40 s, 80 s, 160 s, 320 s over six
		// attempts.
		myReq.setRetryPolicy(new DefaultRetryPolicy(
	            10000,
	            5,
	            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// The shared per-instance Tag lets onDestroy and the progress dialog's cancel listener
		// drop this request.
		myReq.setTag(Tag);
		if(SessionUserid != null && !SessionUserid.isEmpty())
		queue.add(myReq);

		// Without a stored user id nothing is sent. The progress bar is hidden and the loading
		// text is replaced with a generic error, with the book button hidden.
		if(SessionUserid == null || SessionUserid.isEmpty()){
			dialog.dismiss();
			bar.setVisibility(View.GONE);
			message.setText(getResources().getString(R.string.genricerror));
			message.setTextSize(20);
			bookmyride.setVisibility(View.GONE);
		}

	}

	
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// Uses the same footer guard as onListItemClick. Returning true consumes the long press,
		// so onListItemClick does not also fire.
		if(position < data.size()){
			routeinfo p=data.get(position);
					Bundle b= new Bundle();
					b.putString("Source",p.sourcelocation);
					b.putString("Destination",p.Destinationlocation);
					b.putString("Booking_time",p.Time);
					b.putString("Travel_time",p.TravelTime);
					b.putString("Status",p.status);
					b.putString("ID",p.routeid);
					// Must be set before showDialog, which reads the row at itemindex to choose
					// the favourite label.
					itemindex = position;
					showDialog(p.routeid);
					
		}
		return true;
	}
	
	
	
	/**
	 * Adapter over the list passed to its constructor, which onCreateView passes as the static
	 * data; each row's id is its position.
	 */
	public class AllRidesData extends BaseAdapter {
		 private ArrayList<routeinfo> data = null;

		 public AllRidesData(ArrayList<routeinfo> info) {
	        data = info;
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
	        return position;
	    }

	    @Override
	    public View getView(int position, View view, ViewGroup parent) { 
	    	// Reaching the last row while more pages exist and no page request is still running
	    	// requests the next page. page is advanced only when that page arrives.
	    	if (position == getCount()-1 && hasnext && !loading) {
				loading = true;
				getDetailsFromServer(page + 1);
				// The footer shows the loading text until the list grows and the new last row
				// binds.
				footer.setText(getResources().getString(R.string.loadingmsg));
			}
			// With no further pages, binding the last data row hides the footer.
			if (position == getCount()-1 && !hasnext) {
				footerLayout.setVisibility(View.GONE);
			}

	        // A newly inflated row keeps its three child views in a ViewHolder tag, so recycled
	        // rows skip findViewById.
	        if (view == null) {
		       view = LayoutInflater.from(getActivity()).inflate(R.layout.activity_rideslist_item, parent, false);
		       final TextView location = (TextView) view.findViewById(R.id.location);
		       final TextView time = (TextView) view.findViewById(R.id.Time);	
		       final ImageView icon = (ImageView) view.findViewById(R.id.clock);
		       view.setTag(new ViewHolder(location, time, icon));
	      } else { 
	    	     ViewHolder viewHolder = (ViewHolder) view.getTag();
	    	     final TextView locationdetails = viewHolder.locationdetails;
	    	     final TextView timings = viewHolder.timings;
	    	    final ImageView clock = viewHolder.clock;
	      }
	      routeinfo p = (routeinfo) getItem(position);
	     final ViewHolder h = (ViewHolder) view.getTag();
	      h.locationdetails.setText(p.sourcelocation);
	      h.timings.setText(p.TravelTime);
	      // Favourites show fav_clock when their status matches NOT_STARTED_STATUS and
	      // clock_completed when it matches COMPLETED_STATUS, both compared ignoring case. A
	      // favourite with any other status gets no new image here.
	      if(p.isFavorite() ){
	    	  if(p.status.equalsIgnoreCase(Contstants.NOT_STARTED_STATUS)){
	    	  h.clock.setImageDrawable(getResources().getDrawable(R.drawable.fav_clock));
	    	  }
	    	  if(p.status.equalsIgnoreCase(Contstants.COMPLETED_STATUS)){
	    		  h.clock.setImageDrawable(getResources().getDrawable(R.drawable.clock_completed));
	    	  }
	    	  
	      }
	    // Non-favourites show clock_finished whatever their status is.
	    if(!p.isFavorite())
	    	h.clock.setImageDrawable(getResources().getDrawable(R.drawable.clock_finished));
	    
	      
	      return view;
	    }
		
	}
	
	   /**
	    * Caches a row's location text, time text and clock icon; one is created per inflated row
	    * view and read back from its tag.
	    */
	   private static class ViewHolder {
	       
		   public final TextView locationdetails;
		   public final TextView timings;
		   public final ImageView clock;
	        
	        public ViewHolder(TextView locationdetails, TextView timings,ImageView icon) {
	        	this.locationdetails = locationdetails;
	        	this.timings = timings;
	            this.clock = icon;
	           
	        }
	    }
	
	/**
	 * Shows an alert through AlertDialogManager with the try-again string as title and the generic
	 * error string as message.
	 */
	private void showError() {
		AlertDialogManager alert = new AlertDialogManager();
		alert.showAlertDialog(getActivity(),
				getResources().getString(R.string.tryagain),
				getResources().getString(
						R.string.genricerror), false);
	}
	
	/**
	 * Opens the operation dialog for the long-pressed row. The progress message defaults to the
	 * add confirmation, and a row whose favorite flag is "1" switches both the entry label and the
	 * message to their removal strings.
	 */
	void showDialog(String itemid){
		selectedId=itemid;
		op_dialog = new Dialog(getActivity());
		op_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		op_dialog.setContentView(R.layout.rides_operation);
		LinearLayout favourite = (LinearLayout) op_dialog.findViewById(R.id.favourite);
		TextView favouritetxt = (TextView) op_dialog.findViewById(R.id.favtext);
		LinearLayout delete = (LinearLayout) op_dialog.findViewById(R.id.delete);
		LinearLayout cancel = (LinearLayout) op_dialog.findViewById(R.id.cancel);
		
		// Depends on itemindex having been set by onItemLongClick just before this call.
		routeinfo mrouteinfo = data.get(itemindex);
		dialog.setMessage(getResources().getString(R.string.favoriteaddconfirm));
		if(mrouteinfo.favorite.equalsIgnoreCase("1")){
		favouritetxt.setText(getResources().getString(R.string.favoritedeltitle));
		dialog.setMessage(getResources().getString(R.string.favoritedelmsg));
		}
		favourite.setOnClickListener(this);
		delete.setOnClickListener(this);
		cancel.setOnClickListener(this);
		op_dialog.show();
	}

	@Override
	public void onClick(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		switch(v.getId()){
		
		case R.id.bookmyride:
			startActivity(new Intent(getActivity(),ShowMap.class));
			break;
		
		// Yes confirms through selectFavoriteOperation(true); No only closes the operation dialog
		// and sends nothing.
		case R.id.favourite:
			builder.setMessage(getResources().getString(R.string.favoriteaddconfirm));
			builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					selectFavoriteOperation(true);
					
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					op_dialog.dismiss();
				}
			});
			builder.show();
			break;
		case R.id.delete:
			// Sets the progress text that shows while the delete request runs.
			dialog.setMessage(getResources().getString(R.string.deletemsg));
			builder.setMessage(getResources().getString(R.string.deletionwarning));
			builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// false selects the delete path in selectFavoriteOperation.
					selectFavoriteOperation(false);
					
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					op_dialog.dismiss();
				}
			});
			builder.show();
			break;
		
		default :
			op_dialog.dismiss();
			break;
		}
		
		
		
	}
	
	
	
	/**
	 * Remove From List After operation has performed over server**/
  void updatelist(String routeId){
		// Removes rows whose route id matches routeId ignoring case and notifies the adapter after
		// each removal; a null or empty list returns at once.
		if(data == null || data.isEmpty())
	      return ;	
		for(int y =0  ; y < data.size() ; y++ ){
			String routeid = data.get(y).routeid;
			if(routeId.equalsIgnoreCase(routeid)){
				data.remove(y);
				_allRidesData.notifyDataSetChanged();
				}
			}
	  return;
  }

	/**
	 * Flips the favorite flag between "0" and "1" on rows whose route id matches ignoring case.
	 * Removing the row and adding it back at the same index keeps its position in the list.
	 */
	void updateFavouriteList(String routeId){
		if(data == null || data.size() <=0)
		  return;
		for(int item =0 ;item < data.size() ; item++ ){
			String routeid = data.get(item).routeid;
			if(routeId.equalsIgnoreCase(routeid)){
				Log.w("", "Runnig  in Completed ");
				// Flag keeps the second check from undoing the first. For example, "0" becomes
				// "1", and the "1" check that follows then sees Flag false and leaves it as "1".
				boolean Flag = true ;
				routeinfo mrouteinfo = data.get(item);
				if(mrouteinfo.favorite.equalsIgnoreCase("0") && Flag ){
					mrouteinfo.setFavorite("1");
					routeinfo updatRouteinfo = mrouteinfo;
					data.remove(item);
					data.add(item ,updatRouteinfo );
					Log.w("", "Update Favourite Flag in Completed "+routeid);
					_allRidesData.notifyDataSetChanged();
					 Flag= false;
					}
					// Reached with Flag still true only when the first branch did nothing, so "1"
					// becomes "0".
					if(data.get(item).favorite.equalsIgnoreCase("1") && Flag){
						mrouteinfo.setFavorite("0");
						routeinfo updatRouteinfo = mrouteinfo;
						data.remove(item);
						data.add(item ,updatRouteinfo );
						Log.w("", "Delete Favourite Flag in Completed "+updatRouteinfo.favorite);
						_allRidesData.notifyDataSetChanged();
						}
					} 
		  }
	}

		/***
		 * If user press ok
		 */
		
		void selectFavoriteOperation(boolean Favorite){
		// Shows the progress dialog and closes the operation dialog before sending. true toggles
		// the favourite for selectedId, and false deletes selectedId.
		dialog.show();
			op_dialog.dismiss();
			if(Favorite)
			favouriteOperations(selectedId,itemindex);
			
			if(!Favorite)
			deleteroute(selectedId);
			
		}
		
		/**
		  * Toggle Favourite
		  */
		  void favouriteOperations(final String route_id , final int postion){
			  // The row at itemindex is captured when the request is built, so getParams and the
			  // reply both work on that same object.
			  preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			  SessionUserid = preferences.getString("userid", null);
			  final String url = Utils.URL+"addFavourites.php";
			  final routeinfo mrouteinfo = data.get(itemindex);
			  queue = ApplicationController.getInstance().getRequestQueue();
			  myReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>(){
				  @Override
				  public void onResponse(String response) {
					  // The progress dialog closes on any reply, including an empty one.
					  dialog.dismiss();
				
					  if(response.toString().length() > 0 && response != null ){
						Log.w("", "" + response.toString());
						boolean Flag = true;
				
						try {
							JSONObject responseObject = new JSONObject(response);
							if (responseObject != null) {
								String responseType = responseObject.getString("Response");
								dialog.dismiss();
								// On ok, the same toggle is applied through a new AllRides
								// instance, and then this row's flag flips with the same Flag
								// guard used in updateFavouriteList.
								if (responseType.equalsIgnoreCase("ok")) {
									new AllRides().updateFavouriteList(route_id);
									if (mrouteinfo.favorite.equalsIgnoreCase("0") && Flag) {
										mrouteinfo.setFavorite("1");
										routeinfo updatRouteinfo = mrouteinfo;
										data.remove(itemindex);
										data.add(itemindex, updatRouteinfo);
										Log.w("", "Update Favourite Flag in Completed" + updatRouteinfo.favorite);
										_allRidesData.notifyDataSetChanged();
										Flag = false;
									}
									if (data.get(itemindex).favorite.equalsIgnoreCase("1") && Flag) {
										mrouteinfo.setFavorite("0");
										routeinfo updatRouteinfo = mrouteinfo;

										data.remove(itemindex);
										data.add(itemindex, updatRouteinfo);
										Log.w("", "Delete Favourite Flag in Completed" + updatRouteinfo.favorite);
										_allRidesData.notifyDataSetChanged();
									}
								}
								// Runs for any parsed reply, ok or not. The server's ResponseType
								// is shown with its first letter upper-cased, so "done" would show
								// as "Done".
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setMessage(responseObject.getString("ResponseType").substring(0, 1).toUpperCase() + responseObject.getString("ResponseType").substring(1)   );
								builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// alertDialog is a field so this listener can reach the
										// dialog it belongs to.
										alertDialog.dismiss();

									}
								});
								alertDialog = builder.create();
								alertDialog.show();

							}
						}catch (JSONException e) {
							showError();
							e.printStackTrace();
						}

					}
			  	}
			  },new Response.ErrorListener(){
				  @Override
				  public void onErrorResponse(VolleyError error) {
					  // Only timeout, no-connection and server errors show an alert; every error
					  // closes the progress dialog.
					  dialog.dismiss();
					  if(error instanceof TimeoutError){
						  AlertDialogManager alert = new AlertDialogManager();
						  alert.showAlertDialog(getActivity(), getResources().getString(R.string.connectiontimeout), getResources().getString(R.string.connectiontimeoutmessage), false);
					  }
					  if(error instanceof NoConnectionError){
						  AlertDialogManager  manager = new  AlertDialogManager();
						  manager.showAlertDialog(getActivity(), getResources().getString(R.string.networkproblem),getResources().getString(R.string.nointernet), false);

					  }
					  if(error instanceof ServerError){
						  AlertDialogManager alert = new AlertDialogManager();
						  alert.showAlertDialog(getActivity(),getResources().getString(R.string.tryagain), getResources().getString(R.string.servererror), false);
					  }
				  }
			  })

			  {
				  @Override
				  protected Map<String, String> getParams() throws AuthFailureError {
					  Map<String, String> params = new HashMap<String , String>();
					  params.put("user_id",SessionUserid);
					  params.put("user_type","1");
					  params.put("route_id",route_id);
					  if(!mrouteinfo.isFavorite())
					  params.put("flag","1");
					  if(mrouteinfo.isFavorite())
						  params.put("flag","0");	
					  return params;

				  }
			  };

			  myReq.setRetryPolicy(new DefaultRetryPolicy(10000, 5, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			  myReq.setTag(Tag);
			  if(SessionUserid != null && !SessionUserid.isEmpty())
			  queue.add(myReq);

			  // Without a stored user id nothing is sent, and the progress dialog gives way to the
			  // generic error.
			  if(SessionUserid == null || SessionUserid.isEmpty()){
				  dialog.dismiss();
				  showError();
			  }

		  }
		  /**
		   * Delete Route
		   */
		  void deleteroute(final String routeid){
			  // Queueing depends only on the routeid argument, but the request body sends
			  // selectedId as route_id.
			  preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			  String updationurl = Utils.URL+"deleteMyRoute.php";
			  queue = ApplicationController.getInstance().getRequestQueue();
			  myReq = new StringRequest(Request.Method.POST, updationurl, new  Response.Listener<String>(){
				  @Override
				  public void onResponse(String response) {
					  dialog.dismiss();
					  if(response.toString().length() > 0 && response != null ){
						  Log.w("", "" + response.toString());
						  try {
							  JSONObject jsonObject = new JSONObject(response.toString());
							  if (jsonObject != null) {
								  // On OK the row at itemindex is first removed from the AllRides
								  // list by route id, then from this list by position.
								  if (jsonObject.getString("Response").equalsIgnoreCase("OK")) {
									  new AllRides().updatelist(data.get(itemindex).routeid);
									  data.remove(itemindex);
									  _allRidesData.notifyDataSetChanged();
									  dialog.dismiss();
								  }
								  // An "Error" reply leaves the list unchanged and shows a fixed
								  // deletion-failed alert.
								  if (jsonObject.getString("Response").equalsIgnoreCase("Error")) {
									  AlertDialogManager manager = new AlertDialogManager();
									  manager.showAlertDialog(getActivity(), "Error", "Please try again,Deletion is Failed", false);
								  }
							  }
						  }catch (JSONException e){
							 showError();
						  }
					  }

				  }
			  },new Response.ErrorListener(){
				  @Override
				  public void onErrorResponse(VolleyError error) {
					  dialog.dismiss();
					  if(error instanceof TimeoutError){
						  AlertDialogManager  alert = new AlertDialogManager();
						  alert.showAlertDialog(getActivity(),getResources().getString(R.string.connectiontimeout) ,getResources().getString(R.string.connectiontimeoutmessage), false);
					  }
					  if (error instanceof NoConnectionError) {
						  AlertDialogManager  manager = new  AlertDialogManager();
						  manager.showAlertDialog(getActivity(), getResources().getString(R.string.networkproblem),getResources().getString(R.string.nointernet), false);
					  }
					  if (error instanceof ServerError) {
						  AlertDialogManager alert = new AlertDialogManager();
						  alert.showAlertDialog(getActivity(), getResources().getString(R.string.tryagain), getResources().getString(R.string.servererror), false);
					  }
				  }
			  }){
				  @Override
				  protected Map<String, String> getParams() throws AuthFailureError {
					  Map<String, String> params = new HashMap<String, String>();
					  // The only form field is route_id; no user id is sent with a delete.
					  params.put("route_id",selectedId);
					  return params;

				  }
			  };
			  myReq.setRetryPolicy(new DefaultRetryPolicy(10000,5, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			  myReq.setTag(Tag);
			  // Only a null routeid stops the send; an empty string is still sent.
			  if(routeid != null)
			  queue.add(myReq);

			  if(routeid == null){
				  dialog.dismiss();
				  showError();
			  }

	    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		ApplicationController.getInstance().getRequestQueue().cancelAll(Tag);
		dialog.dismiss();
	}

}
