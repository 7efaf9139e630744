/*
 * Shows the signed-in user's routes in a list, loaded from the server ten at a time, and lets a
 * tap open a route's details while a long press offers favouriting or deleting it. onCreateView
 * asks for the current page; each reply fills the shared data list, and the first reply attaches
 * the adapter, whose getView asks for the next page when the last row is drawn. A long press
 * records itemindex and selectedId before showDialog, and onClick confirms and then hands over to
 * selectFavoriteOperation, which calls favouriteOperations or deleteroute. Those replies edit data
 * in place and pass the change to UpcomingRides or CompletedRides according to the row's status.
 * All three requests share this instance's Tag, and onDestroy cancels them.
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
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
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
 * Acts as its own long-press and click listener: it handles the book button and the three options
 * in the operations dialog.
 */
public class AllRides extends ListFragment implements AdapterView.OnItemLongClickListener,
		View.OnClickListener {

	/**
	 * The status text above the list; error handlers overwrite it with a message and a larger
	 * size.
	 */
	TextView message;
	Button bookmyride;
	ProgressDialog dialog;
	/**
	 * Inflated in onActivityCreated; getView later hides it once the last page has been drawn.
	 */
	FrameLayout footerLayout;
	/**
	 * Switched to the loading string while a next-page request is running.
	 */
	TextView footer;
	/**
	 * Set from the reply's "hasnext". Starting false means no next-page request is sent before the
	 * first reply says more pages exist.
	 */
	boolean hasnext = false;
	/**
	 * True from a next-page request until its reply or error, so drawing the last row again
	 * meanwhile sends no second request.
	 */
	boolean loading = false;
	ProgressBar bar;
	/**
	 * True until the first successful list reply. That reply clears data and attaches the adapter;
	 * later replies only append and notify.
	 */
	boolean Firstview = true;
	/**
	 * The options dialog built by showDialog. The negative buttons, the default click case and
	 * selectFavoriteOperation all dismiss it.
	 */
	Dialog op_dialog;
	/**
	 * Static, so each instance reads the list and adapter created by the latest onCreate.
	 */
	static AllRidesData allRidesData;
	static ArrayList<routeinfo> data;
	SharedPreferences preferences = null;

	AlertDialog alertDialog;

	RequestQueue queue;
	/**
	 * The most recently built request; the favourite error handler reads its retry policy through
	 * this field.
	 */
	StringRequest myReq;
	/**
	 * Read from the "userid" preference before list and favourite requests; getParams takes it
	 * from this field when Volley builds the body.
	 */
	String SessionUserid;

	/**
	 * The last page loaded, starting from 0. A next-page request asks for the one after it, and
	 * its reply raises it.
	 */
	int page = 0;
	// Volley's cancelAll matches tags by identity, so each instance makes its own: leaving one
	// instance cancels only its requests, not those of the instance that replaces it.
	String Tag = "GetList" + hashCode();
	/**
	 * The route id and row position of the last long press; the delete and favourite handlers read
	 * both after confirmation.
	 */
	String selectedId;
	int itemindex;
	final String True = "1";
	final String False = "0";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A single progress dialog reused by every operation; showDialog and the delete click
		// change its message before it is shown.
		dialog = new ProgressDialog(getActivity());
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Built before onCreateView sends its request, so the reply always finds a list and an
		// adapter to fill. The adapter wraps this same list object.
		data = new ArrayList<routeinfo>();
		allRidesData = new AllRidesData(data);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.activity_allrides, container,
				false);

		message = (TextView) v.findViewById(R.id.message);
		bookmyride = (Button) v.findViewById(R.id.bookmyride);
		bar = (ProgressBar) v.findViewById(R.id.progressBar1);

		bookmyride.setOnClickListener(this);

		// Uses the current page value, which is 0 on first creation.
		getDetailsFromServer(page);

		return v;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// The footer is added here, before any reply calls setListAdapter, so the list already
		// holds the footer when the adapter arrives.
		footerLayout = (FrameLayout) getActivity().getLayoutInflater().inflate(
				R.layout.footer, null);
		footer = (TextView) footerLayout.findViewById(R.id.footer);

		getListView().addFooterView(footerLayout);
		getListView().setOnItemLongClickListener(this);

		// Both animations go into set, but setAnimation receives animation, which at that point
		// holds the 100 ms slide from one own-height above.
		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(1800);
		set.addAnimation(animation);

		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				-1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(100);
		set.addAnimation(animation);

		getListView().setAnimation(animation);

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// The footer occupies position data.size(), so the check keeps a tap on it from indexing
		// past the list.
		if (position < data.size()) {
			routeinfo p = data.get(position);

			Bundle b = new Bundle();
			// Ride_details receives these keys inside the "data" bundle; Booking_time comes from
			// Time and Travel_time from TravelTime.
			b.putString("Source", p.sourcelocation);
			b.putString("Destination", p.Destinationlocation);

			b.putString("Booking_time", p.Time);

			b.putString("Travel_time", p.TravelTime);

			b.putString("Status", p.status);
			b.putString("ID", p.routeid);

			startActivity(new Intent(getActivity(), Ride_details.class)
					.putExtra("data", b));

		}

	}

	@Override
	public void onResume() {

		super.onResume();
	}

	/**
	 * Matches route ids case-insensitively, removes the matching rows from data and notifies the
	 * adapter after each removal.
	 */
	void updatelist(String routeId) {
		String routeid;
		for (int y = 0; y < data.size(); y++) {
			routeid = data.get(y).routeid;
			if (routeId.equalsIgnoreCase(routeid)) {
				data.remove(y);
				allRidesData.notifyDataSetChanged();

			}
		}
	}

	/**
	 * Flips the favourite flag of every row whose id matches, keeping each row at its index. For
	 * example, a row at "0" is set to "1" by the first block, which clears Flag so the second
	 * block cannot switch it back.
	 */
	void updateFavouriteList(String routeId) {

		if (data != null && data.size() > 0) {
			String routeid;
			for (int item = 0; item < data.size(); item++) {
				routeid = data.get(item).routeid;
				if (routeId != null && routeId.equalsIgnoreCase(routeid)) {
					boolean Flag = true;
					routeinfo mrouteinfo = data.get(item);
					// The second check reads the same object through data.get(item), so without
					// Flag a row just set to "1" would be reset to "0".
					if (mrouteinfo.favorite.equalsIgnoreCase("0") && Flag) {
						mrouteinfo.setFavorite("1");
						routeinfo updatRouteinfo = mrouteinfo;
						data.remove(item);
						data.add(item, updatRouteinfo);
						allRidesData.notifyDataSetChanged();
						Flag = false;

					}

					if (data.get(item).favorite.equalsIgnoreCase("1") && Flag) {

						mrouteinfo.setFavorite("0");
						routeinfo updatRouteinfo = mrouteinfo;
						data.remove(item);
						data.add(item, updatRouteinfo);
						allRidesData.notifyDataSetChanged();
					}

				}
			}
		}
	}

	/**
	 * Shares the list object passed in by onCreate, so edits made through AllRides.data appear
	 * after notifyDataSetChanged. The item id is simply the position.
	 */
	public class AllRidesData extends BaseAdapter {

		private ArrayList<routeinfo> data = null;

		public AllRidesData(ArrayList<routeinfo> info) {
			data = info;
		}

		public int getCount() {
			return data.size();
		}

		public Object getItem(int position) {
			return data.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Besides building the row, drawing the last row drives paging. For example, with 10 rows
		 * and hasnext true, drawing position 9 sends a request for page + 1, and its reply appends
		 * the new rows behind them.
		 */
		public View getView(int position, View view, ViewGroup parent) {

			// Reaching the last row loads the next page while more pages exist and no page
			// request is still running
			if (position == getCount() - 1 && hasnext == true && loading == false) {
				loading = true;
				getDetailsFromServer(page + 1);
				footer.setText(getResources().getString(R.string.loadingmsg));

			}

			// Once the server reports no more pages, drawing the last row removes the footer,
			// which also stops the loading text from showing.
			if (position == getCount() - 1 && hasnext == false) {
				footerLayout.setVisibility(View.GONE);

			}

			// A newly inflated row stores its three child views in a ViewHolder tag; a recycled
			// row already carries one.
			if (view == null) {
				view = LayoutInflater.from(getActivity()).inflate(
						R.layout.activity_rideslist_item, parent, false);
				final TextView location;
				final TextView time;
				final ImageView icon;
				location = (TextView) view.findViewById(R.id.location);
				time = (TextView) view.findViewById(R.id.Time);
				icon = (ImageView) view.findViewById(R.id.clock);
				view.setTag(new ViewHolder(location, time, icon));

			} else {
				ViewHolder viewHolder = (ViewHolder) view.getTag();
				final TextView locationdetails = viewHolder.locationdetails;
				final TextView timings = viewHolder.timings;
				final ImageView clock = viewHolder.clock;

			}
			routeinfo p = (routeinfo) getItem(position);

			ViewHolder h = (ViewHolder) view.getTag();
			h.locationdetails.setText(p.sourcelocation);
			h.timings.setText(p.TravelTime);

			// The icon depends on both the favourite flag and the status. A status that matches
			// none of the three constants leaves the drawable the row had before.
			if (p.isFavorite() == true) {
				if (p.status.equalsIgnoreCase(Contstants.NOT_STARTED_STATUS)) {

					h.clock.setImageDrawable(getResources().getDrawable(
							R.drawable.fav_clock));
				}

				if (p.status.equalsIgnoreCase(Contstants.RUNNING_STATUS)) {

					h.clock.setImageDrawable(getResources().getDrawable(
							R.drawable.clock_fav_running));

				}

				if (p.status.equalsIgnoreCase(Contstants.COMPLETED_STATUS)) {

					h.clock.setImageDrawable(getResources().getDrawable(
							R.drawable.clock_completed));
				}
			}

			if (p.isFavorite() == false) {
				if (p.status.equalsIgnoreCase(Contstants.RUNNING_STATUS)) {

					h.clock.setImageDrawable(getResources().getDrawable(
							R.drawable.clock_running));

				}

				if (p.status.equalsIgnoreCase(Contstants.COMPLETED_STATUS)) {

					h.clock.setImageDrawable(getResources().getDrawable(
							R.drawable.clock_finished));
				}
				if (p.status.equalsIgnoreCase(Contstants.NOT_STARTED_STATUS)) {
					h.clock.setImageDrawable(getResources().getDrawable(
							R.drawable.clock));
				}

			}

			return view;
		}

	};

	/**
	 * Caches a row's views so findViewById runs only once per inflated row.
	 */
	public static class ViewHolder {

		public final TextView locationdetails, timings;
		public final ImageView clock;

		public ViewHolder(TextView locationdetails, TextView timings,
				ImageView clock) {
			this.locationdetails = locationdetails;
			this.timings = timings;
			this.clock = clock;

		}

	}

	/**
	 * Posts user_id, status "all", limit 10 and the page number to getMyRoutes.php. Both listeners
	 * clear loading, so a later last-row draw can ask for the next page.
	 */
	void getDetailsFromServer(final int pagenumber) {
		preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		SessionUserid = preferences.getString("userid",
				null);

		// The request is queued only when a user id is stored; otherwise the generic error is
		// shown and no request is sent.
		final String updationurl = Utils.URL + "getMyRoutes.php";
		queue = ApplicationController.getInstance().getRequestQueue();
		myReq = new StringRequest(Request.Method.POST, updationurl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

						// Every reply hides the spinner and progress dialog and shows the message
						// and book button; the "Error" branch below may hide the button again.
						dialog.dismiss();
						loading = false;
						bar.setVisibility(View.GONE);
						message.setVisibility(View.VISIBLE);
						bookmyride.setVisibility(View.VISIBLE);

						if (response != null && !response.toString().isEmpty()) {
							Log.w("", "" + response.toString());
							
							try {
								JSONObject jsonObject = new JSONObject(response
										.toString());
								if (jsonObject != null) {
									String Result = jsonObject
											.getString("Response");
									if (Result
											.equalsIgnoreCase("ok")) {

										if (Firstview == true) {
											// Only the first successful reply clears the list, so
											// later pages add to the rows already loaded.
											AllRides.this.data.clear();

										}
										hasnext = jsonObject
												.getBoolean("hasnext");
										// page advances only on success, so after a failure the
										// next last-row draw asks for the same page again.
										page = pagenumber;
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

											AllRides.this.data.add(info);

										}

										// Firstview is cleared before the next check, so the first
										// reply both sets the adapter and notifies it.
										if (Firstview == true) {
											setListAdapter(allRidesData);
											
											Firstview = false;

										}
										if (Firstview == false) {
											allRidesData.notifyDataSetChanged();
										}

									}
									
									

									// An "Error" result shows the server's ResponseType text and
									// hides the book button.
									if (Result
											.equalsIgnoreCase("Error")) {
										message.setText(jsonObject
												.getString("ResponseType"));
										message.setTextSize(25);
										bookmyride.setVisibility(View.GONE);
									}

								}

							} catch (JSONException e) {

								showError();
							}

						}
						if (response == null || response.toString().isEmpty()) {
							showError();

						}

					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						dialog.dismiss();
						loading = false;
						bar.setVisibility(View.GONE);

						// Only timeouts, missing connections and server errors change the message;
						// any other failure just hides the spinner.
						if (error instanceof TimeoutError) {
							message.setText(getResources().getString(
									R.string.connectiontimeout));
							message.setTextSize(25);
							bookmyride.setVisibility(View.GONE);

						}

						if (error instanceof NoConnectionError) {

							message.setText(getResources().getString(
									R.string.nointernet));

							message.setTextSize(20);
							bookmyride.setVisibility(View.GONE);

						}

						if (error instanceof ServerError) {

							message.setText(getResources().getString(
									R.string.servererror));
							message.setTextSize(20);
							bookmyride.setVisibility(View.GONE);

						}

					}

				}) {

			@Override
			protected Map<String, String> getParams()
					throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();

				params.put("user_id", SessionUserid);
				params.put("status", "all");
				params.put("limit", "10");
				params.put("page", "" + pagenumber);

				return params;
			}

		};

		// A 10-second timeout with 3 retries; a multiplier of 1 gives each retry the same 10
		// seconds.
		myReq.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 1f));
		// The tag lets these list requests be cancelled through the queue by Tag.
		myReq.setTag(Tag);

		if (SessionUserid != null && !SessionUserid.isEmpty()) {

			queue.add(myReq);

		}

		if (SessionUserid == null || SessionUserid.isEmpty()) {
			dialog.dismiss();
			bar.setVisibility(View.GONE);
			message.setText(getResources().getString(R.string.genricerror));
			message.setTextSize(20);
			bookmyride.setVisibility(View.GONE);

		}

	}

	/**
	 * Shows an alert through AlertDialogManager built from the tryagain and genricerror strings;
	 * it is used for unreadable replies and missing ids.
	 */
	private void showError() {
		new AlertDialogManager().showAlertDialog(getActivity(),
				getResources().getString(R.string.tryagain), getResources()
						.getString(R.string.genricerror), false);

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {

		// Skips the footer row. Returning true consumes the long press, so it does not also count
		// as a tap.
		if (position < data.size()) {

			routeinfo p = data.get(position);

			Bundle b = new Bundle();
			b.putString("Source", p.sourcelocation);
			b.putString("Destination", p.Destinationlocation);

			b.putString("Booking_time", p.Time);

			b.putString("Travel_time", p.TravelTime);

			b.putString("Status", p.status);
			b.putString("ID", p.routeid);

			// Must be set before showDialog, which reads data.get(itemindex) to pick the favourite
			// label.
			itemindex = position;

			showDialog(p.routeid);

		}

		return true;
	}

	/**
	 * Opens a title-less options dialog whose three entries all route to onClick. The progress
	 * message defaults to the adding text and changes to the deleting text when the row is already
	 * a favourite.
	 */
	void showDialog(String itemid) {

		selectedId = itemid;
		op_dialog = new Dialog(getActivity());
		op_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		op_dialog.setContentView(R.layout.rides_operation);

		LinearLayout favourite, cancel, delete;
		favourite = (LinearLayout) op_dialog.findViewById(R.id.favourite);
		TextView favouritetxt = (TextView) op_dialog.findViewById(R.id.favtext);

		delete = (LinearLayout) op_dialog.findViewById(R.id.delete);
		cancel = (LinearLayout) op_dialog.findViewById(R.id.cancel);
		routeinfo mrouteinfo = data.get(itemindex);
		dialog.setMessage("Adding to favourites..");

		if (mrouteinfo.favorite.equalsIgnoreCase("1")) {
			favouritetxt.setText("Delete From favourites");
			dialog.setMessage("Deleting From favourite..");

		}
		favourite.setOnClickListener(this);
		delete.setOnClickListener(this);
		cancel.setOnClickListener(this);

		op_dialog.show();

	}

	@Override
	public void onClick(View v) {

		// A new builder is made on each click; the favourite and delete cases use it for a yes/no
		// confirmation.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		switch (v.getId()) {

		case R.id.bookmyride:

			startActivity(new Intent(getActivity(), ShowMap.class));

			break;

		case R.id.favourite:

			builder.setMessage(getResources().getString(
					R.string.favoriteaddconfirm));

			builder.setPositiveButton(
					getResources().getString(R.string.yes),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							selectFavoriteOperation(true);
						}

					});

			builder.setNegativeButton(
					getResources().getString(R.string.no),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							op_dialog.dismiss();
						}

					});

			builder.show();

			break;

		// Sets the progress dialog's message to the deletion warning before confirmation,
		// replacing the favourite text set by showDialog.
		case R.id.delete:
			dialog.setMessage(getResources().getString(
					R.string.deletionwarning));
			builder.setMessage(getResources()
					.getString(R.string.deletemsg));

			builder.setPositiveButton(
					getResources().getString(R.string.yes),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							selectFavoriteOperation(false);
						}

					});

			builder.setNegativeButton(
					getResources().getString(R.string.no),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							op_dialog.dismiss();
						}

					});

			builder.show();

			break;

		// The cancel entry has no case of its own and ends here, closing the options dialog.
		default:
			op_dialog.dismiss();
			break;

		}

	}

	/**
	 * Shows the progress dialog and closes the options, then sends true to favouriteOperations and
	 * false to deleteroute using the stored selectedId and itemindex.
	 */
	void selectFavoriteOperation(boolean Favorite) {
		dialog.show();
		op_dialog.dismiss();
		if (Favorite == true)
			favouriteOperations(selectedId, itemindex);

		if (Favorite == false)
			deleteroute(selectedId);

	}

	/**
	 * This method use to delete the route from list and server
	 * */
	void deleteroute(final String routeid) {
		preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		// Posts route_id to deleteMyRoute.php; a null id skips the request and shows the generic
		// error.
		final String updationurl = Utils.URL + "deleteMyRoute.php";
		queue = ApplicationController.getInstance().getRequestQueue();
		myReq = new StringRequest(Request.Method.POST, updationurl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

						dialog.dismiss();

						if (response.toString().length() > 0
								&& response != null) {

							Log.w("", "" + response.toString());
							// The status is read before anything is removed, because the "OK"
							// branch deletes the row at itemindex.
							String status = data.get(itemindex).status;
							try {
								JSONObject jsonObject = new JSONObject(response
										.toString());
								if (jsonObject != null) {
									String Result = jsonObject
											.getString("Response");
									if (Result
											.equalsIgnoreCase("OK")) {
										// The other list holding this route, chosen by its status,
										// is updated through a newly created instance of that
										// fragment class.
										if (status.equalsIgnoreCase(Contstants.NOT_STARTED_STATUS))
											new UpcomingRides()
													.updatelist(data
															.get(itemindex).routeid);
										if (status.equalsIgnoreCase(Contstants.COMPLETED_STATUS))
											new CompletedRides()
													.updatelist(data
															.get(itemindex).routeid);

										data.remove(itemindex);
										allRidesData.notifyDataSetChanged();

									}

									AlertDialog.Builder builder = new AlertDialog.Builder(
											getActivity());
									// The server's ResponseType is shown with its first letter in
									// upper case, for example "route deleted" becomes "Route
									// deleted", whether or not the result was "OK".
									builder.setMessage(""
											+ jsonObject
													.getString("ResponseType")
													.substring(0, 1)
													.toUpperCase()
											+ jsonObject.getString(
													"ResponseType").substring(1));
									builder.setPositiveButton(
											"Ok",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													alertDialog.dismiss();
												}
											});

									alertDialog = builder.create();

									alertDialog.show();

								}

							} catch (JSONException e) {
								showError();

							}
						}
						if (response == null || response.toString().isEmpty()) {
							dialog.dismiss();
							showError();
						}

					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						dialog.dismiss();

						if (error instanceof TimeoutError) {

							AlertDialogManager alert = new AlertDialogManager();
							alert.showAlertDialog(getActivity(), getResources()
									.getString(R.string.connectiontimeout),
									getResources().getString(
											R.string.connectiontimeoutmessage),
									false);
						}

						if (error instanceof NoConnectionError) {

							AlertDialogManager alert = new AlertDialogManager();
							alert.showAlertDialog(getActivity(), getResources()
									.getString(R.string.networkproblem),
									getResources().getString(
											R.string.nointernet), false);
						}

						if (error instanceof ServerError) {

							AlertDialogManager alert = new AlertDialogManager();
							alert.showAlertDialog(getActivity(), "",
									getResources().getString(
											R.string.genricerror), false);
						}

					}

				}) {

			@Override
			protected Map<String, String> getParams()
					throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();

				params.put("route_id", routeid);

				return params;
			}

		};

		// The same 10-second timeout as the list request, but with up to 5 retries.
		myReq.setRetryPolicy(new DefaultRetryPolicy(10000, 5, 1f));
		myReq.setTag(Tag);

		if (routeid != null) {

			queue.add(myReq);

		}

		if (routeid == null) {

			dialog.dismiss();
			showError();

		}

	}

	/**
	 * Sends addFavourites.php a request that switches the route's favourite state, using user_type
	 * "1"; the row object is captured now from itemindex. On "ok" it updates the matching sibling
	 * list and toggles the row exactly as updateFavouriteList does.
	 */
	void favouriteOperations(final String route_id, final int postion) {

		preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		SessionUserid = preferences.getString("userid",
				null);

		final routeinfo mrouteinfo = data.get(itemindex);

		final String updationurl = Utils.URL + "addFavourites.php";
		queue = ApplicationController.getInstance().getRequestQueue();
		myReq = new StringRequest(Request.Method.POST, updationurl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

						dialog.dismiss();

						if (response != null && !response.toString().isEmpty()) {
							Log.w("", "" + response.toString());
							boolean Flag = true;
							try {
								JSONObject responseObject = new JSONObject(
										response);
								if (responseObject != null) {
									if (responseObject.getString("Response")
											.equalsIgnoreCase(
													"ok")) {

										String status = data.get(itemindex).status;
										if (status.equalsIgnoreCase(Contstants.NOT_STARTED_STATUS)) {

											new UpcomingRides()
													.updateFavouriteList(route_id);
										}
										if (status.equalsIgnoreCase(Contstants.COMPLETED_STATUS)) {
											new CompletedRides()
													.updateFavouriteList(route_id);
										}

										// mrouteinfo is the same object as data.get(itemindex), so
										// Flag stops the second check from undoing the first
										// toggle.
										if (mrouteinfo.favorite
												.equalsIgnoreCase("0")
												&& Flag) {
											mrouteinfo.setFavorite("1");
											routeinfo updatRouteinfo = mrouteinfo;
											data.remove(itemindex);
											data.add(itemindex, updatRouteinfo);

											allRidesData.notifyDataSetChanged();
											Flag = false;

										}

										if (data.get(itemindex).favorite
												.equalsIgnoreCase("1") && Flag) {

											mrouteinfo.setFavorite("0");
											routeinfo updatRouteinfo = mrouteinfo;
											data.remove(itemindex);
											data.add(itemindex, updatRouteinfo);

											Log.w("",
													"Delete Favourite Flag in all"
															+ updatRouteinfo.favorite);
											allRidesData.notifyDataSetChanged();

										}

									}

									AlertDialog.Builder builder = new AlertDialog.Builder(
											getActivity());
									builder.setMessage(""
											+ responseObject
													.getString("ResponseType")
													.substring(0, 1)
													.toUpperCase()
											+ responseObject.getString(
													"ResponseType").substring(1));
									builder.setPositiveButton(
											"Ok",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													alertDialog.dismiss();
												}
											});

									alertDialog = builder.create();
									alertDialog.show();

								}

							} catch (JSONException e) {
								showError();
								e.printStackTrace();
							}
						}

					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						dialog.dismiss();

						if (error instanceof TimeoutError) {

							Toast.makeText(
									getActivity(),
									getResources().getString(
											R.string.connectiontimeout),
									Toast.LENGTH_LONG).show();
						}

						if (error instanceof NoConnectionError) {

							Toast.makeText(
									getActivity(),
									getResources().getString(
											R.string.nointernet),
									Toast.LENGTH_LONG).show();

							// Calling retry() on a DefaultRetryPolicy only advances its attempt
							// count and timeout, throwing the error once the attempts are used up;
							// the thrown error is printed.
							try {
								myReq.getRetryPolicy().retry(error);
							} catch (VolleyError e1) {
								e1.printStackTrace();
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

				}) {

			@Override
			protected Map<String, String> getParams()
					throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_id", SessionUserid);
				params.put("user_type", "1");
				params.put("route_id", route_id);

				// Evaluated when Volley builds the body, before the reply changes the row. For
				// example, a row with favourite "0" sends flag "1".
				if (!mrouteinfo.isFavorite())
					params.put("flag", "1");

				if (mrouteinfo.isFavorite())
					params.put("flag", "0");

				return params;
			}

		};

		myReq.setRetryPolicy(new DefaultRetryPolicy(10000, 5, 1f));
		myReq.setTag(Tag);

		if (SessionUserid != null && !SessionUserid.isEmpty()) {

			queue.add(myReq);

		}

		if (SessionUserid == null || SessionUserid.isEmpty()) {
			dialog.dismiss();
			showError();

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling by this instance's Tag stops pending list, delete and favourite requests from
		// calling back into a destroyed fragment.
		ApplicationController.getInstance().getRequestQueue().cancelAll(Tag);
		dialog.dismiss();
	}

}
