/*
 * Shows the signed-in user's rides in a paged list and lets the user open one, delete it or mark
 * it as a favourite, each by a Volley POST to the server. updatedetails fetches a page into the
 * static data list that RideListAdapter draws, and drawing the last row asks for the next page. A
 * long press stores itemindex and selectedId and opens an options dialog; onClick confirms the
 * choice and show routes it to deleteRide or addToFavouriteRide. A delete reply of "Confirm" leads
 * through rideCancelDialog to cancelUpcoming. The user id is read again from default shared
 * preferences before every request, and onDestroy cancels each request tag.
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
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.taldavo.carpooling.AlertDialogManager;
import com.taldavo.carpooling.ApplicationController;
import com.taldavo.carpooling.Driver.Contstants;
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
 * Acts as its own long-click listener for list rows and its own click listener for the rows of the
 * options dialog.
 */
public class AllRidesFragment extends ListFragment implements AdapterView.OnItemLongClickListener, View.OnClickListener {

	Button bookmyride;
	String SessionUserid;

	/**
	 * Fetched again at the start of every request method, so SessionUserid always reflects the
	 * stored "userid" at send time.
	 */
	SharedPreferences preferences = null;

	/**
	 * Static, so all instances of this fragment share it; each onCreate replaces it with an
	 * adapter over the new list.
	 */
	static RideListAdapter rideListAdapter;
	/**
	 * Static and replaced in each onCreate; the adapter and every request callback read and change
	 * this same list.
	 */
	static ArrayList<RideInfo> data;
	/**
	 * Options dialog opened by a long press; show() or a No button in the confirmation closes it.
	 */
	Dialog op_dialog;
	/**
	 * Progress dialog shared by page loads, deletes and favourites; while it shows, getView does
	 * not request another page.
	 */
	ProgressDialog dialog;
	/**
	 * Ride id of the long-pressed row, set in showDialog and sent by show().
	 */
	String selectedId;
	TextView message;
	TextView footer;
	FrameLayout footerLayout;
	/**
	 * Copied from the "hasnext" field of the last page that arrived.
	 */
	boolean hasnext = false;
	/**
	 * True until the first page arrives; while true a reply clears data before adding rows and
	 * installs the adapter.
	 */
	boolean Firstview = true;
	/**
	 * Number of the last page received; the next request asks for page + 1.
	 */
	int page = 0;
	/**
	 * Position of the long-pressed row. The delete and cancel callbacks read data.get(itemindex)
	 * when their reply arrives, so this must still point at the same ride then.
	 */
	int itemindex;
	/**
	 * Holds only the most recently built request; each request method overwrites it.
	 */
	StringRequest myReq;
	RequestQueue queue;
	// Volley's cancelAll matches tags by identity, so each instance makes its own: leaving one
	// instance cancels only its requests, not those of the instance that replaces it.
	String TAG = "AllRidesFragment" + hashCode();
	String TAG1 = "AllRidesFragment1" + hashCode();
	String TAG2 = "AllRidesFragment2" + hashCode();
	/**
	 * Separate progress dialog used only by cancelUpcoming, so cancelling it cancels only TAG3
	 * requests.
	 */
	ProgressDialog progressDialog;
	String TAG3 = "AllRidesFragment3" + hashCode();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both progress dialogs need the activity and are made here, before onCreateView starts
		// the first request that shows one.
		dialog = new ProgressDialog(getActivity());
		progressDialog = new ProgressDialog(getActivity());
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// A fresh list and adapter on each creation; setListAdapter is not called until the first
		// page arrives.
		data = new ArrayList<RideInfo>();
		rideListAdapter = new RideListAdapter(getActivity(), data);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.user_rides, container, false);
		bookmyride = (Button) v.findViewById(R.id.bookmyride);
		message = (TextView) v.findViewById(R.id.messagetxt);
		// Opens the map screen for booking a new ride.
		bookmyride.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), ShowMap.class));

			}
		});
		// The first page is requested once the message and button it may change exist.
		updatedetails(page);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The footer is inflated without a parent and added to the list below every ride row;
		// getView changes its text or hides it.
		footerLayout = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.footer, null);
		footer = (TextView) footerLayout.findViewById(R.id.footer);
		getListView().addFooterView(footerLayout);
		// Long presses go to onItemLongClick, which opens the options dialog.
		getListView().setOnItemLongClickListener(this);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The footer row's position equals data.size(), so clicks on it are ignored.
		if (position >= data.size()) return;
		// Copies the ride's fields into a Bundle passed under the extra "data" to the details
		// screen.
		RideInfo p = data.get(position);
		Bundle b = new Bundle();
		b.putString("Source", p.sourcelocation);
		b.putString("Destination", p.Destinationlocation);
		b.putString("Booking_time", p.Time);
		b.putString("Travel_time", p.TravelTime);
		b.putString("Status", p.status);
		b.putString("ID", p.rideid);

		startActivity(new Intent(getActivity(), UserRideDetailsActivity.class).putExtra("data", b));
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		// Returning true marks the press as handled, so onListItemClick does not also run for it.
		if (position >= data.size()) return true;
		RideInfo p = data.get(position);
		// itemindex must be set before showDialog, which reads data.get(itemindex) to decide
		// whether the favourite option shows.
		itemindex = position;
		showDialog(p.rideid);
		return true;
	}

	/**
	 * Draws one row per RideInfo and, through getView, also drives paging by requesting the next
	 * page when the last row is drawn.
	 */
	public class RideListAdapter extends BaseAdapter {

		/**
		 * In onCreate this is the same list object as the fragment's data, so rows added there
		 * show after notifyDataSetChanged.
		 */
		private ArrayList<RideInfo> data = null;
		Context context;
		/**
		 * These fields only hold the views of the row handled last; the row is filled through the
		 * ViewHolder read from its tag.
		 */
		TextView txtDate;
		TextView txtRideDetails;
		ImageView icon;

		public RideListAdapter(Context con, ArrayList<RideInfo> info) {
			this.context = con;
			this.data = info;
			Log.d("ARRAY LIST SIZES", "" + data.size());
			Log.d("ARRAY LIST SIZES", "" + data.size());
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
			// Every row reports id 0; the click handlers use the position, not this id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reaching the last row loads the next page while the server reports more and the
			// progress dialog of a page load still running is not showing
			if (position == getCount() - 1 && hasnext == true && !dialog.isShowing()) {
				// page moves forward only when that page arrives, so a failed page is asked for
				// again the next time the last row is drawn.
				updatedetails(page + 1);
				footer.setText(getResources().getString(R.string.loadingmsg));
			}
			// When the last row is drawn and the server reported no further page, the loading
			// footer is removed from view.
			if (position == getCount() - 1 && hasnext == false) {
				footerLayout.setVisibility(View.GONE);
			}
			// A new row is inflated and its three child views stored in a ViewHolder tag; a
			// recycled row takes them from its existing tag.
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
			// Source name and time fill the text; the icon depends on the favourite flag and on
			// which of the three status constants the status matches, ignoring case.
			RideInfo p = (RideInfo) getItem(position);
			ViewHolder h = (ViewHolder) convertView.getTag();

			h.locationdetails.setText(p.sourcelocation);
			h.timings.setText(p.Time);
			if (p.isFavorite()) {
				if (p.status.equalsIgnoreCase(Contstants.NOT_STARTED_STATUS)) {
					h.imgFavourite.setImageDrawable(getResources().getDrawable(R.drawable.fav_clock));
				}
				if (p.status.equalsIgnoreCase(Contstants.RUNNING_STATUS)) {
					h.imgFavourite.setImageDrawable(getResources().getDrawable(R.drawable.clock_fav_running));
				}
				if (p.status.equalsIgnoreCase(Contstants.COMPLETED_STATUS)) {
					h.imgFavourite.setImageDrawable(getResources().getDrawable(R.drawable.clock_completed));
				}
			}
			if (!p.isFavorite()) {

				if (p.status.equalsIgnoreCase(Contstants.RUNNING_STATUS)) {
					h.imgFavourite.setImageDrawable(getResources().getDrawable(R.drawable.clock_running));
				}
				if (p.status.equalsIgnoreCase(Contstants.COMPLETED_STATUS)) {
					h.imgFavourite.setImageDrawable(getResources().getDrawable(R.drawable.clock_finished));
				}
				if (p.status.equalsIgnoreCase(Contstants.NOT_STARTED_STATUS)) {
					h.imgFavourite.setImageDrawable(getResources().getDrawable(R.drawable.clock));
				}
			}
			return convertView;
		}

	}

	/**
	 * Caches a row's three child views on its tag so findViewById runs only when a row is first
	 * inflated.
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

	/**
	 * Removes each ride whose id equals the given id, ignoring case, and redraws the list after
	 * each removal.
	 */
	void updatelist(String id) {
		for (int y = 0; y < data.size(); y++) {
			String rideid = data.get(y).rideid;
			if (id.equalsIgnoreCase(rideid)) {
				Log.w("", "Get values from data" + id + "  completed id " + rideid);
				data.remove(y);
				rideListAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Shows the shared progress dialog and POSTs getMyRides.php for one page; a successful reply
	 * appends the rides to data and updates hasnext and page.
	 */
	void updatedetails(final int pagenumber) {
		dialog.setMessage(getResources().getString(R.string.loadingmsg));
		dialog.show();
		// Back cancels every request tagged TAG and shows the message text, while touches outside
		// the dialog do not cancel it.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {		
			@Override
			public void onCancel(DialogInterface dialog) {
				queue.cancelAll(TAG);
				 message.setVisibility(View.VISIBLE);
			       
			}
		});
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SessionUserid = preferences.getString("userid", null);

		String updationurl = Utils.URL + "getMyRides.php";
		queue = ApplicationController.getInstance().getRequestQueue();
		myReq = new StringRequest(Request.Method.POST, updationurl, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Log.w("", "" + response.toString());
				// The button and message become visible on any reply; the error branches below
				// then hide the button and set the message text.
				bookmyride.setVisibility(View.VISIBLE);
			    message.setVisibility(View.VISIBLE);
				if (!response.toString().isEmpty() && response != null) {
					try {
						JSONObject jsonObject = new JSONObject(response.toString());
						if (jsonObject != null) {
							// "ok" merges the page and "Error" shows the generic error; a missing
							// "Response" key throws and is handled in the catch.
							String Result = jsonObject.getString("Response");
							if (Result.equalsIgnoreCase("ok")) {
								dialog.dismiss();
								// Only the first page replaces the list; later pages append.
								// Example: page 0 with 10 rides fills rows 0 to 9, page 1 adds
								// rows 10 to 19.
								if (Firstview == true) {
									data.clear();
								}
								// hasnext and page drive paging in getView and only change when a
								// page arrives.
								hasnext = jsonObject.getBoolean("hasnext");
								page = pagenumber;
								// A ride without one of these keys throws, so rides parsed before
								// it stay in data while the rest of the page is dropped.
								JSONArray listarray = jsonObject.getJSONArray("list");
								for (int i = 0; i < listarray.length(); i++) {
									JSONObject listobject = listarray.getJSONObject(i);
									RideInfo rideInfo = new RideInfo();
									rideInfo.setlocation(listobject.getString("pickup_name"));
									rideInfo.setsourcelocationlatlng(listobject.getString("pickup_latlong"));
									rideInfo.setDestinationlocation(listobject.getString("dropping_name"));
									rideInfo.setDestinationlocationlatlng(listobject.getString("dropping_latlong"));
									rideInfo.setTravelTime(listobject.getString("pickup_time"));
									rideInfo.setstartTime(listobject.getString("date"));
									rideInfo.setStatus(listobject.getString("status"));
									rideInfo.setId(listobject.getString("ride_id"));
									rideInfo.setFavorite(listobject.getString("favourites"));
									data.add(rideInfo);

								}
								// On the first page both branches run: the adapter is installed,
								// the flag flips, and then the adapter is notified.
								if (Firstview == true) {
									setListAdapter(rideListAdapter);
									Firstview = false;
								}
								if (Firstview == false) {
									rideListAdapter.notifyDataSetChanged();
								}

							}
							if (Result.equalsIgnoreCase("Error")) {
								dialog.dismiss();
								message.setText(getResources().getString(R.string.genricerror));
								message.setTextSize(25);
								bookmyride.setVisibility(View.GONE);
							}

						}

					} catch (JSONException e) {
						// Unparseable JSON is treated like an "Error" reply: generic message,
						// booking button hidden.
						e.printStackTrace();
						dialog.dismiss();
						message.setText(getResources().getString(R.string.genricerror));
						message.setTextSize(25);
						bookmyride.setVisibility(View.GONE);
					}

				}
				if (response == null || response.toString().isEmpty()) {
					dialog.dismiss();
					message.setText(getResources().getString(R.string.genricerror));
					message.setTextSize(25);
					bookmyride.setVisibility(View.GONE);
				}
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Timeout, no connection and server errors each get their own text; other Volley
				// errors only make the message visible with its existing text.
				dialog.dismiss();
				message.setVisibility(View.VISIBLE);
				if (error instanceof TimeoutError) {
					message.setText(getResources().getString(R.string.connectiontimeout));
					message.setTextSize(20);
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
				params.put("status", "all");
				// Each call asks for 10 rides; pagenumber starts at 0 from onCreateView.
				params.put("limit", "10");
				params.put("page", "" + pagenumber);

				return params;
			}
		};
		// Volley's DefaultRetryPolicy adds timeout times multiplier after each failure, so with
		// 10000 ms and 1.0 the attempts wait 10, 20, 40, 80, 160 and 320 seconds, one try plus
		// five retries.
		myReq.setRetryPolicy(new DefaultRetryPolicy(10000, 5, 1.0f));
		myReq.setTag(TAG);
		// The request is queued only with a non-empty user id; otherwise the dialog closes and the
		// generic error shows.
		if (SessionUserid != null && !SessionUserid.isEmpty()) {

			queue.add(myReq);

		}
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
		// Builds a title-less dialog with delete, cancel and favourite rows, all handled by this
		// fragment's onClick.
		op_dialog = new Dialog(getActivity());

		op_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		op_dialog.setContentView(R.layout.rides_operation);
		LinearLayout delete = (LinearLayout) op_dialog.findViewById(R.id.delete);
		LinearLayout cancel = (LinearLayout) op_dialog.findViewById(R.id.cancel);
		LinearLayout favourite = (LinearLayout) op_dialog.findViewById(R.id.favourite);
		RideInfo rideInfo = data.get(itemindex);
		// A ride whose favourite flag is "1" does not offer the favourite option.
		if (rideInfo.favorite.equalsIgnoreCase("1")) {
			favourite.setVisibility(View.GONE);

		}
		delete.setOnClickListener(this);
		cancel.setOnClickListener(this);
		favourite.setOnClickListener(this);
		op_dialog.show();

	}

	@Override
	public void onClick(View v) {
		// Delete and favourite first ask for confirmation; any other view, which here is the
		// cancel row, just closes the options dialog.
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		switch (v.getId()) {
		case R.id.delete:
			// Sets the progress text that show() displays while the delete request runs.
			dialog.setMessage(getResources().getString(R.string.deleteridemsg));
			builder.setMessage(getResources().getString(R.string.delete_msg));
			builder.setPositiveButton(getResources().getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							show(false);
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
		case R.id.favourite:
			// Sets the progress text that show() displays while the favourite request runs.
			dialog.setMessage(getResources().getString(R.string.addtofavopt));
			builder.setMessage(getResources().getString(R.string.favoriteaddconfirm));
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

	/**
	 * Runs after a Yes: shows the progress dialog, closes the options dialog, then sends
	 * selectedId as a favourite (true) or delete (false) request.
	 */
	void show(boolean Favorite) {
		dialog.show();
		op_dialog.dismiss();
		if (Favorite == true) {
			addToFavouriteRide(selectedId, itemindex);
		}

		if (Favorite == false) {
			deleteRide(selectedId);
		}

	}

	/**
	 * POSTs deleteMyRide.php with the ride and user ids, tagged TAG1; the reply may remove the
	 * row, show the server's message, or ask to cancel the ride.
	 */
	void deleteRide(final String rideid) {
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SessionUserid = preferences.getString("userid", null);

		String updationurl = Utils.URL + "deleteMyRide.php";
		queue = ApplicationController.getInstance().getRequestQueue();
		myReq = new StringRequest(Request.Method.POST, updationurl, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				dialog.dismiss();
				Log.w("", "" + response.toString());

				if (!response.toString().isEmpty() && response != null) {
					// The status of the row at itemindex is read when the reply arrives and
					// decides which other ride list is told to drop the ride.
					String status = data.get(itemindex).status;
					try {
						JSONObject jobj = new JSONObject(response.toString());

						if (jobj != null) {
							// On "OK" the ride leaves the other list matching its status and this
							// list, and the server's ResponseType text is shown.
							if (jobj.getString("Response").equalsIgnoreCase("OK")) {

								String deleteResponse = jobj.getString("ResponseType");
								if (status.equalsIgnoreCase(Contstants.NOT_STARTED_STATUS)) {
									new UserUpcomingRideFragment().updatelist(data.get(itemindex).rideid);
								}
								if (status.equalsIgnoreCase(Contstants.COMPLETED_STATUS)) {
									new UserCompletedRideFragment().updatelist(data.get(itemindex).rideid);
								}
								data.remove(itemindex);
								rideListAdapter.notifyDataSetChanged();
								showAlert(deleteResponse);
							}
							if (jobj.getString("Response").equalsIgnoreCase("Error")) {
								String deleteResponse = jobj.getString("ResponseType");
								showAlert(deleteResponse);
							}
							// "Confirm" means the server wants a cancellation instead;
							// rideCancelDialog asks the user before cancelUpcoming runs.
							if (jobj.getString("Response").equalsIgnoreCase("Confirm")) {
								rideCancelDialog(rideid);
							}

						}
					} catch (JSONException e) {
						e.printStackTrace();
						new AlertDialogManager().showAlertDialog(getActivity(),
								getResources().getString(R.string.networkproblem),
								getResources().getString(R.string.nointernet), false);
					}
				}

				if (response == null || response.toString().isEmpty()) {
					new AlertDialogManager().showAlertDialog(getActivity(),
							getResources().getString(R.string.networkproblem),
							getResources().getString(R.string.nointernet), false);
				}
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				dialog.dismiss();
				if (error instanceof TimeoutError) {
					new AlertDialogManager().showAlertDialog(getActivity(),
							getResources().getString(R.string.connectiontimeout),
							getResources().getString(R.string.connectiontimeoutmessage), false);
				}

				if (error instanceof NoConnectionError) {

					new AlertDialogManager().showAlertDialog(getActivity(),
							getResources().getString(R.string.networkproblem),
							getResources().getString(R.string.nointernet), false);
				}

				if (error instanceof ServerError) {

					new AlertDialogManager().showAlertDialog(getActivity(),
							getResources().getString(R.string.serverproblem),
							getResources().getString(R.string.genricerror), false);

				}

				Log.w("", "Getting Error.. " + error);

			}
		}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();

				params.put("ride_id", rideid);
				params.put("user_id", SessionUserid);

				return params;
			}
		};
		myReq.setRetryPolicy(new DefaultRetryPolicy(10000, 5, 1.0f));
		myReq.setTag(TAG1);
		// Sent only when both ids are non-empty; otherwise the progress dialog closes and the
		// no-connection alert shows.
		if (rideid != null && !rideid.isEmpty() && SessionUserid != null && !SessionUserid.isEmpty()) {

			queue.add(myReq);

		}
		if (rideid == null || rideid.isEmpty() || SessionUserid == null || SessionUserid.isEmpty()) {
			dialog.dismiss();
			new AlertDialogManager().showAlertDialog(getActivity(),
					getResources().getString(R.string.networkproblem),
					getResources().getString(R.string.nointernet), false);
		}
	}

	/**
	 * POSTs addFavourites.php with user type "0" and flag "1", tagged TAG2; both "OK" and "Error"
	 * replies just show the server's ResponseType text, and data is left unchanged.
	 */
	public void addToFavouriteRide(final String ride_id, final int postion) {

		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SessionUserid = preferences.getString("userid", null);

		String updationurl = Utils.URL + "addFavourites.php";
		queue = ApplicationController.getInstance().getRequestQueue();
		myReq = new StringRequest(Request.Method.POST, updationurl, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				dialog.dismiss();
				Log.w("FAV", "" + response.toString());

				if (!response.toString().isEmpty() && response != null) {

					try {
						JSONObject jobj = new JSONObject(response);
						if (jobj != null) {
							String favResponse = jobj.getString("Response");

							if (favResponse.equalsIgnoreCase("OK")) {
								String responseType = jobj.getString("ResponseType");
								showAlert(responseType);
							}
							if (favResponse.equalsIgnoreCase("Error")) {
								String responseType = jobj.getString("ResponseType");
								showAlert(responseType);
							}

						}
					} catch (JSONException e) {
						e.printStackTrace();
						new AlertDialogManager().showAlertDialog(getActivity(),
								getResources().getString(R.string.serverproblem),
								getResources().getString(R.string.genricerror), false);
					}
				}

				if (response == null || response.toString().isEmpty()) {
					new AlertDialogManager().showAlertDialog(getActivity(),
							getResources().getString(R.string.serverproblem),
							getResources().getString(R.string.genricerror), false);
				}
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				dialog.dismiss();
				if (error instanceof TimeoutError) {
					new AlertDialogManager().showAlertDialog(getActivity(),
							getResources().getString(R.string.connectiontimeout),
							getResources().getString(R.string.connectiontimeoutmessage), false);
				}

				if (error instanceof NoConnectionError) {

					new AlertDialogManager().showAlertDialog(getActivity(),
							getResources().getString(R.string.networkproblem),
							getResources().getString(R.string.nointernet), false);
				}

				if (error instanceof ServerError) {

					new AlertDialogManager().showAlertDialog(getActivity(),
							getResources().getString(R.string.serverproblem),
							getResources().getString(R.string.genricerror), false);

				}

				Log.w("", "Getting Error.. " + error);

			}
		}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();

				params.put("user_id", SessionUserid);
				params.put("user_type", "0");
				params.put("ride_id", ride_id);
				params.put("flag", "1");
				return params;
			}
		};
		myReq.setRetryPolicy(new DefaultRetryPolicy(10000, 5, 1.0f));
		myReq.setTag(TAG2);
		// Only the ride id is checked here; the user id is sent as read from preferences.
		if (ride_id != null && !ride_id.isEmpty()) {

			queue.add(myReq);

		}
		if (ride_id == null || ride_id.isEmpty()) {
			dialog.dismiss();
			new AlertDialogManager().showAlertDialog(getActivity(),
					getResources().getString(R.string.networkproblem),
					getResources().getString(R.string.nointernet), false);
		}
	}

	/**
	 * Shows msg in an alert that only its OK button can close.
	 */
	public void showAlert(String msg) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

		// set dialog message
		alertDialogBuilder.setMessage(msg).setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();

	}

	/**
	 * Asks the user to confirm cancelling the ride; Yes closes the alert and calls cancelUpcoming,
	 * No only closes it.
	 */
	public void rideCancelDialog(final String rideId) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

		// set title
		alertDialogBuilder.setTitle(getResources().getString(R.string.confirm));

		// set dialog message
		alertDialogBuilder.setMessage(getResources().getString(R.string.ridecancel)).setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();

						cancelUpcoming(rideId);
					}
				})
				.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {

						dialog.dismiss();

					}
				});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();

	}
	/**
	 * POSTs cancelCurrentRide.php with the ride and user ids, tagged TAG3; on "OK" the row at
	 * itemindex is removed and the server's message is shown.
	 */
	void cancelUpcoming(final String rideId) {

		progressDialog.setMessage(getResources().getString(R.string.loadingmsg));
		progressDialog.show();
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		// Cancelling the progress dialog cancels only TAG3 requests, leaving page loads and other
		// actions running.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				queue.cancelAll(TAG3);

			}
		});
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SessionUserid = preferences.getString("userid", null);

		String updationurl = Utils.URL + "cancelCurrentRide.php";
		queue = ApplicationController.getInstance().getRequestQueue();
		myReq = new StringRequest(Request.Method.POST, updationurl, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				progressDialog.dismiss();

				Log.w("", "" + response.toString());

				if (!response.toString().isEmpty() && response != null) {
					// As in deleteRide, the status at itemindex chooses the list told to drop the
					// ride; running rides go to the completed list.
					String status = data.get(itemindex).status;
					try {
						JSONObject jobj = new JSONObject(response.toString());

						if (jobj != null) {
							if (jobj.getString("Response").equalsIgnoreCase("OK")) {

								String deleteResponse = jobj.getString("ResponseType");
								if (status.equalsIgnoreCase(Contstants.NOT_STARTED_STATUS)) {
									new UserUpcomingRideFragment().updatelist(data.get(itemindex).rideid);
								}
								if (status.equalsIgnoreCase(Contstants.COMPLETED_STATUS)) {
									new UserCompletedRideFragment().updatelist(data.get(itemindex).rideid);
								}
								if (status.equalsIgnoreCase(Contstants.RUNNING_STATUS)) {
									new UserCompletedRideFragment().updatelist(data.get(itemindex).rideid);
								}
								data.remove(itemindex);
								rideListAdapter.notifyDataSetChanged();
								showAlert(deleteResponse);
							}
							if (jobj.getString("Response").equalsIgnoreCase("Error")) {
								String deleteResponse = jobj.getString("ResponseType");
								showAlert(deleteResponse);
							}

						}
					} catch (JSONException e) {
						e.printStackTrace();
						new AlertDialogManager().showAlertDialog(getActivity(),
								getResources().getString(R.string.networkproblem),
								getResources().getString(R.string.nointernet), false);
					}
				}

				if (response == null || response.toString().isEmpty()) {
					new AlertDialogManager().showAlertDialog(getActivity(),
							getResources().getString(R.string.networkproblem),
							getResources().getString(R.string.nointernet), false);
				}
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				progressDialog.dismiss();
				if (error instanceof TimeoutError) {
					new AlertDialogManager().showAlertDialog(getActivity(),
							getResources().getString(R.string.connectiontimeout),
							getResources().getString(R.string.connectiontimeoutmessage), false);
				}

				if (error instanceof NoConnectionError) {

					new AlertDialogManager().showAlertDialog(getActivity(),
							getResources().getString(R.string.networkproblem),
							getResources().getString(R.string.nointernet), false);
				}

				if (error instanceof ServerError) {

					new AlertDialogManager().showAlertDialog(getActivity(),
							getResources().getString(R.string.serverproblem),
							getResources().getString(R.string.genricerror), false);

				}

				Log.w("", "Getting Error.. " + error);

			}
		}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("ride_id", rideId);
				params.put("user_id", SessionUserid);

				return params;
			}
		};
		myReq.setRetryPolicy(new DefaultRetryPolicy(10000, 5, 1.0f));
		myReq.setTag(TAG3);
		// Queued only when both ids are non-empty; otherwise the progress dialog closes and the
		// no-connection alert shows.
		if (rideId != null && !rideId.isEmpty() && SessionUserid != null && !SessionUserid.isEmpty()) {

			queue.add(myReq);

		}
		if (rideId == null || rideId.isEmpty() || SessionUserid == null || SessionUserid.isEmpty()) {
			progressDialog.dismiss();

			new AlertDialogManager().showAlertDialog(getActivity(),
					getResources().getString(R.string.networkproblem),
					getResources().getString(R.string.nointernet), false);
		}
	}

	@Override
	public void onDestroy() {
		// Cancelling each of the four tags on the shared queue stops Volley from delivering
		// replies to this fragment's callbacks after it is gone.
		super.onDestroy();
		ApplicationController.getInstance().getRequestQueue().cancelAll(TAG);
		ApplicationController.getInstance().getRequestQueue().cancelAll(TAG1);
		ApplicationController.getInstance().getRequestQueue().cancelAll(TAG2);
		ApplicationController.getInstance().getRequestQueue().cancelAll(TAG3);
		// Both progress dialogs are closed so no window stays attached to the activity.
		dialog.dismiss();
		progressDialog.dismiss();
	}
}
