/*
 * Shows the signed-in user's running rides as a paged list loaded from the server with Volley, and
 * lets a long press delete a ride, cancel it or add it to favourites. updatedetails posts the user
 * id and a page number, turns the JSON reply into RideInfo objects appended to the shared data
 * list, and the adapter's getView asks for the next page when the last row is drawn while hasnext
 * holds. A long press records itemindex and the ride id and opens an operations dialog; a
 * confirmed choice goes through show to deleteRide or addToFavouriteRide, and a "Confirm" reply to
 * a delete leads through rideCancelDialog to cancelUpcoming. The delete and cancel replies remove
 * the row at itemindex, so that field must still point at the chosen ride when they arrive. Every
 * request reads the user id from default shared preferences and carries a tag that onDestroy
 * cancels.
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
 * Listens for long presses on list rows and for clicks on the three rows of the operations dialog,
 * both routed to methods of this fragment.
 */
public class UserRunningRidesFragment extends ListFragment implements
	AdapterView.OnItemLongClickListener, View.OnClickListener {
	/**
	 * Fetched again at the start of each request method, so the stored user id is read fresh every
	 * time.
	 */
	SharedPreferences preferences = null;
	/**
	 * Static list backing the adapter; onCreate replaces it with a new empty list, and rows are
	 * later appended by page replies and removed by index.
	 */
	static ArrayList<RideInfo> data;

	/**
	 * Position of the row last long-pressed; showDialog reads the ride at this index, and
	 * successful delete and cancel replies remove the row at it.
	 */
	int itemindex;
	/**
	 * Copied from each successful reply's "hasnext"; it stays false until the first page arrives,
	 * so getView asks for no further page before then.
	 */
	boolean hasnext = false;
	/**
	 * True from a next-page request until its reply or error, so drawing the last row again
	 * meanwhile sends no second request.
	 */
	boolean loading = false;
	/**
	 * True until the first "ok" reply, which clears data and attaches the adapter to the list
	 * once.
	 */
	boolean Firstview = true;
	static RideListAdapter rideListAdapter;
	/**
	 * Holds only the most recently built request; each request method overwrites it before
	 * queueing.
	 */
	StringRequest myReq;
	RequestQueue queue;
	TextView message, footer;
	FrameLayout footerLayout;
	/**
	 * dialog is the spinner for delete and favourite, whose message onClick sets before the
	 * confirmation; progressDialog is used only by cancelUpcoming, where cancelling it drops the
	 * TAG3 request.
	 */
	ProgressDialog dialog, progressDialog;
	/**
	 * Zero-based number of the last page loaded. getView asks for the one after it each time
	 * another page is needed, and the reply raises it.
	 */
	int page = 0;
	/**
	 * Read from the "userid" preference before each request and sent as user_id; null when the
	 * preference is missing.
	 */
	String SessionUserid;
	// Volley's cancelAll matches tags by identity, so each instance makes its own: leaving one
	// instance cancels only its requests, not those of the instance that replaces it.
	String TAG = "UserRunningRidesFragment" + hashCode();
	String TAG1 = "UserRunningRidesFragment1" + hashCode();
	String TAG2 = "UserRunningRidesFragment2" + hashCode();
	String TAG3 = "UserRunningRidesFragment3" + hashCode();
	Button bookmyride;
	Dialog op_dialog;

	/**
	 * Builds the dialogs, list and adapter before any view exists, so the request started in
	 * onCreateView has a list to fill; the adapter is attached to the ListView only when the first
	 * page arrives.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dialog = new ProgressDialog(getActivity());
		progressDialog=new ProgressDialog(getActivity());
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		data = new ArrayList<RideInfo>();
		rideListAdapter = new RideListAdapter(getActivity(), data);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The layout supplies the button and message view that the reply handlers show, hide and
		// retext.
		View v = inflater.inflate(R.layout.user_rides, container, false);

		bookmyride=(Button)v.findViewById(R.id.bookmyride);
		message=(TextView)v.findViewById(R.id.messagetxt);
		
		bookmyride.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the map screen, where a new ride can be booked.
				startActivity(new Intent(getActivity(),ShowMap.class));
				
			}
		});
		// The first page is requested once the message and button it may change exist.
		updatedetails(page);
	
		return v;

	}

	/*****
	 * Adds the footer view to the list
	 ********/
	public void onActivityCreated(Bundle savedInstanceState) {

		// added footer
		footerLayout = (FrameLayout) getActivity().getLayoutInflater().inflate(
				R.layout.footer, null);
		// This text is replaced with the loading message each time getView requests another page.
		footer = (TextView) footerLayout.findViewById(R.id.footer);

		// The footer is added here, before the first reply calls setListAdapter; older ListView
		// versions refuse footers added after an adapter is set.
		getListView().addFooterView(footerLayout);
		getListView().setOnItemLongClickListener(this);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// The footer row's position equals data.size(), so clicks on it are ignored.
		if (position >= data.size()) return;
		// There is no header view, so list position and index into data are the same.
		RideInfo p = data.get(position);
		Bundle b = new Bundle();

		b.putString("Source", p.sourcelocation);
		b.putString("Destination", p.Destinationlocation);
		b.putString("Booking_time", p.Time);
		b.putString("Travel_time", p.TravelTime);
		b.putString("Status", p.status);
		b.putString("ID", p.rideid);

		startActivity(new Intent(getActivity(), UserRideDetailsActivity.class)
				.putExtra("data", b));

	}

	// this is used to get Ride ID on Long Press

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {

		// Returning true for the footer row consumes the press without opening the dialog.
		if (position >= data.size()) return true;
		RideInfo p = data.get(position);
		// Set before showDialog, which reads data.get(itemindex) to decide whether to offer the
		// favourite option.
		itemindex = position;

		showDialog(p.rideid);

		// True marks the long press as handled, so no normal item click follows it.
		return true;
	}

	// loads one page of the user's running rides

	void updatedetails(final int pagenumber) {
		// pagenumber is zero-based and final so getParams and the reply listener can use it after
		// this method returns; page is only raised when that page's reply succeeds.
		preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		SessionUserid = preferences.getString("userid", null);
		String updationurl = Utils.URL + "getMyRides.php";
		queue = ApplicationController.getInstance().getRequestQueue();
		myReq = new StringRequest(Request.Method.POST, updationurl,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						loading = false;
						Log.w("", "" + response.toString());
						// Any reply, whatever its content, makes the button and message visible
						// before it is parsed.
						bookmyride.setVisibility(View.VISIBLE);
						message.setVisibility(View.VISIBLE);
					
						if (!response.toString().isEmpty() && response != null) {

							try {

								JSONObject jsonObject = new JSONObject(
										response.toString());

								if (jsonObject != null) {

									String Result = jsonObject.getString("Response");

									if (Result.equalsIgnoreCase("ok")) {
										// Clearing only on the first successful reply drops any
										// rows already in data before the first page is shown;
										// later pages append.
										if (Firstview) {

											data.clear();
										}

										// hasnext and page change only on an "ok" reply, so a
										// failed request leaves page where it was and the next
										// draw of the last row asks for the same page again.
										// Example: page 0 loaded with hasnext true, scrolling to
										// row 10 sends page 1; its reply sets page to 1, so the
										// next request is page 2.
										hasnext = jsonObject.getBoolean("hasnext");
										page = pagenumber;
										JSONArray listarray = jsonObject
												.getJSONArray("list");
										// A missing key in any item throws JSONException into the
										// catch below; items appended before it stay in data, but
										// the adapter is not notified.
										for (int i = 0; i < listarray.length(); i++) {
											JSONObject listobject = listarray
													.getJSONObject(i);
											RideInfo rideInfo = new RideInfo();
											rideInfo.setlocation(listobject
													.getString("pickup_name"));
											rideInfo.setsourcelocationlatlng(listobject
													.getString("pickup_latlong"));
											rideInfo.setDestinationlocation(listobject
													.getString("dropping_name"));
											rideInfo.setDestinationlocationlatlng(listobject
													.getString("dropping_latlong"));
											rideInfo.setTravelTime(listobject
													.getString("pickup_time"));
											rideInfo.setstartTime(listobject
													.getString("date"));
											rideInfo.setStatus(listobject
													.getString("status"));
											rideInfo.setId(listobject
													.getString("ride_id"));
											rideInfo.setFavorite(listobject
													.getString("favourites"));

											data.add(rideInfo);

										}
										if (Firstview) {

											// Attaching the adapter here, and clearing Firstview,
											// means the block below also runs in this same reply
											// and notifies the adapter.
											setListAdapter(rideListAdapter);
											Firstview = false;
										}

										if (!Firstview) {
											rideListAdapter.notifyDataSetChanged();

										}
									}

									// An "Error" result replaces the message with the generic
									// error and hides the booking button; results other than "ok"
									// and "Error" change nothing.
									if (Result.equalsIgnoreCase("Error")) {

										
										message.setText(getResources().getString(R.string.genricerror));
										message.setTextSize(25);
										bookmyride.setVisibility(View.GONE);
										
									}

								}

							}

							catch (JSONException e) {
								// Reached on unparsable JSON or on a missing "Response",
								// "hasnext", "list" or item key.
								e.printStackTrace();
								
								message.setText(getResources().getString(R.string.genricerror));
								message.setTextSize(25);
								bookmyride.setVisibility(View.GONE);
								
							}

						}
						
						// An empty body is treated as a failure and shows the generic error.
						if(response == null || response.toString().isEmpty()){
							message.setText(getResources().getString(R.string.genricerror));
							message.setTextSize(25);
							bookmyride.setVisibility(View.GONE);
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						
						// Cleared so that a later draw of the last row may request the page again.
						loading = false;
						message.setVisibility(View.VISIBLE);
						// Only timeouts, no connection and server errors change the message; other
						// VolleyError kinds are only logged and leave the earlier text in place.
						if (error instanceof TimeoutError) {

							message.setText(getResources().getString(
									R.string.connectiontimeout));
							message.setTextSize(20);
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
						Log.w("", "Getting Error.. " + error);
					}
				}) {
			// Sent as the form body of the POST: ten rides per page of rides with status "running"
			// for this user.
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_id", SessionUserid);
				params.put("status", "running");
				params.put("limit", "10");
				params.put("page", "" + pagenumber);

				return params;
			}
		};

		// Volley adds timeout times multiplier to the timeout on each retry, so with 1.0 the wait
		// doubles from 10 s to 20 s, 40 s and so on, for up to five retries.
		myReq.setRetryPolicy(new DefaultRetryPolicy(10000, 5, 1.0f));
		// Tags let the queue cancel requests by group. Only TAG3 is cancelled by its dialog;
		// onDestroy cancels all four.
		myReq.setTag(TAG);
		// The page is requested only when a user id is stored; without one the generic error is
		// shown at once and the button hidden.
		if(SessionUserid != null && !SessionUserid.isEmpty()){
			queue.add(myReq);
		}
		if(SessionUserid == null || SessionUserid.isEmpty()){
			
			message.setVisibility(View.VISIBLE);
			message.setText(getResources().getString(R.string.genricerror));
			message.setTextSize(20);
			bookmyride.setVisibility(View.GONE);
			
		}

	}

	// this method is to do operations like Delete,Addtofavourites

	void showDialog(String itemid) {
		// Kept for show, which runs later from the confirmation dialog's Yes button.
		selectedId = itemid;
		op_dialog = new Dialog(getActivity());
		
		op_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// The operations layout supplies the delete, cancel and favourite rows looked up below.
		op_dialog.setContentView(R.layout.rides_operation);
		LinearLayout delete = (LinearLayout) op_dialog
				.findViewById(R.id.delete);
		LinearLayout cancel = (LinearLayout) op_dialog
				.findViewById(R.id.cancel);
		LinearLayout favourite = (LinearLayout) op_dialog
				.findViewById(R.id.favourite);
		// A ride whose favorite string is "1" is already a favourite, so the add option is hidden
		// for it.
		RideInfo rideInfo = data.get(itemindex);
		if (rideInfo.favorite.equalsIgnoreCase("1")) {
			favourite.setVisibility(View.GONE);
		}
		// All three rows call this fragment's onClick, which tells them apart by view id.
		delete.setOnClickListener(this);
		cancel.setOnClickListener(this);
		favourite.setOnClickListener(this);
		op_dialog.show();

	}

	@Override
	public void onClick(View v) {

		// A fresh confirmation builder per click; the cancel row never uses it.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		switch (v.getId()) {
		case R.id.delete:
			// Sets the spinner text now; show displays the spinner once Yes is pressed.
			dialog.setMessage(getResources().getString(R.string.deleteridemsg));
			builder.setMessage(getResources().getString(R.string.delete_msg));
			builder.setPositiveButton(getResources().getString(R.string.yes),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Yes on delete goes to show with false, which calls deleteRide with
							// selectedId.
							show(false);

						}

					});
			// No here closes only the confirmation and leaves the operations dialog open, unlike
			// the favourite branch below.
			builder.setNegativeButton(getResources().getString(R.string.no),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			builder.show();
			break;

		case R.id.favourite:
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

							// No on favourite closes the operations dialog as well.
							op_dialog.dismiss();
						}
					});
			builder.show();
			break;
		default:
			// the cancel option just closes the operations dialog
			op_dialog.dismiss();
			break;
		}

	}

	/**
	 * Removes rows whose rideid equals id, ignoring case, and refreshes the adapter after each
	 * removal.
	 */
	void updatelist(String id) {

		if (data != null && data.size() > 0) {
			for (int y = 0; y < data.size(); y++) {

				String rideid = data.get(y).rideid;
				if (id.equalsIgnoreCase(rideid)) {
					Log.w("", "Get values from data" + id + "  completed id "
							+ rideid);

					data.remove(y);
					rideListAdapter.notifyDataSetChanged();
				}

			}
		}

	}

	// Delete RIde And AddtoFavourite Ride
	String selectedId;

	/**
	 * Shows the spinner and closes the operations dialog before sending; the reply and error
	 * listeners of both requests dismiss the spinner.
	 */
	void show(boolean Favorite) {

		dialog.show();
		op_dialog.dismiss();
		if (!Favorite) {

			deleteRide(selectedId);

		}
		if (Favorite) {
			addToFavouriteRide(selectedId, itemindex);
		}

	}

	void deleteRide(final String rideid) {

		preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		SessionUserid = preferences.getString("userid", null);
		String updationurl = Utils.URL + "deleteMyRide.php";
		queue = ApplicationController.getInstance().getRequestQueue();
		myReq = new StringRequest(Request.Method.POST, updationurl,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						dialog.dismiss();
						Log.w("", "" + response.toString());
						if (!response.toString().isEmpty() && response != null) {
							String status = data.get(itemindex).status;
							try {
								JSONObject jobj = new JSONObject(
										response.toString());
								if (jobj != null) {
									// On "OK" the row at itemindex is removed and the server's
									// ResponseType text shown, so itemindex must still be the
									// long-pressed row when this reply arrives.
									if (jobj.getString("Response")
											.equalsIgnoreCase("OK")) {
										String deleteResponse = jobj
												.getString("ResponseType");
										AllRidesFragment allride = new AllRidesFragment();
										allride.updatelist(data.get(itemindex).rideid);
										// The ride id is read from the row before it is removed,
										// so both refer to the same ride.
										data.remove(itemindex);

										rideListAdapter.notifyDataSetChanged();

										showAlert(deleteResponse);

									}
									if (jobj.getString("Response").equalsIgnoreCase(
											"Error")) {
										String deleteResponse = jobj
												.getString("ResponseType");
										showAlert(deleteResponse);

									}

									// server asks to confirm cancelling the ride instead
									if (jobj.getString("Response").equalsIgnoreCase(
											"Confirm")) {
										// The server asked to confirm a cancellation instead;
										// rideCancelDialog calls cancelUpcoming with the same id
										// only if the user picks Yes.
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
						
						if(response == null || response.toString().isEmpty()){
							
							new AlertDialogManager().showAlertDialog(getActivity(),
									 getResources().getString(R.string.networkproblem),
									 getResources().getString(R.string.nointernet), false);
							
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						dialog.dismiss();
						// Each of the three known error kinds shows its own alert; other kinds are
						// only logged.
						if (error instanceof TimeoutError) {
							new AlertDialogManager().showAlertDialog(getActivity(),
									 getResources().getString(R.string.connectiontimeout),
									 getResources().getString(R.string.connectiontimeoutmessage),
									 false);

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
		myReq.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 5, 1.0f));
		myReq.setTag(TAG1);

		// Sent only when both the ride id and user id are present; otherwise the spinner is closed
		// and an alert shown.
		if (rideid != null && !rideid.isEmpty() && SessionUserid != null
				&& !SessionUserid.isEmpty()) {
			queue.add(myReq);

		}

		if (rideid == null || rideid.isEmpty() || SessionUserid == null
				|| SessionUserid.isEmpty()) {
			dialog.dismiss();
			
			new AlertDialogManager().showAlertDialog(getActivity(),
					 getResources().getString(R.string.networkproblem),
					 getResources().getString(R.string.nointernet), false);

		}

	}

	
	/**
	 * Posts the ride with user_type "0" and flag "1"; the reply only shows the server's text and
	 * leaves data unchanged, so the row's icon and hidden option update only after a reload.
	 */
	public void addToFavouriteRide(String ride_id, final int postion) {
		preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		SessionUserid = preferences.getString("userid", null);
		String updationurl = Utils.URL + "addFavourites.php";
		queue = ApplicationController.getInstance().getRequestQueue();
		myReq = new StringRequest(Request.Method.POST, updationurl,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						dialog.dismiss();
						Log.w("FAV", "" + response.toString());
						if (!response.toString().isEmpty() && response != null) {

							try {
								JSONObject jobj = new JSONObject(response);
								if (jobj != null) {
									String favResponse = jobj
											.getString("Response");
									if (favResponse.equalsIgnoreCase("OK")) {
										String responseType = jobj
												.getString("ResponseType");
										showAlert(responseType);
									}
									if (favResponse.equalsIgnoreCase("Error")) {
										String responseType = jobj
												.getString("ResponseType");
										showAlert(responseType);
									}

								}
							} catch (JSONException e) {
								e.printStackTrace();

								new AlertDialogManager().showAlertDialog(getActivity(),
										 getResources().getString(R.string.networkproblem),
										 getResources().getString(R.string.nointernet), false);
							}

						}
						if(response == null || response.toString().isEmpty()){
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
									 getResources().getString(R.string.connectiontimeoutmessage),
									 false);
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
		myReq.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 5, 1.0f));
		myReq.setTag(TAG2);
		// This guard checks only the ride id before sending.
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
	 * Shows a server-supplied message that cannot be dismissed by back or outside touch, only by
	 * OK.
	 */
	public void showAlert(String msg) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				getActivity());

		// set dialog message
		alertDialogBuilder.setMessage(msg).setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								dialog.cancel();
							}
						});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();

	}

	
	/*
	 * 
	 * Adapter for Running Rides
	 */
	public class RideListAdapter extends BaseAdapter {

		/**
		 * The same list object as the fragment's data at construction, so removals and appends
		 * there show here after notifyDataSetChanged.
		 */
		private ArrayList<RideInfo> data = null;
		Context context;
		/**
		 * Hold the views of the row last bound; the row contents are set through the row's
		 * ViewHolder.
		 */
		TextView txtRideDetails;
		TextView txtDate;
		ImageView icon;

		public RideListAdapter(Context con, ArrayList<RideInfo> info) {

			super();

			this.context = con;
			this.data = info;

		}

		/**
		 * Counts rides only; the ListView adds the footer as an extra row after these.
		 */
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
			// Every row reports id 0, so the click handlers work from position instead.
			return 0;
		}

		/**
		 * Drawing the last ride row is the trigger for paging. Example: with ten rows and hasnext
		 * true, drawing position 9 sets loading and requests page + 1; until its reply clears
		 * loading, redrawing row 9 sends nothing more.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// load more data if we are viewing last item of list and
			// server have more data to provide and no page request is still running;
			// page moves on only when that page arrives

			if (position == getCount() - 1 && hasnext && !loading) {
				loading = true;

				updatedetails(page + 1);

				footer.setText(getResources().getString(R.string.loadingmsg));
			}
			// hide footer if no more data present at server
			if (position == getCount() - 1 && !hasnext) {

				// Once no more pages exist, the footer is hidden when the last row is drawn;
				// nothing here makes it visible again.
				footerLayout.setVisibility(View.GONE);
			}

			// A new row view gets its three child views looked up once and stored as its tag; a
			// recycled row reuses that holder.
			if (convertView == null) {
				// inflate the list item layout
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.userride_list_item, parent, false);

				// initialize the view holder
				txtRideDetails = (TextView) convertView
						.findViewById(R.id.txtRideDetails);
				txtDate = (TextView) convertView.findViewById(R.id.txtdate);
				icon = (ImageView) convertView.findViewById(R.id.imgFavourite);

				convertView.setTag(new ViewHolder(txtRideDetails, txtDate, icon));
			} else {
				// recycle the already inflated view
				ViewHolder viewHolder = (ViewHolder) convertView.getTag();
				txtRideDetails = viewHolder.locationdetails;
				txtDate = viewHolder.timings;
				icon = viewHolder.imgFavourite;
			}

			RideInfo p = (RideInfo) getItem(position);
			ViewHolder h = (ViewHolder) convertView.getTag();
			h.locationdetails.setText(p.sourcelocation);
			h.timings.setText(p.Time);
			// The icon is set in both cases, so a recycled row never keeps the previous ride's
			// icon.
			if (p.isFavorite()) {
				h.imgFavourite.setImageDrawable(getResources().getDrawable(
						R.drawable.clock_fav_running));
			}

			if (!p.isFavorite()) {
				h.imgFavourite.setImageDrawable(getResources().getDrawable(
						R.drawable.clock_running));
			}
			return convertView;
		}

	}

	/**
	 * Caches a row's text views and icon so a recycled row needs no findViewById calls.
	 */
	private static class ViewHolder {
		public final TextView locationdetails;
		public final TextView timings;
		public final ImageView imgFavourite;

		public ViewHolder(TextView locationdetails, TextView timings,
				ImageView icon) {
			this.locationdetails = locationdetails;
			this.timings = timings;
			this.imgFavourite = icon;
		}
	}

	/**
	 * Asks whether to cancel the ride the server flagged; it cannot be dismissed by back, and only
	 * Yes calls cancelUpcoming.
	 */
	public void rideCancelDialog(final String rideId) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				getActivity());

		// set title
		alertDialogBuilder
				.setTitle(getResources().getString(R.string.confirm));

		// set dialog message
		alertDialogBuilder
				.setMessage(getResources().getString(R.string.ridecancel))
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								dialog.dismiss();

								cancelUpcoming(rideId);

							}
						})
				.setNegativeButton(getResources().getString(R.string.no),
						new DialogInterface.OnClickListener() {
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
	 * Shows a spinner that the back key can cancel; cancelling drops the queued TAG3 request, and
	 * Volley delivers nothing to a cancelled request's listeners.
	 */
	void cancelUpcoming(final String rideId) {
		progressDialog.setMessage(getResources().getString(R.string.loadingmsg));
		progressDialog.show();
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);

		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

				queue.cancelAll(TAG3);

			}
		});



		preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		SessionUserid = preferences.getString("userid", null);
		String updationurl = Utils.URL + "cancelCurrentRide.php";
		// The cancel listener reads queue when it fires, which by then holds the application's
		// shared request queue assigned here.
		queue = ApplicationController.getInstance().getRequestQueue();
		myReq = new StringRequest(Request.Method.POST, updationurl,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						progressDialog.dismiss();
						Log.w("", "" + response.toString());

						if (!response.toString().isEmpty() && response != null) {
							// On "OK" the row at itemindex is removed as in deleteRide, so it must
							// still be the ride that led to this cancellation.
							String status = data.get(itemindex).status;
							try {
								JSONObject jobj = new JSONObject(
										response.toString());
								if (jobj != null) {
									if (jobj.getString("Response")
											.equalsIgnoreCase("OK")) {
										String deleteResponse = jobj
												.getString("ResponseType");
										AllRidesFragment allride = new AllRidesFragment();
										allride.updatelist(data.get(itemindex).rideid);
										data.remove(itemindex);

										rideListAdapter.notifyDataSetChanged();
										showAlert(deleteResponse);

									}
									if (jobj.getString("Response").equalsIgnoreCase(
											"Error")) {
										String deleteResponse = jobj
												.getString("ResponseType");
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
						if(response == null || response.toString().isEmpty()){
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
									 getResources().getString(R.string.connectiontimeoutmessage),
									 false);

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
		myReq.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 5, 1.0f));
		// TAG3 is the tag that the spinner's cancel listener passes to cancelAll.
		myReq.setTag(TAG3);

		if (rideId != null && !rideId.isEmpty() && SessionUserid != null
				&& !SessionUserid.isEmpty()) {
			queue.add(myReq);

		}

		if (rideId == null || rideId.isEmpty() || SessionUserid == null
				|| SessionUserid.isEmpty()) {
			progressDialog.dismiss();
			
			new AlertDialogManager().showAlertDialog(getActivity(),
					 getResources().getString(R.string.networkproblem),
					 getResources().getString(R.string.nointernet), false);

		}

	}


	/**
	 * Cancels all four request tags so no listener runs against the destroyed fragment, and closes
	 * both spinners in case a request was still pending.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		ApplicationController.getInstance().getRequestQueue().cancelAll(TAG);
		ApplicationController.getInstance().getRequestQueue().cancelAll(TAG1);
		ApplicationController.getInstance().getRequestQueue().cancelAll(TAG2);
		ApplicationController.getInstance().getRequestQueue().cancelAll(TAG3);
		dialog.dismiss();
		progressDialog.dismiss();
	}
}
