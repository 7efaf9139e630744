/*
 * Lists the favorite routes of the user whose id is stored under userid in the default
 * preferences, fetched ten at a time from getFavourites.php into a static list shown through
 * RideListAdapter. onCreateView requests the first page, and getView asks for the next page while
 * the server's hasnext is true; each reply is parsed into FavoriteInfo rows and the adapter is
 * refreshed. A tap opens NewRideFromFavorite with that route's fields. A long press opens an
 * operations dialog, and a confirmed delete posts to addFavourites.php and removes the row. One
 * progress dialog serves both loads and deletes, and requests carry per-instance tags so that
 * onDestroy can cancel them.
 */
package com.taldavo.carpooling.user;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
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

public class UserFavoriteRides extends ListFragment implements AdapterView.OnItemLongClickListener, View.OnClickListener {

	/**
	 * These are static, so every instance of this fragment shares the list and its adapter, and
	 * each onCreate replaces both with new, empty ones.
	 */
	static RideListAdapter rideListAdapter;
	static ArrayList<FavoriteInfo> data;
	SharedPreferences preferences = null;
	/**
	 * The single progress dialog used for page loads and deletes. Whether it is showing doubles as
	 * the busy flag that getView checks.
	 */
	ProgressDialog dialog;
	RequestQueue queue;
	StringRequest myReq;
	String SessionUserid;
	Button bookmyride;
	TextView footer;
	FrameLayout footerLayout;
	/**
	 * hasnext comes from the server; Firstview is true until the first successful page has been
	 * bound; page is the zero-based index of the last page loaded.
	 */
	boolean hasnext = false;
	boolean Firstview = true;
	int page = 0;
	Dialog op_dialog;
	/**
	 * selectedId and itemindex record the favorite chosen by the last long press: the id sent to
	 * the server, and the position removed from data once the delete succeeds.
	 */
	String selectedId;
	int itemindex;
	TextView message;

