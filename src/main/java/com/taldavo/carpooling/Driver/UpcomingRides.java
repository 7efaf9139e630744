/*
 * A list screen of the signed-in user's upcoming routes, loaded ten at a time from the server with
 * Volley POST requests, with a long-press menu to favourite, delete or mark a route current.
 * onCreate builds the shared list and its adapter, onCreateView asks for page 0, and each
 * successful reply appends rows, attaching the adapter on the first. Drawing the last row asks for
 * the next page while the server's hasnext flag is true. A long press stores the row's index and
 * route id, and the menu, a confirmation dialog and a server call follow in that order; each reply
 * edits the list and refreshes the adapter. Every request carries one tag, so onDestroy can cancel
 * whatever is still pending.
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
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request.Method;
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
 * Serves as the click listener for the book button and for every item of the operation menu, and
 * as the long-click listener for the list rows.
 */
public class UpcomingRides extends ListFragment implements View.OnClickListener,
		AdapterView.OnItemLongClickListener {

	/**
	 * Fetched again from ApplicationController by each method that sends a request.
	 */
	RequestQueue queue;
	/**
	 * Static, so all instances share it; each onCreate replaces it with an adapter over the new
	 * list.
	 */
	static AllRidesData allRidesData;
	/**
	 * The most recent result dialog, kept in a field so its OK button can dismiss it.
	 */
	AlertDialog alertDialog;
	/**
	 * The server's hasnext flag from the last successful page. getView uses it to choose between
	 * loading more rows and hiding the footer.
	 */
	boolean hasnext = false;
	/**
	 * True from a next-page request until its reply or error, so drawing the last row again
	 * meanwhile sends no second request.
	 */
	boolean loading = false;
	/**
	 * Zero-based number of the last page loaded. getView asks for the one after it, and that
	 * page's reply advances it.
	 */
	int page = 0;
	/**
	 * Tags this screen's requests so onDestroy can cancel them. Volley's cancelAll matches tags by
	 * identity, so each instance makes its own and leaves another instance's requests alone.
	 */
	String Tag = "Upcoming" + hashCode();
	

	/**
	 * The long-press operation menu, built anew by showDialog. The menu cases in onClick and the
	 * "no" buttons dismiss it, so they rely on showDialog having run first.
	 */
	Dialog op_dialog;
	/**
	 * Route id of the last long-pressed row, set in showDialog and read by selectFavoriteOperation
	 * and changeStatus.
	 */
	String selectedId;
	FrameLayout footerLayout;
	TextView footer;
	/**
	 * Position in data of the last long-pressed row. deleteroute, addToFavourite and
	 * changetoCurrent index data with this field, not with their position argument.
	 */
	int itemindex;
	/**
	 * Progress dialog shown during the favourite, delete and status requests. Its message is set
	 * for each operation before show is called.
	 */
	ProgressDialog dialog;
	/**
	 * Caches a row's child views in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	public static class ViewHolder {
		public final TextView locationdetails;
		public final TextView timings;
		public final ImageView clock;

		public ViewHolder(TextView location, TextView time, ImageView icon) {
			locationdetails = location;
			timings = time;
			clock = icon;
		}
	}

	/**
	 * Adapter over the same list object that the response handlers edit, so rows added to or
	 * removed from data appear once notifyDataSetChanged is called.
	 */
	public class AllRidesData extends BaseAdapter {
		private ArrayList<routeinfo> data = null;

		// Constructor
		public AllRidesData(ArrayList<routeinfo> info) {
			data = info;
		}

		@Override
		public int getCount() {
			return data.size(); // returns the size of the list object
		}

		@Override
		public Object getItem(int position) {

			return data.get(position); // returns a particular element of the
										// list
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so a row's id changes after an earlier row is
			// removed.
			return position; // returns the position of a particular item
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// reaching the last row loads the next page, or hides the footer when there is none
			if (position==getCount()-1 && hasnext==true && loading==false ) {
				// The page is advanced only when its reply arrives, so a failed page is asked for
				// again. With ten rows per page, drawing row 9 after the first load requests page 1.
				loading=true;
				getDataFromServer(page+1);
				// The footer row below the list shows the loading text until the page arrives.
				footer.setText(getResources().getString(R.string.loadingmsg));
			}
			// Once no more pages exist, the footer is hidden when the last row is drawn.
			if (position==getCount()-1 && hasnext==false ) {
				footerLayout.setVisibility(View.GONE);
			}

			TextView locationdetails;
			TextView timings;
			ImageView clock;

			// checks if the view is empty, to make use of the already loaded
			// views
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.activity_rideslist_item, parent, false);

				locationdetails = (TextView) convertView
						.findViewById(R.id.location);

				timings = (TextView) convertView.findViewById(R.id.Time);
				clock = (ImageView) convertView.findViewById(R.id.clock);
				convertView.setTag(new ViewHolder(locationdetails, timings,
						clock));

			} else {
				ViewHolder holder = (ViewHolder) convertView.getTag();
				locationdetails = holder.locationdetails;
				timings = holder.timings;
				clock = holder.clock;
			}

			// Both branches above have set the tag, so the holder is always present here.
			routeinfo p = (routeinfo) getItem(position);
			ViewHolder h = (ViewHolder) convertView.getTag();
			h.locationdetails.setText(p.sourcelocation);
			h.timings.setText(p.TravelTime);

			// Each branch sets the icon explicitly, so a recycled row never keeps the icon of the
			// route it showed before.
			if (p.isFavorite() == true) {
				h.clock.setImageDrawable(getResources().getDrawable(
						R.drawable.fav_clock));
			}
			if (p.isFavorite() == false) {
				h.clock.setImageDrawable(getResources().getDrawable(
						R.drawable.clock));
			}

			return convertView;
		}
		
	}

	Button bookmyride;
	TextView message;
	/**
	 * Static list of loaded routes, shared with the adapter. Rows keep the server's order, page
	 * after page.
	 */
	static ArrayList<routeinfo> data;
	String SessionUserid;
	SharedPreferences preferences = null;
	StringRequest myReq;
	ProgressBar bar;
	/**
	 * True until the first successful page. That reply clears the list, attaches the adapter and
	 * sets this to false.
	 */
	boolean Firstview = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The progress dialog, the list and the adapter are created here, before onCreateView
		// sends the first request, so the reply handler always finds them.
		dialog=new ProgressDialog(getActivity());
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		data = new ArrayList<routeinfo>();
		allRidesData = new AllRidesData(data);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.activity_allrides, container, false);
		message = (TextView) v.findViewById(R.id.message);
		bookmyride = (Button) v.findViewById(R.id.bookmyride);
		bar = (ProgressBar) v.findViewById(R.id.progressBar1);
		bookmyride.setOnClickListener(this);
		message.setText(getResources().getString(R.string.loadingmsg));
		// The first page is requested as soon as the view exists. The progress bar stays visible
		// until a reply or error hides it.
		getDataFromServer(page);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// The footer is added here rather than in onCreateView because getListView needs the
		// fragment's content view. The footer's position equals data.size(), which is why the
		// click handlers check position against the list size.
		footerLayout = (FrameLayout) getActivity().getLayoutInflater().inflate(
				R.layout.footer, null);
		footer = (TextView) footerLayout.findViewById(R.id.footer);
		getListView().addFooterView(footerLayout);
		getListView().setOnItemLongClickListener(this);
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// Skips the footer row, whose position falls past the end of data.
		if (position < data.size()) {
			routeinfo p = data.get(position);
			Bundle b = new Bundle();
			b.putString("Source", p.sourcelocation);
			b.putString("Destination", p.Destinationlocation);
			b.putString("Booking_time", p.Time);
			b.putString("Travel_time", p.TravelTime);
			b.putString("Status", p.status);
			b.putString("ID", p.routeid);
			startActivity(new Intent(getActivity(), Ride_details.class).putExtra("data", b));
		}
	}

	/**
	 * Posts user_id, status "future", limit 10 and the page number. On an "ok" reply it sets
	 * hasnext and page and appends the rows. Without a stored user id nothing is sent and an error
	 * message is shown instead.
	 */
	void getDataFromServer(int pagenumber) {

		 preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SessionUserid = preferences.getString("userid", null);
		String updationurl=Utils.URL+"getMyRoutes.php";
		queue = ApplicationController.getInstance().getRequestQueue();

		myReq=new StringRequest(Method.POST,updationurl,
				new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				
					// Cleared first, so a later draw of the last row can ask for the next page
					// again.
					loading=false;
					bar.setVisibility(View.GONE);
					message.setVisibility(View.VISIBLE);
					bookmyride.setVisibility(View.VISIBLE);

					if (response.toString().length() > 0 && response != null) {
						Log.w("", "" + response.toString());
						try {
							JSONObject jsonObject = new JSONObject(response.toString());
							if (jsonObject != null) {
								// Only the first successful reply clears the list, which drops any
								// rows left from before. Later pages append.
								if(Firstview==true)
									data.clear();
								String Result = jsonObject.getString("Response");
								if (Result.equalsIgnoreCase("ok")) {
									hasnext = jsonObject.getBoolean("hasnext");
									// The page counter moves only on an "ok" reply, so after an
									// error getView asks for the same page again.
									page = pagenumber;
									// A list_of_routes value of "0" only changes the message text;
									// the list array is still parsed.
									if(jsonObject.getString("list_of_routes").equalsIgnoreCase("0")){
										message.setText("No Data Available!");
									}
									
									JSONArray listarray = jsonObject
											.getJSONArray("list");

									for (int i = 0; i < listarray.length(); i++) {

										JSONObject listobject = listarray
												.getJSONObject(i);
										routeinfo info = new routeinfo();

										info.setlocation(listobject
												.getString("source_name"));
										info.setsourcelocationlatlng(listobject
												.getString("source_latlong"));
										info.setDestinationlocation(listobject
												.getString("destination_name"));
										info.setDestinationlocationlatlng(listobject
												.getString("destination_latlong"));
										info.setTravelTime(listobject
												.getString("time_start"));
										info.setstartTime(listobject
												.getString("date"));
										info.setStatus(listobject
												.getString("status"));
										info.setId(listobject
												.getString("route_id"));
										info.setFavorite(listobject
												.getString("favourites"));
										data.add(info);
									}
									// The adapter is attached once, on the first page. Later
									// replies only notify it.
									if(Firstview==true)
									{
										setListAdapter(allRidesData);
								      Firstview=false;
									}
								if(Firstview==false)
									allRidesData.notifyDataSetChanged();
								}

								// An "Error" reply shows the generic error text and hides the book
								// button.
								if (Result.equalsIgnoreCase("Error")) {
									message.setText(getResources().getString(R.string.genricerror));
									message.setTextSize(25);
									bookmyride.setVisibility(View.GONE);
								}
							}
						} catch (JSONException e) {
							showError();
							e.printStackTrace();
						}
					}

					if (response == null
							|| response.toString().isEmpty()) {
						showError();
					}

				
			}
		},new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

				// Clears loading and hides the bar for any error. Only timeout, no-connection and
				// server errors change the message, with their own text sizes.
				loading=false;
				bar.setVisibility(View.GONE);
				if (error instanceof TimeoutError) {
					message.setText(getString(R.string.connectiontimeout));
					message.setTextSize(25);
					bookmyride.setVisibility(View.GONE);
				}
				if (error instanceof NoConnectionError) {
					message.setText(getString(R.string.nointernet));
					message.setTextSize(20);
					bookmyride.setVisibility(View.GONE);
				}
				if (error instanceof ServerError) {
					message.setText(getString(R.string.servererror));
					message.setTextSize(20);
					bookmyride.setVisibility(View.GONE);
				}

			}
		} ){

			// Volley calls this when it builds the request body, so the values are read at send
			// time. pagenumber is captured from the enclosing call.
			@Override protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String>  params = new HashMap<String, String>();
				params.put("user_id", SessionUserid);
				params.put("status", "future");
				params.put("limit", "10");
				params.put("page", ""+pagenumber);
				return params;
			}
		};
		// A 10000 ms timeout and up to 5 retries. With Volley's default backoff multiplier of 1,
		// each retry doubles the timeout: 10 s, 20 s, 40 s and so on.
		myReq.setRetryPolicy(new DefaultRetryPolicy(
				 10000, 
				 5, 
				 DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// The shared tag lets onDestroy cancel this request together with the others.
		myReq.setTag(Tag);
		// The request is queued only when a user id is stored. Otherwise the block below hides the
		// bar and shows the error text.
		if(SessionUserid != null && !SessionUserid.isEmpty())
		queue.add(myReq);
		
		if(SessionUserid == null || SessionUserid.isEmpty())
		{
			bar.setVisibility(View.GONE);
			message.setText("Oops Some Error occured!");
			message.setTextSize(20);
			bookmyride.setVisibility(View.GONE);
			
		}
		
	}


	/**
	 * Shows the generic "try again" alert, used when a reply cannot be parsed or required input is
	 * absent.
	 */
	private void showError() {

		AlertDialogManager alert = new AlertDialogManager();
		alert.showAlertDialog(getActivity(), getResources().getString(R.string.tryagain),
				getResources().getString(R.string.genricerror), false);
	}

	/**
	 * The book button opens the map screen. Each menu item opens a confirmation dialog whose "yes"
	 * starts the operation and whose "no" closes the menu.
	 */
	@Override
	public void onClick(View v) {
		
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(getActivity());
		switch (v.getId()) {
		case R.id.bookmyride:
			startActivity(new Intent(getActivity(), ShowMap.class));
			break;
		case R.id.changetocurrent:
			// The progress message is set now, so it is already in place when changeStatus calls
			// show.
			dialog.setMessage(getString(R.string.change_status_current));
			builder.setMessage(getString(R.string.change_status_current_confirm));
			builder.setPositiveButton(getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							changeStatus();
						}
					});
			builder.setNegativeButton(getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							op_dialog.dismiss();
							return;
						}
					});
			builder.show();
			break;
		// This case leaves the progress message alone, because showDialog has already set the add
		// or remove text for this route.
		case R.id.favourite:
			builder.setMessage(getString(R.string.add_route_msg));
			builder.setPositiveButton(getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							selectFavoriteOperation(true);
						}
					});
			builder.setNegativeButton(getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							op_dialog.dismiss();
							return;
						}
					});
			builder.show();
			break;

		case R.id.delete:

			dialog.setMessage(getString(R.string.delete_route));
			builder.setMessage(getString(R.string.routedeleteconfirm));
			builder.setPositiveButton(getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							selectFavoriteOperation(false);
						}
					});
			builder.setNegativeButton(getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							op_dialog.dismiss();
							return;
						}
					});
			builder.show();
			break;
		// Any other view, such as the menu's cancel item, only closes the menu.
		default:

			op_dialog.dismiss();
			break;
		}

	}
	/**
	 * Compares route ids without regard to case, removes each match and refreshes the adapter
	 * after each removal.
	 */
	void updatelist(String id) {
		// remove the item with this route id from the list

		if(data!=null && data.size()>0){
			for (int y = 0; y < data.size(); y++) {
				String routeid = data.get(y).routeid;
				if (id.equalsIgnoreCase(routeid)){
					Log.w("", "Get values from data" + id + "  completed id "
							+ routeid);
					data.remove(y);
					allRidesData.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Flips the favourite flag of the matching route between "0" and "1". Flag stops the second
	 * check from undoing the first in the same pass: "0" becomes "1", Flag turns false, and the
	 * "1" branch is skipped.
	 */
	void updateFavouriteList(String id) {
		// toggle the favourite flag of the item with this route id
		if(data!=null && data.size()>0){
			for (int item = 0; item < data.size(); item++) {
				String routeid = data.get(item).routeid;
				if (id.equalsIgnoreCase(routeid)){
					Log.w("", "Runnig  in upcoming ");
					boolean Flag = true;
					routeinfo mrouteinfo = data.get(item);
					if (mrouteinfo.favorite.equalsIgnoreCase("0") && Flag == true) {
						mrouteinfo.setFavorite("1");
						routeinfo updatRouteinfo = mrouteinfo;
						data.remove(item);
						// The same object is put back at the same index, so the row keeps its
						// place in the list.
						data.add(item, updatRouteinfo);
						Log.w("", "Update Favourite Flag in upcoming "
								+ routeid);
						allRidesData.notifyDataSetChanged();
						Flag = false;
					}
					if (data.get(item).favorite.equalsIgnoreCase("1")
							&& Flag == true) {
						mrouteinfo.setFavorite("0");
						routeinfo updatRouteinfo = mrouteinfo;
						data.remove(item);
						data.add(item, updatRouteinfo);
						Log.w("", "Delete Favourite Flag in upcoming "
								+ updatRouteinfo.favorite);
						allRidesData.notifyDataSetChanged();
					}
				}

			} 
		}
	}

	/**
	 * Shows the progress dialog and closes the menu. True sends the favourite toggle and false
	 * deletes the route, both for the last long-pressed row.
	 */
	void selectFavoriteOperation(boolean Favorite) {
		
			dialog.show();
		
		op_dialog.dismiss();
		if (Favorite == true)
			addToFavourite(selectedId, itemindex);
		if (Favorite == false)
			deleteroute(selectedId);
	}

	/**
	 * Returning true consumes the long press, so onListItemClick does not also fire. The index
	 * check skips the footer row.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
			int position, long arg3) {

		if (position < data.size()) {

			routeinfo p = data.get(position);
			Bundle b = new Bundle();
			b.putString("Source", p.sourcelocation);
			b.putString("Destination", p.Destinationlocation);
			b.putString("Booking_time", p.Time);
			b.putString("Travel_time", p.TravelTime);
			b.putString("Status", p.status);
			b.putString("ID", p.routeid);
			// Saved before showDialog, which reads data at this index to label the favourite item.
			itemindex = position;
			showDialog(p.routeid);
		}
		return true;
	}

	/**
	 * Builds the operation menu for the given route. When the route's favourite flag is "1", the
	 * favourite item and the progress message switch to their remove wording.
	 */
	void showDialog(String itemid) {
		selectedId = itemid;
		op_dialog = new Dialog(getActivity());
		op_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		op_dialog.setContentView(R.layout.upcomingrides_operation);

		LinearLayout favourite = (LinearLayout) op_dialog
				.findViewById(R.id.favourite);
		LinearLayout changetocurrent = (LinearLayout) op_dialog
				.findViewById(R.id.changetocurrent);
		TextView favouritetxt = (TextView) op_dialog.findViewById(R.id.favtext);
		LinearLayout delete = (LinearLayout) op_dialog
				.findViewById(R.id.delete);
		LinearLayout cancel = (LinearLayout) op_dialog
				.findViewById(R.id.cancel);
		
		routeinfo mrouteinfo = data.get(itemindex);
		dialog.setMessage(getString(R.string.favoriteadd));
		if (mrouteinfo.favorite.equalsIgnoreCase("1")) {
			favouritetxt.setText(getString(R.string.favoritedeltitle));
			dialog.setMessage(getString(R.string.favoritedelmsg));
		}

		changetocurrent.setOnClickListener(this);
		favourite.setOnClickListener(this);
		delete.setOnClickListener(this);
		cancel.setOnClickListener(this);

		op_dialog.show();

	}

	/**
	 * Posts route_id to the delete endpoint. On "OK" it removes the row at itemindex and updates
	 * the adapter; on "Error" it shows a failure alert.
	 */
	void deleteroute(String routeid) {
		 preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		String updationurl=Utils.URL+"deleteMyRoute.php";
		queue = ApplicationController.getInstance().getRequestQueue();

		myReq=new StringRequest(Method.POST,updationurl,
				new Response.Listener<String>() {
			@Override
			public void onResponse(String response) 
			{
				dialog.dismiss();
				Log.w("", "" + response.toString());

				if (response.toString().length() > 0 && response != null) {
					Log.w("", "" + response.toString());

					try {
						JSONObject jsonObject = new JSONObject(
								response.toString());

						if (jsonObject != null) {

							if (jsonObject.getString("Response")
									.equalsIgnoreCase("OK")) {
								// The route id is read from data before the row is removed below,
								// so itemindex still points at the deleted route here.
								new AllRides()
										.updatelist(data.get(itemindex).routeid);
								data.remove(itemindex);
								allRidesData.notifyDataSetChanged();
								dialog.dismiss();
							}

							if (jsonObject.getString("Response")
									.equalsIgnoreCase("Error")) {
								AlertDialogManager alert = new AlertDialogManager();
								alert.showAlertDialog(getActivity(), getString(R.string.errormsg),
										getString(R.string.delete_failed), false);
							}

						}
					}
					
					
						catch (JSONException e) {
							 showError();

						}
					}

				
			}
		},new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

				dialog.dismiss();
				if (error instanceof TimeoutError) {
					AlertDialogManager alert = new AlertDialogManager();
					alert.showAlertDialog(getActivity(), getResources()
							.getString(R.string.connectiontimeout), getResources()
							.getString(R.string.connectiontimeoutmessage), false);
				}
				if (error instanceof NoConnectionError) {
					AlertDialogManager alert = new AlertDialogManager();
					alert.showAlertDialog(getActivity(), getResources()
							.getString(R.string.networkproblem), getResources()
							.getString(R.string.nointernet), false);
				}
				if (error instanceof ServerError) {
					AlertDialogManager alert = new AlertDialogManager();
					alert.showAlertDialog(getActivity(), "", getResources()
							.getString(R.string.genricerror), false);

				}

			}
		} ){

			@Override protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String>  params = new HashMap<String, String>();
				params.put("route_id", routeid);
	
				return params;
			}
		};
		myReq.setRetryPolicy(new DefaultRetryPolicy(
				 10000, 
				 5, 
				 DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		myReq.setTag(Tag);
		// With no route id, nothing is sent; the progress dialog closes and the generic error is
		// shown.
		if(routeid != null)
		queue.add(myReq);
		if(routeid == null)
		{	
			dialog.dismiss();
			showError();
			
		}
		
		
	}
	/**
	 * Sends the opposite of the route's current favourite state, then applies the same flip to the
	 * local row when the server answers "ok". mrouteinfo is taken from itemindex before sending,
	 * and getParams reads it when the request is built.
	 */
	void addToFavourite(String route_id, int postion) {


			preferences = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			SessionUserid = preferences.getString("userid", null);

			routeinfo mrouteinfo = data.get(itemindex);
			
			String updationurl=Utils.URL+"addFavourites.php";
			queue = ApplicationController.getInstance().getRequestQueue();

			myReq=new StringRequest(Method.POST,updationurl,
					new Response.Listener<String>() {
				@Override
				public void onResponse(String response) 
				{
					dialog.dismiss();
					Log.w("", "" + response.toString());

					if (response.toString().length() > 0 && response != null) {

						// Keeps the "1" check below from undoing a flip the "0" branch has just
						// made, as in updateFavouriteList.
						boolean Flag = true;
						try {
							JSONObject responseObject = new JSONObject(
									response);

							if (responseObject != null) {
								String responseType = responseObject
										.getString("Response");

								dialog.dismiss();
								if (responseType.equalsIgnoreCase("ok")) {
									new AllRides()
											.updateFavouriteList(route_id);
									if (mrouteinfo.favorite
											.equalsIgnoreCase("0")
											&& Flag == true) {
										mrouteinfo.setFavorite("1");
										routeinfo updatRouteinfo = mrouteinfo;
										data.remove(itemindex);
										data.add(itemindex, updatRouteinfo);
										Log.w("",
												"Update Favourite Flag in upcoming"
														+ updatRouteinfo.favorite);
										allRidesData.notifyDataSetChanged();
										Flag = false;
									}
									if (data.get(itemindex).favorite
											.equalsIgnoreCase("1")
											&& Flag == true) {
										mrouteinfo.setFavorite("0");
										routeinfo updatRouteinfo = mrouteinfo;
										data.remove(itemindex);
										data.add(itemindex, updatRouteinfo);
										Log.w("",
												"Delete Favourite Flag in upcoming"
														+ updatRouteinfo.favorite);
										allRidesData.notifyDataSetChanged();
									}
								}

								// Whatever the Response value, the server's ResponseType text is
								// shown in a dialog with its first character upper-cased.
								AlertDialog.Builder builder = new AlertDialog.Builder(
										getActivity());
								builder.setMessage(responseObject.getString(
										"ResponseType").substring(0, 1)
										.toUpperCase()
										+ responseObject.getString(
												"ResponseType")
												.substring(1));
								builder.setPositiveButton(
										getString(R.string.ok),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												alertDialog.dismiss();
												return;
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
				
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {

					dialog.dismiss();
					if (error instanceof TimeoutError) {
						AlertDialogManager alert = new AlertDialogManager();
						alert.showAlertDialog(getActivity(), getResources()
								.getString(R.string.connectiontimeout), getResources()
								.getString(R.string.connectiontimeoutmessage), false);
					}
					if (error instanceof NoConnectionError) {
						AlertDialogManager alert = new AlertDialogManager();
						alert.showAlertDialog(getActivity(), getResources()
								.getString(R.string.networkproblem), getResources()
								.getString(R.string.nointernet), false);
					}
					if (error instanceof ServerError) {
						AlertDialogManager alert = new AlertDialogManager();
						alert.showAlertDialog(getActivity(), "", getResources()
								.getString(R.string.genricerror), false);

					}

				}
			}
			){

				@Override protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String>  params = new HashMap<String, String>();
					params.put("user_id", SessionUserid);
					params.put("user_type", "1");
					params.put("route_id", route_id);
					// The flag sent is the inverse of the current state: "1" when the route is not
					// a favourite and "0" when it is.
					if(mrouteinfo.isFavorite() == false)
						 params.put("flag","1");
					if(mrouteinfo.isFavorite() == true)
						params.put("flag","0");
		
					
					return params;
				}
			};
			myReq.setRetryPolicy(new DefaultRetryPolicy(
					 10000, 
					 5, 
					 DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			myReq.setTag(Tag);
			if(SessionUserid != null && !SessionUserid.isEmpty())
			queue.add(myReq);
			
			if(SessionUserid == null || SessionUserid.isEmpty())
			{	dialog.dismiss();
				showError();
				
			}
		
	}

	/**
	 * Shows the progress dialog, closes the menu and sends the status change for the last
	 * long-pressed route.
	 */
	void changeStatus() {
		
		
		dialog.show();
	
	op_dialog.dismiss();

	changetoCurrent(selectedId, itemindex);

}
	/**
	 * Posts route_id to the status endpoint. On "ok" the route leaves this upcoming list, and the
	 * server's ResponseType text is then shown in a dialog.
	 */
	void changetoCurrent(String route_id, int postion) {
		
		
			preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			SessionUserid = preferences.getString("userid", null);
			
			routeinfo routeinfo=data.get(itemindex);
			String updationurl=Utils.URL+"changeStatus.php";
			queue = ApplicationController.getInstance().getRequestQueue();

			myReq=new StringRequest(Method.POST,updationurl,
					new Response.Listener<String>() {
				@Override
				public void onResponse(String response) 
				{
					dialog.dismiss();
					Log.w("", "" + response.toString());

					if (response.toString().length() > 0 && response != null) {
						try {
							JSONObject responseObject = new JSONObject(response);

							if (responseObject != null) {
								String responseType = responseObject
										.getString("Response");

								dialog.dismiss();
								if (responseType.equalsIgnoreCase("ok")) {
									// As in deleteroute, the id is taken from data before the row
									// at itemindex is removed.
									new AllRides().updatelist(data
											.get(itemindex).routeid);
									data.remove(itemindex);
									allRidesData.notifyDataSetChanged();
								}
							}

							AlertDialog.Builder builder = new AlertDialog.Builder(
									getActivity());
							builder.setMessage(responseObject.getString(
									"ResponseType").substring(0, 1)
									.toUpperCase()
									+ responseObject.getString("ResponseType")
											.substring(1));
							builder.setPositiveButton(getString(R.string.ok),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
											alertDialog.dismiss();
											return;
										}
									});

							alertDialog = builder.create();
							alertDialog.show();
						} catch (JSONException e) {
							showError();
							e.printStackTrace();
						}
					}
					
					}
				},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {

					dialog.dismiss();
					// Unlike the other requests, failures here are reported with Toasts rather
					// than alert dialogs.
					if (error instanceof TimeoutError) {
						Toast.makeText(
								getActivity(),
								getString(R.string.connectiontimeout),
								Toast.LENGTH_LONG).show();
					}
					if (error instanceof NoConnectionError) {
						Toast.makeText(getActivity(),
								getString(R.string.nointernet),
								Toast.LENGTH_LONG).show();
						try {
							myReq.getRetryPolicy().retry(error);
						} catch (VolleyError e) {
							e.printStackTrace();
						}
					}
					if (error instanceof ServerError) {

						try {
							myReq.getRetryPolicy().retry(error);
						} catch (VolleyError e) {
							e.printStackTrace();
						}
					}
					Log.w("", "Getting Error.. " + error);

				}
			}
			){

				@Override protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String>  params = new HashMap<String, String>();
					params.put("route_id", route_id);
					
					return params;
				}
			};
			myReq.setRetryPolicy(new DefaultRetryPolicy(
					 10000, 
					 5, 
					 DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			myReq.setTag(Tag);
			if(route_id != null)
			queue.add(myReq);
			if(route_id == null)
		{
			dialog.dismiss();
				queue.add(myReq);
		}
		
	}

	/**
	 * Cancelling by tag stops any pending request's handlers from running against this fragment's
	 * views after it is gone. The progress dialog is dismissed so it does not stay on screen.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		ApplicationController.getInstance().getRequestQueue().cancelAll(Tag);
		dialog.dismiss();
	}
}
