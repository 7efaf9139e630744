/*
 * Shows the signed-in user's completed rides as a paged list loaded from the server, and lets a
 * long press delete a ride or mark it a favourite. onCreateView asks for page 0 through
 * updatedetails. Each OK reply appends rows to the static data list that RideListAdapter reads,
 * and getView asks for the next page when it draws the last row while hasnext is set. A long press
 * stores the row position in itemindex and the ride id in selectedId, then opens an options
 * dialog. Confirming an option calls show, which sends the favourite or delete request, and a
 * delete reply of Confirm leads on to rideCancelDialog and cancelUpcoming. Every request reads the
 * user id from default shared preferences, goes through the application's shared Volley queue, and
 * carries one of four tags that onDestroy cancels.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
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
 * Acts as the long-press listener for list rows and as the click listener for the three entries of
 * the options dialog built in showDialog.
 */
public class UserCompletedRideFragment extends ListFragment implements OnItemLongClickListener, OnClickListener {
	/**
	 * Static, so it is shared by all instances of this class, and each onCreate replaces it with
	 * an adapter over the new data list.
	 */
	static RideListAdapter rideListAdapter;
	Button bookmyride;
	SharedPreferences preferences = null;
	String SessionUserid;
	/**
	 * Progress dialog for the favourite and delete requests. onClick sets its message for the
	 * chosen action, show() displays it, and the request's reply, error or failed precondition
	 * dismisses it.
	 */
	ProgressDialog dialog;
	/**
	 * Static list holding the rows shown at positions 0 to size-1. The footer view added in
	 * onActivityCreated takes position size().
	 */
	static ArrayList<RideInfo> data;
	/**
	 * TAG through TAG3 tag the page, delete, favourite and cancel requests respectively. Volley's
	 * cancelAll matches tags by identity, so each instance makes its own: leaving one instance
	 * cancels only its requests, not those of the instance that replaces it.
	 */
	String selectedId, TAG = "UserCompletedRideFragment" + hashCode(), TAG1 = "UserCompletedRideFragment1" + hashCode(), TAG2 = "UserCompletedRideFragment2" + hashCode(), TAG3 = "UserCompletedRideFragment3" + hashCode();
	RequestQueue queue;
	StringRequest myReq;
	/**
	 * Options dialog for the last long-pressed row. It is rebuilt on each long press and closed by
	 * show() or by the cancel entry.
	 */
	Dialog op_dialog;
	/**
	 * Copied from the hasnext field of the latest OK page reply. It stays unchanged after an
	 * error, so a failed next page can be asked for again.
	 */
	boolean hasnext = false;
	/**
	 * True until the first OK page reply. That reply clears data, attaches the adapter and then
	 * clears this flag, so later pages only append.
	 */
	boolean Firstview = true;
	/**
	 * True from a next-page request until its reply or error, so drawing the last row again
	 * meanwhile sends no second request.
	 */
	boolean loading = false;
	/**
	 * Number of the last page that arrived OK. Next-page requests ask for page + 1, and the field
	 * changes only when that reply arrives.
	 */
	int page = 0;
	FrameLayout footerLayout;
	TextView footer, message;
	/**
	 * Separate progress dialog for the cancel request, so cancelling it can target only the TAG3
	 * request.
	 */
	ProgressDialog progressDialog;
	/**
	 * Row position of the last long press. The delete and cancel replies remove the row at this
	 * position, so it must still point to the chosen ride when they arrive.
	 */
	int itemindex;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both dialogs are made once per instance here and reused for every request that follows.
		dialog = new ProgressDialog(getActivity());
		progressDialog = new ProgressDialog(getActivity());
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// A new list is assigned on each creation. Because the field is static, this replaces the
		// list for every instance, and the adapter made next reads this new list.
		data = new ArrayList<RideInfo>();
		rideListAdapter = new RideListAdapter(getActivity(), data);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.user_rides, container, false);
		bookmyride = (Button) v.findViewById(R.id.bookmyride);
		message = (TextView) v.findViewById(R.id.messagetxt);
		// The booking button only starts ShowMap; nothing here waits for a result.
		bookmyride.setOnClickListener(new OnClickListener() {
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
		// Inflated with no parent so it can be added as a list footer. It then sits after the data
		// rows, at position data.size().
		footerLayout = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.footer, null);
		footer = (TextView) footerLayout.findViewById(R.id.footer);
		getListView().addFooterView(footerLayout);
		// Long presses come back to onItemLongClick below. Short presses reach onListItemClick
		// through ListFragment.
		getListView().setOnItemLongClickListener(this);
		super.onActivityCreated(savedInstanceState);
	}

	// Method For List Item Click Listener
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Position data.size() is the footer row, which has no ride, so clicks on it are ignored.
		if (position >= data.size()) return;
		RideInfo p = data.get(position);
		// The ride's fields go to UserRideDetailsActivity as a Bundle under the extra key "data".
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
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// A long press on the footer is consumed without opening the dialog. Returning true also
		// stops the long press from counting as a normal click.
		if (position >= data.size()) return true;
		RideInfo p = data.get(position);
		// Must be set before showDialog, which reads data.get(itemindex) to decide whether to
		// offer the favourite entry.
		itemindex = position;
		showDialog(p.rideid);
		return true;
	}

	// get data from server
	void updatedetails(final int pagenumber) {
		// The user id is read again on each call, so each page request uses the id currently
		// stored under "userid".
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SessionUserid = preferences.getString("userid", null);
		String updationurl = Utils.URL + "getMyRides.php";
		queue = ApplicationController.getInstance().getRequestQueue();
		myReq = new StringRequest(Request.Method.POST, updationurl, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// Any reply ends the running page request, which lets getView ask for another
				// page.
				loading = false;
				Log.w("", "" + response.toString());
				// Any reply first makes the button and message visible. The branches below hide
				// the button again when they show an error.
				bookmyride.setVisibility(View.VISIBLE);
				message.setVisibility(View.VISIBLE);
				if (response != null && !response.toString().isEmpty()) {
					try {
						JSONObject jsonObject = new JSONObject(response.toString());
						if (jsonObject != null) {
							String Result = jsonObject.getString("Response");
							if (Result.equalsIgnoreCase("ok")) {
								// Only the first OK reply clears the list; later replies append
								// their rows after the existing ones.
								if (Firstview)
									data.clear();
								hasnext = jsonObject.getBoolean("hasnext");
								// Example: page 0 arrives with hasnext true, so drawing its last
								// row asks for page 1. When that reply arrives, page becomes 1,
								// and the next last-row draw asks for page 2.
								page = pagenumber;
								JSONArray listarray = jsonObject.getJSONArray("list");
								// Each entry must carry all nine keys read below. A missing key
								// throws JSONException, which jumps to the catch and shows the
								// generic error; rows added before it stay in data.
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
								// The adapter is attached once, on the first OK reply. Firstview
								// is false right after, so the notify below runs on every OK
								// reply, this first one included.
								if (Firstview) {
									setListAdapter(rideListAdapter);
									Firstview = false;
								}
								if (!Firstview)
									rideListAdapter.notifyDataSetChanged();
							}
							// A Response of Error shows the generic error and hides the button.
							// Any value other than ok or Error changes nothing beyond the
							// visibility set above.
							if (Result.equalsIgnoreCase("Error")) {
								message.setText(getResources().getString(R.string.genricerror));
								message.setTextSize(25F);
								bookmyride.setVisibility(View.GONE);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						message.setText(getResources().getString(R.string.genricerror));
						message.setTextSize(25F);
						bookmyride.setVisibility(View.GONE);
					}

				}
				// A null or empty reply gets the same generic error as an Error response.
				if (response == null || response.toString().isEmpty()) {
					message.setText(getResources().getString(R.string.genricerror));
					message.setTextSize(25F);
					bookmyride.setVisibility(View.GONE);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				loading = false;
				message.setVisibility(View.VISIBLE);
				// The message depends on the error type. Any other VolleyError subclass is only
				// logged, and the message keeps whatever text it had before.
				if (error instanceof TimeoutError) {
					message.setText(getResources().getString(R.string.connectiontimeout));
					message.setTextSize(20F);
					bookmyride.setVisibility(View.GONE);

				}
				if (error instanceof NoConnectionError) {
					message.setText(getResources().getString(R.string.nointernet));
					message.setTextSize(20F);
					bookmyride.setVisibility(View.GONE);

				}
				if (error instanceof ServerError) {
					message.setText(getResources().getString(R.string.servererror));
					message.setTextSize(20F);
					bookmyride.setVisibility(View.GONE);
				}
				Log.w("", "Getting Error.. " + error);
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// Volley calls getParams when it builds the request body, so the value sent is
				// what SessionUserid holds at that moment.
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_id", SessionUserid);
				params.put("status", "completed");
				// Pages hold ten rides each and are numbered from 0.
				params.put("limit", "10");
				params.put("page", "" + pagenumber);
				return params;
			}
		};
		// DefaultRetryPolicy adds timeout times multiplier to the timeout after each failed try.
		// With 1.0 the timeout doubles: 10, 20, 40, 80, 160 and 320 seconds, over six tries in
		// all.
		myReq.setRetryPolicy(new DefaultRetryPolicy(10000, 5, 1.0f));
		myReq.setTag(TAG);	
		// The request goes out only when there is a non-empty user id. Otherwise the generic error
		// shows at once and nothing is sent.
		if (SessionUserid != null && !SessionUserid.isEmpty()) {
			queue.add(myReq);
		}
		if (SessionUserid == null || SessionUserid.isEmpty()) {
			message.setVisibility(View.VISIBLE);
			message.setText(getResources().getString(R.string.genricerror));
			message.setTextSize(20F);
			bookmyride.setVisibility(View.GONE);
		}
	}

	void showDialog(String itemid) {
		// Stored for show(), which sends the chosen request for this ride once the user confirms.
		selectedId = itemid;
		op_dialog = new Dialog(getActivity());
		op_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		op_dialog.setContentView(R.layout.rides_operation);
		LinearLayout delete = (LinearLayout) op_dialog.findViewById(R.id.delete);
		LinearLayout cancel = (LinearLayout) op_dialog.findViewById(R.id.cancel);
		LinearLayout favourite = (LinearLayout) op_dialog.findViewById(R.id.favourite);
		RideInfo rideInfo = data.get(itemindex);
		// The favourite entry is hidden when the row's favorite value is "1", ignoring case.
		if (rideInfo.favorite.equalsIgnoreCase("1"))
			favourite.setVisibility(View.GONE);
		// All three entries route to this fragment's onClick, which tells them apart by view id.
		delete.setOnClickListener(this);
		cancel.setOnClickListener(this);
		favourite.setOnClickListener(this);
		op_dialog.show();
	}

	@Override
	public void onClick(View v) {
		// A new builder is made on each click, but only the favourite and delete cases show it.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		switch (v.getId()) {
		// The progress message is set now and shown later by show(true), which runs only if the
		// user confirms with Yes.
		case R.id.favourite:
			dialog.setMessage(getResources().getString(R.string.addtofavopt));
			builder.setMessage(getResources().getString(R.string.favoriteaddconfirm));
			builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					show(true);
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Choosing No here closes the options dialog as well.
					op_dialog.dismiss();
				}
			});
			builder.show();
			break;
		// Yes calls show(false), which starts deleteRide. Choosing No closes only the confirmation
		// and leaves the options dialog open.
		case R.id.delete:
			dialog.setMessage(getResources().getString(R.string.deleteridemsg));
			builder.setMessage(getResources().getString(R.string.delete_msg));
			builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					show(false);
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();
			break;

		// The cancel entry, and any other id, just closes the options dialog.
		default:
			op_dialog.dismiss();
			break;
		}
	}

	void updatelist(String id) {
		// Removes rows whose rideid equals id, ignoring case, and notifies the adapter after each
		// removal.
		if (data != null && data.size() > 0)
			for (int y = 0; y < data.size(); y++) {
				String rideid = data.get(y).rideid;
				if (id.equalsIgnoreCase(rideid)) {
					Log.w("", "Get values from data" + id + "  completed id " + rideid);
					data.remove(y);
					rideListAdapter.notifyDataSetChanged();
				}
			}
	}

	void show(boolean Favorite) {
		// The progress dialog is shown and the options dialog closed before the request starts.
		// The request's reply, error or failed precondition dismisses the progress dialog.
		dialog.show();
		op_dialog.dismiss();
		if (Favorite)
			addToFavouriteRide(selectedId, itemindex);
		if (!Favorite)
			deleteRide(selectedId);
	}

	void deleteRide(final String rideid) {
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SessionUserid = preferences.getString("userid", null);
		String updationurl = Utils.URL + "deleteMyRide.php";
		queue = ApplicationController.getInstance().getRequestQueue();
		myReq = new StringRequest(Request.Method.POST, updationurl, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// The progress dialog is dismissed first, whatever the reply holds.
				dialog.dismiss();
				Log.w("", "" + response.toString());
				if (response != null && !response.toString().isEmpty()) {
					String status = data.get(itemindex).status;
					try {
						JSONObject jobj = new JSONObject(response.toString());
						if (jobj != null) {
							// On OK the row at itemindex is removed from data and the adapter is
							// notified, then the server's ResponseType text is shown.
							if (jobj.getString("Response").equalsIgnoreCase("OK")) {
								String deleteResponse = jobj.getString("ResponseType");
								new AllRidesFragment().updatelist(data.get(itemindex).rideid);
								data.remove(itemindex);
								rideListAdapter.notifyDataSetChanged();
								showAlert(deleteResponse);
							}
							if (jobj.getString("Response").equalsIgnoreCase("Error")) {
								String deleteResponse = jobj.getString("ResponseType");
								showAlert(deleteResponse);
							}
							// On Confirm the server's text is shown first, and rideCancelDialog
							// then opens a second dialog asking whether to cancel the ride.
							if (jobj.getString("Response").equalsIgnoreCase("Confirm")) {
								String deleteResponse = jobj.getString("ResponseType");
								showAlert(deleteResponse);
							}
							if (jobj.getString("Response").equalsIgnoreCase("Confirm")) {
								rideCancelDialog(rideid);
							}
						}
					} catch (JSONException e) {
						// Unparsable JSON, or a missing Response or ResponseType key, is reported
						// with the network-problem title and the no-internet text.
						e.printStackTrace();
						new AlertDialogManager().showAlertDialog(getActivity(), getResources().getString(R.string.networkproblem),
								getResources().getString(R.string.nointernet), false);
					}

				}
				if (response == null || response.toString().isEmpty()) {
					new AlertDialogManager().showAlertDialog(getActivity(), getResources().getString(R.string.networkproblem),
							getResources().getString(R.string.nointernet), false);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dialog.dismiss();
				// The dialog depends on the error type. Any other VolleyError subclass is only
				// logged after the progress dialog closes.
				if (error instanceof TimeoutError)
					new AlertDialogManager().showAlertDialog(getActivity(), getResources().getString(R.string.connectiontimeout),
							getResources().getString(R.string.connectiontimeoutmessage), false);

				if (error instanceof NoConnectionError)
					new AlertDialogManager().showAlertDialog(getActivity(), getResources().getString(R.string.networkproblem),
							getResources().getString(R.string.nointernet), false);
				if (error instanceof ServerError)
					new AlertDialogManager().showAlertDialog(getActivity(), getResources().getString(R.string.serverproblem),
							getResources().getString(R.string.genricerror), false);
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
		// The request is sent only when both the ride id and the user id are non-empty. Otherwise
		// the progress dialog closes and the network alert shows instead.
		if (rideid != null && !rideid.isEmpty() && SessionUserid != null && !SessionUserid.isEmpty()) {
			queue.add(myReq);		
		}
		if (rideid == null || rideid.isEmpty() || SessionUserid == null || SessionUserid.isEmpty()) {
			dialog.dismiss();
			new AlertDialogManager().showAlertDialog(getActivity(), getResources().getString(R.string.networkproblem),
					getResources().getString(R.string.nointernet), false);
		}
	}

	public void addToFavouriteRide(final String ride_id, final int postion) {
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SessionUserid = preferences.getString("userid", null);
		String updationurl = Utils.URL + "addFavourites.php";
		queue = ApplicationController.getInstance().getRequestQueue();
		myReq = new StringRequest(Request.Method.POST, updationurl, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// The progress dialog is dismissed first, whatever the reply holds.
				dialog.dismiss();
				Log.w("FAV", "" + response.toString());
				if (response != null && !response.toString().isEmpty()) {
					try {
						JSONObject jobj = new JSONObject(response);
						if (jobj != null) {
							String favResponse = jobj.getString("Response");
							// OK and Error are both handled by showing the server's ResponseType
							// text. The row in data is not changed here.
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
						new AlertDialogManager().showAlertDialog(getActivity(), getResources().getString(R.string.networkproblem),
								getResources().getString(R.string.nointernet), false);
					}

				}
				if (response == null || response.toString().isEmpty()) {
					new AlertDialogManager().showAlertDialog(getActivity(), getResources().getString(R.string.networkproblem),
							getResources().getString(R.string.nointernet), false);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dialog.dismiss();
				if (error instanceof TimeoutError)
					new AlertDialogManager().showAlertDialog(getActivity(), getResources().getString(R.string.connectiontimeout),
							getResources().getString(R.string.connectiontimeoutmessage), false);

				if (error instanceof NoConnectionError)
					new AlertDialogManager().showAlertDialog(getActivity(), getResources().getString(R.string.networkproblem),
							getResources().getString(R.string.nointernet), false);
				if (error instanceof ServerError)
					new AlertDialogManager().showAlertDialog(getActivity(), getResources().getString(R.string.serverproblem),
							getResources().getString(R.string.genricerror), false);

				Log.w("", "Getting Error.. " + error);
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				// Besides the user and ride ids, each favourite request sends the fixed values
				// user_type "0" and flag "1".
				params.put("user_id", SessionUserid);
				params.put("user_type", "0");
				params.put("ride_id", ride_id);
				params.put("flag", "1");
				return params;
			}
		};
		myReq.setRetryPolicy(new DefaultRetryPolicy(10000, 5, 1.0f));
		myReq.setTag(TAG2);
		// The request is sent whenever ride_id is non-empty. Otherwise the progress dialog closes
		// and the network alert shows instead.
		if (ride_id != null && !ride_id.isEmpty()) {
			queue.add(myReq);
		}
		if (ride_id == null || ride_id.isEmpty()) {
			dialog.dismiss();
			new AlertDialogManager().showAlertDialog(getActivity(), getResources().getString(R.string.networkproblem),
					getResources().getString(R.string.nointernet), false);
		}
	}

	// alert
	public void showAlert(String msg) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		// The alert cannot be dismissed with Back or by touching outside it; only its OK button
		// closes it.
		alertDialogBuilder.setMessage(msg).setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	public void rideCancelDialog(final String rideId) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(getResources().getString(R.string.confirm));
		// This dialog cannot be cancelled either, so the user must choose Yes, which starts
		// cancelUpcoming, or No.
		alertDialogBuilder.setMessage(getResources().getString(R.string.ridecancel)).setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						cancelUpcoming(rideId);
					}
				}).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	void cancelUpcoming(final String rideId) {
		progressDialog.setMessage(getResources().getString(R.string.loadingmsg));
		progressDialog.show();
		// Back cancels the progress dialog but a touch outside it does not. Cancelling it cancels
		// the TAG3 request, and Volley then delivers neither its reply nor its error.
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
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
				// The progress dialog is dismissed first, whatever the reply holds.
				progressDialog.dismiss();
				Log.w("", "" + response.toString());
				if (response != null && !response.toString().isEmpty()) {
					String status = data.get(itemindex).status;
					try {
						JSONObject jobj = new JSONObject(response.toString());
						if (jobj != null) {
							// On OK the row at itemindex is removed, as in deleteRide, and the
							// server's ResponseType text is shown.
							if (jobj.getString("Response").equalsIgnoreCase("OK")) {
								String deleteResponse = jobj.getString("ResponseType");
								new AllRidesFragment().updatelist(data.get(itemindex).rideid);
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
						// Unparsable JSON, or a missing key, is reported with the network-problem
						// alert.
						e.printStackTrace();
						new AlertDialogManager().showAlertDialog(getActivity(), getResources().getString(R.string.networkproblem),
								getResources().getString(R.string.nointernet), false);
					}
				}
				if (response == null || response.toString().isEmpty()) {
					new AlertDialogManager().showAlertDialog(getActivity(), getResources().getString(R.string.networkproblem),
							getResources().getString(R.string.nointernet), false);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				progressDialog.dismiss();
				// The dialog depends on the error type. Other VolleyError subclasses are only
				// logged.
				if (error instanceof TimeoutError)
					new AlertDialogManager().showAlertDialog(getActivity(), getResources().getString(R.string.connectiontimeout),
							getResources().getString(R.string.connectiontimeoutmessage), false);
				if (error instanceof NoConnectionError)
					new AlertDialogManager().showAlertDialog(getActivity(), getResources().getString(R.string.networkproblem),
							getResources().getString(R.string.nointernet), false);
				if (error instanceof ServerError)
					new AlertDialogManager().showAlertDialog(getActivity(), getResources().getString(R.string.serverproblem),
							getResources().getString(R.string.genricerror), false);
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
		// The request is sent only when both ids are non-empty. Otherwise the progress dialog
		// closes and the network alert shows instead.
		if (rideId != null && !rideId.isEmpty() && SessionUserid != null && !SessionUserid.isEmpty()) {
			queue.add(myReq);
		}
		if (rideId == null || rideId.isEmpty() || SessionUserid == null || SessionUserid.isEmpty()) {
			progressDialog.dismiss();
			new AlertDialogManager().showAlertDialog(getActivity(), getResources().getString(R.string.networkproblem),
					getResources().getString(R.string.nointernet), false);
		}
	}

	/**
	 * Keeps a row's three views in the row's tag, so a recycled row skips findViewById.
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
	 * Reads the list it was given. onCreate passes the static data list, so rows added or removed
	 * by the replies show up after notifyDataSetChanged.
	 */
	public class RideListAdapter extends BaseAdapter {
		private ArrayList<RideInfo> data = null;
		Context context;
		TextView txtRideDetails, txtDate;
		ImageView icon;

		public RideListAdapter(Context con, ArrayList<RideInfo> info) {
			context = con;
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
			// Row ids are not used here; every position reports 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reaching the last data row while the server reported more pages and no page request
			// is still running requests the next page of ten. The page counter only grows, when
			// that page arrives, and the new rows are appended to the same list.
			if (position == getCount() - 1 && hasnext && !loading) {
				loading = true;
				updatedetails(page + 1);
				footer.setText(getResources().getString(R.string.loadingmsg));
			}
			// Once the server reports no more pages, drawing the last row hides the footer. While
			// more pages remain, the footer stays visible and shows the loading text set above.
			if (position == getCount() - 1 && !hasnext)
				footerLayout.setVisibility(View.GONE);
			// A new row is inflated and tagged with a holder; a recycled row reuses the holder
			// from its tag.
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
			final RideInfo p = (RideInfo) getItem(position);
			// Every row's text and icon are set through the holder taken from the row's tag.
			ViewHolder h = (ViewHolder) convertView.getTag();
			h.locationdetails.setText(p.sourcelocation);
			h.timings.setText(p.Time);

			// For favourites the icon follows the status: NOT_STARTED_STATUS shows fav_clock and
			// COMPLETED_STATUS shows clock_completed.
			if (p.isFavorite()) {
				if (p.status.equalsIgnoreCase(Contstants.NOT_STARTED_STATUS))
					h.imgFavourite.setImageDrawable(getResources().getDrawable(R.drawable.fav_clock));
				if (p.status.equalsIgnoreCase(Contstants.COMPLETED_STATUS))
					h.imgFavourite.setImageDrawable(getResources().getDrawable(R.drawable.clock_completed));
			}
			// Rides that are not favourites always get the clock_finished image.
			if (!p.isFavorite())
				h.imgFavourite.setImageDrawable(getResources().getDrawable(R.drawable.clock_finished));
			return convertView;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling all four tags stops Volley from delivering replies whose handlers would touch
		// this fragment's views, resources and dialogs after it is destroyed.
		ApplicationController.getInstance().getRequestQueue().cancelAll(TAG);
		ApplicationController.getInstance().getRequestQueue().cancelAll(TAG1);
		ApplicationController.getInstance().getRequestQueue().cancelAll(TAG2);
		ApplicationController.getInstance().getRequestQueue().cancelAll(TAG3);
		// Dismissing both progress dialogs keeps them from staying open once the fragment is gone.
		dialog.dismiss();
		progressDialog.dismiss();
	}
}