	@Override
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		dialog = new ProgressDialog(getActivity());
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// Created before any view exists, so getView and the response handlers always have a list
		// to read.
		data = new ArrayList<FavoriteInfo>();
		rideListAdapter = new RideListAdapter(getActivity(), data);
	}

	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstance) {
		View v = inflater.inflate(R.layout.user_rides, container, false);
		bookmyride = (Button) v.findViewById(R.id.bookmyride);
		message = (TextView) v.findViewById(R.id.messagetxt);
		bookmyride.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), ShowMap.class));

			}
		});
		// The first page is requested once the message and button it may change exist, and only
		// while Firstview is true, so the view rebuilt on Back from NewRideFromFavorite keeps its
		// rows.
		if (Firstview) {
			updatedetails(page);
		}
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The footer row carries the loading text while a further page is fetched, and getView
		// hides it once the last page has been drawn.
		footerLayout = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.footer, null);
		footer = (TextView) footerLayout.findViewById(R.id.footer);
		getListView().addFooterView(footerLayout);
		// Long presses go to onItemLongClick in this class, which ListFragment does not wire up by
		// itself.
		getListView().setOnItemLongClickListener(this);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The footer row's position equals data.size(), so clicks on it are ignored.
		if (position >= data.size()) return;
		final FavoriteInfo p = data.get(position);
		Bundle b = new Bundle();
		b.putString("Source", p.sourceName);
		b.putString("SourceLatLng", p.sourceLatLng);
		b.putString("Destination", p.destinatinName);
		b.putString("DestinationLatLng", p.destinationLatLng);
		b.putString("GoogleId", p.googleId);
		b.putString("Distance", p.distance);
		FragmentManager fragmentManager2 = getFragmentManager();
		FragmentTransaction fragmentTransaction2 = fragmentManager2.beginTransaction();
		NewRideFromFavorite newRideFromFavorite = new NewRideFromFavorite();
		newRideFromFavorite.setArguments(b);
		// Kept on the back stack so that Back returns to this list; the list view is then rebuilt,
		// which is why onCreateView checks Firstview.
		fragmentTransaction2.addToBackStack(null);
		fragmentTransaction2.hide(this);
		fragmentTransaction2.setCustomAnimations(android.R.anim.slide_out_right, android.R.anim.slide_in_left);
		fragmentTransaction2.replace(R.id.content_frame, newRideFromFavorite);
		fragmentTransaction2.commit();

	}

	// Volley's cancelAll matches tags by identity, so each instance makes its own: leaving one
	// instance cancels only its requests, not those of the instance that replaces it.
	String TAG = "UserFavoriteRides" + hashCode();
	String TAG1 = "UserFavoriteRides1" + hashCode();

	/**
	 * Wraps the same static data list that the fragment fills, so notifyDataSetChanged is all that
	 * is needed after rows are added or removed.
	 */
	public class RideListAdapter extends BaseAdapter {
		Context context;
		private ArrayList<FavoriteInfo> data = null;
		TextView txtRideDetails, txtDate;
		ImageView icon;

		public RideListAdapter(Context con, ArrayList<FavoriteInfo> info) {
			this.context = con;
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
			// Every row reports id 0, so rows are identified by position, as in onListItemClick
			// and onItemLongClick.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Drawing the last row starts the next page when the server reported more and the
			// progress dialog of a page load still running is not showing. page is raised only
			// when that page arrives, so pages go 0, 1, 2 and a failed page is asked for again.
			if (position == getCount() - 1 && hasnext && !dialog.isShowing()) {
				updatedetails(page + 1);
				footer.setText(getResources().getString(R.string.loadingmsg));
			}
			// With no further pages, the footer is hidden when the last row is drawn. With an
			// empty list, no data row is ever drawn, so the footer keeps its current state.
			if (position == getCount() - 1 && !hasnext) {
				footerLayout.setVisibility(View.GONE);
			}
			// Rows are recycled. A new view stores its three children in a ViewHolder tag, and a
			// reused view takes them back from that tag, so findViewById runs once per row view.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.userride_list_item, parent, false);
				txtRideDetails = (TextView) convertView.findViewById(R.id.txtRideDetails);
				txtDate = (TextView) convertView.findViewById(R.id.txtdate);
				icon = (ImageView) convertView.findViewById(R.id.imgFavourite);
				convertView.setTag(new ViewHolder(txtRideDetails, txtDate, icon));
			} else {
				ViewHolder viewHolder = (ViewHolder) convertView.getTag();
				txtRideDetails = viewHolder.locationdetails;
				txtDate = viewHolder.timings;
				icon = viewHolder.imgFavourite;
			}
			final FavoriteInfo p = (FavoriteInfo) getItem(position);
			// Binding always goes through the tag. The first text shows the source name, the
			// second the destination name, and every row gets the same clock icon.
			ViewHolder h = (ViewHolder) convertView.getTag();
			h.locationdetails.setText(p.sourceName);
			h.timings.setText(p.destinatinName);
			h.imgFavourite.setImageDrawable(getResources().getDrawable(R.drawable.fav_clock));
			return convertView;
		}
	}

	/**
	 * Holds a row's child views so they are looked up once, when the row is inflated.
	 */
	private static class ViewHolder {
		public final TextView locationdetails;
		public final TextView timings;
		public final ImageView imgFavourite;

		public ViewHolder(TextView locationdetails, TextView timings, ImageView icon) {
			this.locationdetails = locationdetails;
			this.timings = timings;
			this.imgFavourite = icon;
		}
	}

	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		// The footer's position equals data.size(). Returning true there consumes the long press
		// without opening the dialog.
		if (position >= data.size()) return true;
		FavoriteInfo p = data.get(position);
		itemindex = position;
		showDialog(p.favId);
		return true;
	}

	/**
	 * Requests one zero-based page of favorites. The progress dialog is shown first, and backing
	 * out of it cancels every load tagged TAG and reveals the message view. Without a stored
	 * userid no request is made, and the generic error is shown instead.
	 */
	void updatedetails(final int pagenumber) {

		dialog.setMessage(getResources().getString(R.string.loadingmsg));
		dialog.show();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				queue.cancelAll(TAG);
				message.setVisibility(View.VISIBLE);
			}
		});
		// Re-read on every call, so a userid saved after onCreate is still used.
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SessionUserid = preferences.getString("userid", null);
		String updationurl = Utils.URL + "getFavourites.php";
		queue = ApplicationController.getInstance().getRequestQueue();
		myReq = new StringRequest(Request.Method.POST, updationurl, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// Every reply, whatever its content, closes the progress dialog and shows the
				// button and the message. The error branches below then change the text and hide
				// the button.
				dialog.dismiss();
				Log.w(getClass().getName(), "" + response.toString());
				bookmyride.setVisibility(View.VISIBLE);
				message.setVisibility(View.VISIBLE);
				if (response != null && !response.toString().isEmpty()) {
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(response.toString());
						if (jsonObject != null) {
							String Result = jsonObject.getString("Response");
							if (Result.equalsIgnoreCase("ok")) {
								// Only the first successful page clears the list, which drops
								// anything left in the shared data; later pages append. Example:
								// pages 0 and 1 with ten rows each give twenty rows, and the
								// hasnext of page 1 decides whether page 2 is fetched.
								if (Firstview) {
									data.clear();
								}
								hasnext = jsonObject.getBoolean("hasnext");
								page = pagenumber;
								JSONArray listarray = jsonObject.getJSONArray("list");
								for (int i = 0; i < listarray.length(); i++) {
									JSONObject listobject = listarray.getJSONObject(i);
									FavoriteInfo favoriteInfo = new FavoriteInfo();
									favoriteInfo.setFavId(listobject.getString("fav_id"));
									favoriteInfo.setSourceLatLng(listobject.getString("source_latlng"));
									favoriteInfo.setSourceName(listobject.getString("source_name"));
									favoriteInfo.setDestinationLatLng(listobject.getString("destination_latlng"));
									favoriteInfo.setDestinatinName(listobject.getString("destination_name"));
									favoriteInfo.setGoogleId(listobject.getString("google_id"));
									favoriteInfo.setDistance(listobject.getString("distance"));
									data.add(favoriteInfo);
								}
								// The adapter is attached on the first success only. Because
								// Firstview is then false, the next check also passes, so every
								// successful page ends with notifyDataSetChanged.
								if (Firstview) {
									setListAdapter(rideListAdapter);
									Firstview = false;
								}
								if (!Firstview) {
									rideListAdapter.notifyDataSetChanged();
								}

							}
							// A Response value that is neither ok nor Error leaves the screen as
							// set above.
							if (Result.equalsIgnoreCase("Error")) {
								message.setText(getResources().getString(R.string.genricerror));
								message.setTextSize(25);
								bookmyride.setVisibility(View.GONE);
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				// A null or empty body is handled like a Response of Error.
				if (response == null || response.toString().isEmpty()) {
					message.setText(getResources().getString(R.string.genricerror));
					message.setTextSize(25);
					bookmyride.setVisibility(View.GONE);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dialog.dismiss();
				message.setVisibility(View.VISIBLE);
				// Only these three error kinds change the message, each with its own string and
				// text size; any other VolleyError is only logged.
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
				Log.w("", "Getting Error.. " + error);
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_id", SessionUserid);
				params.put("user_type", "0");
				// Each request asks for ten rows for the given page, with user_type fixed at 0.
				params.put("limit", "10");
				params.put("page", pagenumber + "");
				return params;
			}
		};
		int socketTimeout = 10000;// 10 seconds
		// Volley grows the timeout by timeout times the multiplier on each retry, so a request
		// that keeps timing out is tried six times, at 10, 20, 40, 80, 160 and 320 s, before
		// onErrorResponse gets a TimeoutError.
		RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 5, 1.0f);
		myReq.setRetryPolicy(policy);
		// The tag lets both the cancel listener above and onDestroy cancel this request.
		myReq.setTag(TAG);
		if (SessionUserid != null && !SessionUserid.isEmpty())
			queue.add(myReq);
		if (SessionUserid == null || SessionUserid.isEmpty()) {
			dialog.dismiss();
			message.setVisibility(View.VISIBLE);
			message.setText(getResources().getString(R.string.genricerror));
			message.setTextSize(20);
			bookmyride.setVisibility(View.GONE);
		}

	}

	void showDialog(String itemid) {
		selectedId = itemid;
		op_dialog = new Dialog(getActivity());
		op_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		op_dialog.setContentView(R.layout.rides_operation);
		LinearLayout delete = (LinearLayout) op_dialog.findViewById(R.id.delete);
		LinearLayout cancel = (LinearLayout) op_dialog.findViewById(R.id.cancel);
		LinearLayout favourite = (LinearLayout) op_dialog.findViewById(R.id.favourite);
		// The favourite option is hidden. All three options still send their clicks to onClick in
		// this class, where any option other than delete only closes this dialog.
		favourite.setVisibility(View.GONE);
		delete.setOnClickListener(this);
		cancel.setOnClickListener(this);
		favourite.setOnClickListener(this);
		op_dialog.show();
	}

	@Override
	public void onClick(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		switch (v.getId()) {
		case R.id.delete:
			// Sets the progress dialog's text ahead of the delete request, for which show()
			// displays it.
			dialog.setMessage(getResources().getString(R.string.favoritedeltitle));
			builder.setMessage(getResources().getString(R.string.favoritedelconfirm));
			builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Yes goes through show(false), which shows the progress dialog, closes the
					// operations dialog and starts the delete.
					show(false);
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

		default:
			op_dialog.dismiss();
			break;
		}

	}

	/**
	 * In this class show is called only with false, so each call deletes selectedId.
	 */
	void show(boolean Favourite) {
		dialog.show();
		op_dialog.dismiss();
		if (!Favourite)
			deleteFavRide(selectedId);
	}

	/**
	 * Posts the chosen favorite id with flag 0 to addFavourites.php. On ok, the row at itemindex
	 * is removed and the server's ResponseType text is shown; on Error, only that text is shown.
	 * An empty id, a malformed body or an empty body each show the network-problem alert.
	 */
	void deleteFavRide(final String favId) {
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SessionUserid = preferences.getString("userid", null);
		String updationurl = Utils.URL + "addFavourites.php";
		queue = ApplicationController.getInstance().getRequestQueue();
		myReq = new StringRequest(Request.Method.POST, updationurl, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				dialog.dismiss();
				Log.w(getClass().getName(), "" + response.toString());
				if (response != null && !response.toString().isEmpty()) {
					JSONObject jobjDelete;
					String deleteResponse;
					try {
						jobjDelete = new JSONObject(response.toString());

						if (jobjDelete != null) {
							if (jobjDelete.getString("Response").equalsIgnoreCase("OK")) {
								deleteResponse = jobjDelete.getString("ResponseType");
								// Removes by the position saved at the long press, not by favId,
								// so data must not change between the long press and this reply.
								data.remove(itemindex);
								rideListAdapter.notifyDataSetChanged();
								showAlert(deleteResponse);
							}
							if (jobjDelete.getString("Response").equalsIgnoreCase("Error")) {
								deleteResponse = jobjDelete.getString("ResponseType");
								showAlert(deleteResponse);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						AlertDialogManager alert = new AlertDialogManager();
						alert.showAlertDialog(getActivity(), getResources().getString(R.string.networkproblem), getResources().getString(R.string.nointernet), false);
					}

				}
				if (response == null || response.toString().isEmpty()) {
					AlertDialogManager alert = new AlertDialogManager();
					alert.showAlertDialog(getActivity(), getResources().getString(R.string.networkproblem), getResources().getString(R.string.nointernet), false);
				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// The same three error kinds as in the page load are reported here as alerts; any
				// other error is only logged.
				dialog.dismiss();
				if (error instanceof TimeoutError) {
					AlertDialogManager alert = new AlertDialogManager();
					alert.showAlertDialog(getActivity(), getResources().getString(R.string.connectiontimeout),
							getResources().getString(R.string.connectiontimeoutmessage), false);
				}
				if (error instanceof NoConnectionError) {
					AlertDialogManager alert = new AlertDialogManager();
					alert.showAlertDialog(getActivity(), getResources().getString(R.string.networkproblem), getResources().getString(R.string.nointernet), false);
				}
				if (error instanceof ServerError) {
					AlertDialogManager alert = new AlertDialogManager();
					alert.showAlertDialog(getActivity(), getResources().getString(R.string.serverproblem), getResources().getString(R.string.genricerror), false);
				}
				Log.w("", "Getting Error.. " + error);
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_id", SessionUserid);
				params.put("user_type", "0");
				params.put("flag", "0");
				params.put("favid", favId);
				return params;
			}
		};
		int socketTimeout = 10000;// 10 seconds
		RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 5, 1.0f);
		myReq.setRetryPolicy(policy);
		// TAG1 keeps deletes apart from page loads. The progress dialog's cancel listener cancels
		// only TAG, so a delete already sent still completes.
		myReq.setTag(TAG1);
		if (favId != null && !favId.isEmpty())
			queue.add(myReq);
		if (favId == null || favId.isEmpty()) {
			dialog.dismiss();
			AlertDialogManager alert = new AlertDialogManager();
			alert.showAlertDialog(getActivity(), getResources().getString(R.string.networkproblem), getResources().getString(R.string.nointernet), false);
		}

	}

	/*
	 * Show final message
	 */
	public void showAlert(String msg) {
		// Not cancelable by Back, so only the OK button closes it.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setMessage(msg).setCancelable(false).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both tags are cancelled so that no reply for this fragment is delivered after it is
		// destroyed.
		ApplicationController.getInstance().getRequestQueue().cancelAll(TAG);
		ApplicationController.getInstance().getRequestQueue().cancelAll(TAG1);
		dialog.dismiss();
	}
}
