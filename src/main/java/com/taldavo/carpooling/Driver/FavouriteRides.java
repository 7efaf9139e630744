/*
 * Shows the signed-in user's favourite routes as a paged list, fetched by POST from
 * getFavourites.php ten rows at a time into the static data list that the inner AllRidesData
 * adapter draws. onCreateView starts the page-0 fetch, and getView asks for the next page when the
 * last row is drawn and the previous reply said hasnext. A tap opens NewRouteFromFavourite with
 * the route's fields, replacing this fragment in content_frame. A long press records the row in
 * itemindex and selectedId and opens an options dialog, and a confirmed delete posts the route to
 * addFavourites.php and removes that row on an "ok" reply. The one ProgressDialog is shown while a
 * request runs, and getView uses it to avoid starting a second page fetch.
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
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.Gravity;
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
import com.taldavo.carpooling.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavouriteRides extends ListFragment implements
		AdapterView.OnItemLongClickListener, View.OnClickListener {

	ProgressBar bar;
	TextView message;
	LinearLayout emptyview;
	Button bookmyride;
	ProgressDialog dialog;
	/**
	 * Set from each successful page reply's "hasnext"; while true, drawing the last row fetches
	 * another page, and once false that draw hides the footer.
	 */
	boolean hasnext = false;
	/**
	 * True until the first successful page reply; while true, onCreateView loads page 0, and a
	 * reply clears data before adding rows and installs the adapter.
	 */
	boolean Firstview = true;
	TextView footer;
	FrameLayout footerLayout;
	/**
	 * Static, so every instance sees the same list; onCreate replaces it, and the adapter keeps a
	 * reference to that same list object, so adds and removes here appear after
	 * notifyDataSetChanged.
	 */
	static ArrayList<routeinfo> data;
	static AllRidesData _allRidesData;
	SharedPreferences preferences = null;
	/**
	 * Zero-based index of the last page loaded; getView fetches the one after it, and that page's
	 * reply raises it.
	 */
	int page = 0;

	RequestQueue queue;
	/**
	 * Holds whichever request was built last, by getDataFromServer or by favouriteOperations.
	 */
	StringRequest myReq;

	// Volley's cancelAll matches tags by identity, so each instance makes its own: leaving one
	// instance cancels only its requests, not those of the instance that replaces it.
	String TAG = "GETFAV" + hashCode();
	String DELTAG = "DELFAV" + hashCode();

	/**
	 * Creates the dialog, the list and the adapter once per instance, so a later onCreateView
	 * keeps the rows already loaded.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dialog = new ProgressDialog(getActivity());
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		data = new ArrayList<routeinfo>();
		_allRidesData = new AllRidesData(data);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_allrides, container, false);
		message = (TextView) v.findViewById(R.id.message);
		bookmyride = (Button) v.findViewById(R.id.bookmyride);
		bar = (ProgressBar) v.findViewById(R.id.progressBar1);
		emptyview = (LinearLayout) v.findViewById(R.id.emptyview);
		bookmyride.setVisibility(View.GONE);
		bar.setVisibility(View.GONE);
		// After the first successful page Firstview is false, so a view rebuilt when coming back
		// from the back stack shows the retained rows without fetching again.
		if (Firstview) {
			getDataFromServer(page);
		}
		return v;
	}

	/**
	 * Shows the progress dialog, then posts user_id, user_type "1", limit "10" and pagenumber;
	 * pagenumber is captured both by getParams and by the reply handler that stores it into page.
	 * Cancelling the dialog drops the page requests, starts ServiceProviderActivity and finishes
	 * the current activity.
	 */
	void getDataFromServer(int pagenumber) {
		dialog.setMessage(getResources().getString(R.string.loadingmsg));
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				queue.cancelAll(TAG);
				startActivity(new Intent(getActivity(), ServiceProviderActivity.class));
				getActivity().finish();
			}
		});
		bar.setVisibility(View.VISIBLE);
		dialog.show();
		message.setText("");
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The userid is read fresh from preferences on each call; a null or empty value stops the
		// request from being sent, further down.
		SessionUserid = preferences.getString("userid", null);
		String updationurl = Utils.URL + "getFavourites.php";
		queue = ApplicationController.getInstance().getRequestQueue();

		myReq = new StringRequest(Method.POST, updationurl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						dialog.dismiss();
						bar.setVisibility(View.GONE);
						message.setVisibility(View.VISIBLE);
						// Null or empty replies skip parsing and are handled by the block below.
						if (response != null && !response.toString().isEmpty()) {

							try {
								Log.w("", "" + response.toString());
								JSONObject jsonObject = new JSONObject(response
										.toString());
								String respond = jsonObject
										.getString("Response");
								// A reply whose Response is not "ok" leaves data, page and hasnext
								// unchanged, with the dialog already dismissed.
								if (respond.equalsIgnoreCase("ok")) {

									// Only the first page clears old rows, so a repeated page-0
									// load does not duplicate them, while later pages append.
									if (Firstview) {
										data.clear();
									}
									hasnext = jsonObject.getBoolean("hasnext");
									// page advances only on success, so a failed page is asked for
									// again: if page 2 fails, page stays 1 and the next draw of
									// the last row requests 2 again.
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
										data.add(info);
									}
									// Tests this page's row count only, not the total held in
									// data.
									if (listarray.length() < 1) {
										message.setText("You don't have any favorite route.");
										message.setGravity(Gravity.CENTER);
									}
									// The first success installs the adapter and clears Firstview,
									// which makes the next check true, so notifyDataSetChanged
									// runs on every success, the first one included.
									if (Firstview) {
										setListAdapter(_allRidesData);
										Firstview = false;
									}
									if (!Firstview) {
										_allRidesData.notifyDataSetChanged();
									}
								}
							} catch (JSONException e) {
								// Malformed JSON or a missing key shows the generic alert; rows
								// added before the failure stay in data.
								showError();
								e.printStackTrace();
							}
						}
						if (response == null || response.toString().isEmpty()) {

							bar.setVisibility(View.GONE);
							message.setText(getResources().getString(
									R.string.genricerror));
							message.setGravity(Gravity.CENTER);
							showError();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						dialog.dismiss();
						bar.setVisibility(View.GONE);
						// Only timeout, no-connection and server errors set a message; any other
						// Volley error just hides the progress.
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
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();

				params.put("user_id", SessionUserid);
				params.put("user_type", "1");
				params.put("limit", "10");
				params.put("page", "" + pagenumber);


				return params;
			}
		};

		// A 10-second initial timeout, up to 5 retries and Volley's default backoff multiplier.
		myReq.setRetryPolicy(new DefaultRetryPolicy(10000,
				5,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// The tag lets both the dialog's cancel handler and onDestroy drop this fetch.
		myReq.setTag(TAG);
		if (SessionUserid != null && !SessionUserid.isEmpty()) {
			queue.add(myReq);
		}
		// With no userid nothing is queued, and the dialog shown above is dismissed at once.
		if (SessionUserid == null || SessionUserid.isEmpty()) {

			bar.setVisibility(View.GONE);
			dialog.dismiss();
			message.setText(getResources().getString(R.string.genricerror));
			message.setTextSize(20);
			bookmyride.setVisibility(View.GONE);

		}

	}

	/**
	 * Shows the try-again title with the generic error message through AlertDialogManager.
	 */
	private void showError() {
		AlertDialogManager manager = new AlertDialogManager();
		manager.showAlertDialog(getActivity(), getResources().getString(R.string.tryagain), getResources().getString(R.string.genricerror), false);

	}

	/**
	 * The footer is a non-data row whose text getView sets; its list position equals data.size(),
	 * which is why both click handlers check position < data.size().
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		footerLayout = (FrameLayout) getActivity().getLayoutInflater().inflate(
				R.layout.footer, null);
		footer = (TextView) footerLayout.findViewById(R.id.footer);
		getListView().addFooterView(footerLayout);
		getListView().setOnItemLongClickListener(this);

		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(500);
		set.addAnimation(animation);

		// Moves the list from one own height above its place down to its place, over 100 ms.
		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				-1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(100);
		set.addAnimation(animation);

		getListView().setAnimation(animation);
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Item ids are positions, so they shift after a row is removed.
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
			// Drawing the last row while more pages remain, and while the loading dialog of a
			// fetch still running is not showing, triggers the next fetch. The footer then shows
			// the loading text until rows arrive.
			if (position == getCount() - 1 && hasnext && !dialog.isShowing()) {
				getDataFromServer(page + 1);
				footer.setText(getResources().getString(R.string.loadingmsg));
			}
			// When no more pages remain, drawing the last row hides the footer; nothing in this
			// class shows it again.
			if (position == getCount() - 1 && !hasnext) {
				footerLayout.setVisibility(View.GONE);

			}

			// A new row inflates the item layout and caches its three views in a ViewHolder tag,
			// which a recycled row reads back below.
			if (view == null) {
				view = LayoutInflater.from(getActivity()).inflate(
						R.layout.activity_rideslist_item, parent, false);

				TextView locationdetails = (TextView) view
						.findViewById(R.id.location);
				TextView timings = (TextView) view.findViewById(R.id.Time);
				ImageView clock = (ImageView) view.findViewById(R.id.clock);

				view.setTag(new ViewHolder(locationdetails, timings, clock));
			} else {

				final ViewHolder holder = (ViewHolder) view.getTag();
				final TextView locationdetails = holder.locationdetails;
				final TextView timings = holder.timings;
				final ImageView clock = holder.clock;
			}
			final routeinfo p = (routeinfo) getItem(position);
			final ViewHolder h = (ViewHolder) view.getTag();
			h.locationdetails.setText(p.sourcelocation);
			h.timings.setText(p.Time);
			// Both cases set the icon, because a recycled row may still show the other one.
			if (p.isFavorite()) {
				h.clock.setImageDrawable(getResources().getDrawable(
						R.drawable.fav_clock));
			}
			if (!p.isFavorite()) {
				h.clock.setImageDrawable(getResources().getDrawable(
						R.drawable.clock));
			}
			return view;
		}
	}

	/**
	 * Caches a row's views so recycled rows skip findViewById; clock shows either the favourite or
	 * the plain clock icon.
	 */
	private static class ViewHolder {
		public final TextView locationdetails;
		public final TextView timings;
		public final ImageView clock;

		public ViewHolder(TextView locationdetails, TextView timings,
				ImageView icon) {
			this.locationdetails = locationdetails;
			this.timings = timings;
			this.clock = icon;
		}

	}

	public void onListItemClick(ListView l, View v, int position, long id) {

		// Skips the footer row.
		if (position < data.size()) {
			final routeinfo p = data.get(position);
			final Bundle b = new Bundle();
			b.putString("Source", p.sourcelocation);
			b.putString("SourceLatLng", p.sourcelocationLatLng);
			b.putString("Destination", p.Destinationlocation);
			Log.w("", "Sendin g lat ln " + p.DestinationlocationLatLng + "  "
					+ p.sourcelocationLatLng);
			b.putString("DestinationLatLng", p.DestinationlocationLatLng);
			b.putString("Booking_time", p.Time);
			b.putString("Travel_time", p.TravelTime);
			b.putString("Status", p.status);
			b.putString("ID", p.routeid);
			final FragmentManager fragmentManager = getFragmentManager();
			final FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			NewRouteFromFavourite newRouteFromFavourite = new NewRouteFromFavourite();
			newRouteFromFavourite.setArguments(b);
			// The back-stack entry lets Back bring this list back with its rows, since Firstview
			// is already false.
			fragmentTransaction.addToBackStack("test");
			fragmentTransaction.hide(this);
			fragmentTransaction.replace(R.id.content_frame,
					newRouteFromFavourite, "test");
			fragmentTransaction.commit();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Skips the footer row.
		if (position < data.size()) {
			final routeinfo p = data.get(position);
			final Bundle b = new Bundle();
			b.putString("Source", p.sourcelocation);
			b.putString("Destination", p.Destinationlocation);
			b.putString("Booking_time", p.Time);
			b.putString("Travel_time", p.TravelTime);
			b.putString("Status", p.status);
			b.putString("ID", p.routeid);
			// itemindex is read by showDialog and by favouriteOperations, and the delete reply
			// removes the row at this position.
			itemindex = position;
			showDialog(p.routeid);

		}
		// Returning true consumes the long press, so onListItemClick does not also run for it.
		return true;
	}

	Dialog op_dialog;

	/**
	 * Stores the route id in selectedId for show; the favourite option is hidden, so only delete
	 * and cancel reach onClick.
	 */
	void showDialog(String itemid) {
		selectedId = itemid;
		op_dialog = new Dialog(getActivity());
		op_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		op_dialog.setContentView(R.layout.rides_operation);
		LinearLayout favourite = (LinearLayout) op_dialog
				.findViewById(R.id.favourite);
		TextView favouritetxt = (TextView) op_dialog.findViewById(R.id.favtext);
		LinearLayout delete = (LinearLayout) op_dialog.findViewById(R.id.delete);
		LinearLayout cancel = (LinearLayout) op_dialog.findViewById(R.id.cancel);
		routeinfo mrouteinfo = data.get(itemindex);
		if (mrouteinfo.favorite.equalsIgnoreCase("1")) {
			favouritetxt.setText("New Ride");
		}
		favourite.setVisibility(View.GONE);

		delete.setOnClickListener(this);
		cancel.setOnClickListener(this);
		op_dialog.show();
	}

	@Override
	public void onClick(View v) {
		// Delete asks for confirmation, Yes going on to show(true) and No closing the options; any
		// other view id, such as cancel, only closes the options.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		switch (v.getId()) {
		case R.id.delete:
			dialog.setMessage(getResources().getString(R.string.favoritedeltitle));
			builder.setMessage(getResources().getString(R.string.favoritedelconfirm));
			builder.setPositiveButton(getResources().getString(R.string.yes),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							show(true);
						}
					});
			builder.setNegativeButton(getResources().getString(R.string.no),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							op_dialog.dismiss();
						}
					});
			builder.show();
			break;

		default:
			op_dialog.dismiss();
			break;
		}
	}

	int itemindex;
	String selectedId;

	/**
	 * Shows the progress dialog before the request starts; either listener in favouriteOperations
	 * dismisses it.
	 */
	void show(boolean Favorite) {
		dialog.show();
		op_dialog.dismiss();
		if (Favorite) {
			favouriteOperations(selectedId, itemindex);
		}
	}

	String SessionUserid;

	/**
	 * Removes rows whose routeid equals routeID ignoring case, notifying the adapter after each
	 * removal.
	 */
	void updatelist(String routeID) {

		if (data != null && data.size() > 0) {
			for (int y = 0; y < data.size(); y++) {
				String routeid = data.get(y).routeid;
				if (routeID.equalsIgnoreCase(routeid)) {
					Log.w("", "Get values from data" + routeID
							+ "  completed id " + routeid);

					data.remove(y);
					_allRidesData.notifyDataSetChanged();
				}

			}
		}
	}

	/**
	 * Posts route_id with flag "1" when the row at itemindex is not a favourite and "0" when it
	 * is; the flag is chosen in getParams, when Volley builds the body.
	 */
	void favouriteOperations(final String route_id, int postion) {
		queue = ApplicationController.getInstance().getRequestQueue();
		// A non-cancelable dialog cannot be closed by the user while this change is running.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SessionUserid = preferences.getString("userid", null);
		final routeinfo mrouteinfo = data.get(itemindex);
		String updationurl = Utils.URL + "addFavourites.php";

		myReq = new StringRequest(Method.POST, updationurl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						dialog.dismiss();
						Log.w("", "" + response.toString());
						if (response.toString().length() > 0 && response != null) {
							try {
								JSONObject responseObject = new JSONObject(
										response);

								if (responseObject != null) {
									if (responseObject.getString("Response")
											.equalsIgnoreCase("ok")) {

										// On "ok" the row at itemindex goes, and an emptied list
										// shows the no-favourites message.
										data.remove(itemindex);
										_allRidesData.notifyDataSetChanged();
										if (data.size() < 1) {
											message.setText(getResources().getString(R.string.favoritenodata));
											message.setGravity(Gravity.CENTER);
										}
									}
									// The alert is shown for any parsed reply, "ok" or not, with
									// ResponseType's first letter upper-cased: "removed" becomes
									// "Removed".
									AlertDialog.Builder builder = new AlertDialog.Builder(
											getActivity());
									builder.setMessage((responseObject
											.getString("ResponseType")
											.substring(0, 1)
											.toUpperCase() + (responseObject
											.getString("ResponseType")
											.substring(1))));
									builder.setPositiveButton("Ok",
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
								e.printStackTrace();

							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						dialog.dismiss();
						// Timeout and no-connection errors show a toast; every error is logged.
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
				}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();

				params.put("user_id", SessionUserid);
				params.put("user_type", "1");
				params.put("route_id", route_id);
				if (!mrouteinfo.isFavorite()) {
					params.put("flag", "1");
				}
				if (mrouteinfo.isFavorite()) {
					params.put("flag", "0");
				}
				return params;
			}
		};

		myReq.setRetryPolicy(new DefaultRetryPolicy(10000,
				5,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// DELTAG lets onDestroy drop this request separately from page fetches.
		myReq.setTag(DELTAG);
		queue.add(myReq);

	}

	/**
	 * The last result alert, kept so that its own Ok button can dismiss it.
	 */
	AlertDialog alertDialog;

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling both tags stops Volley from delivering either reply to this destroyed
		// fragment.
		ApplicationController.getInstance().getRequestQueue().cancelAll(TAG);
		ApplicationController.getInstance().getRequestQueue().cancelAll(DELTAG);
		dialog.dismiss();
	}
}
