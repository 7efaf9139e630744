/*
 * Shows rides that match the user's route and travel time. The rides are fetched page by page from
 * the server with Volley POST requests and listed in a ListFragment that has a loading footer.
 * onCreate requests page 0, and each successful response appends its rows to the shared static
 * list. The adapter is attached on the first non-empty page and refreshed after that. The
 * adapter's getView asks for the next page whenever the last row is drawn and the server has said
 * more exist. Errors and bad replies only change the message text, and tapping a row passes the
 * whole list and the tapped position to DriverDetailsActivity.
 */
package com.taldavo.carpooling.user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.taldavo.carpooling.ApplicationController;
import com.taldavo.carpooling.R;
import com.taldavo.carpooling.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarListByInterest extends ListFragment {
	/**
	 * Static, so every instance shares one list, and each onCreate replaces it. The adapter below
	 * holds this same list object, so rows appended here are what the adapter shows after
	 * notifyDataSetChanged.
	 */
	static ArrayList<CarListInfo> data;
	static CarListAdapter carListAdapter;
	TextView message;
	/**
	 * Zero-based page number sent with each request. hasnext copies the last response's "hasnext"
	 * flag, and getView uses it to decide whether reaching the last row loads more.
	 */
	int page = 0;
	boolean hasnext = false;
	TextView footer;
	/**
	 * True until the first non-empty page arrives. While it is true, an ok response clears the
	 * list before appending, and the adapter is attached only at that point.
	 */
	boolean Firstview = true;
	FrameLayout footerLayout;
	RequestQueue queue;
	StringRequest myReq;
	SharedPreferences preferences = null;
	String SessionUserid;
	RideInfo rideInfo;
	String TAG = CarListByInterest.class.getSimpleName();

	public CarListByInterest() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list must exist before the request is queued, because the response callback appends
		// to it.
		data = new ArrayList<CarListInfo>();
		updatedetails(page);
		carListAdapter = new CarListAdapter(getActivity(), data);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Replies after this would reach a detached fragment.
		ApplicationController.getInstance().getRequestQueue().cancelAll(TAG);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.carlist_fragment, container, false);
		message = (TextView) v.findViewById(R.id.message);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The footer is added here while the adapter is still unset, since the adapter is attached
		// only from the response callback. Older ListView versions accept footers only before an
		// adapter is set.
		footerLayout = (FrameLayout) getActivity().getLayoutInflater()
				.inflate(R.layout.footer, null);
		footer = (TextView) footerLayout.findViewById(R.id.footer);
		getListView().addFooterView(footerLayout);
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Builds and queues one POST for the given page. The user id is read from default shared
	 * preferences on each call. The request body is built later, in getParams, when Volley sends
	 * it, so the fragment arguments must hold a RideInfo under "RideInfo" by then.
	 */
	void updatedetails(final int pagenumber) {
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SessionUserid = preferences.getString("userid", null);
		String updationurl = Utils.URL + "getRidesList.php";

		queue = ApplicationController.getInstance().getRequestQueue();

		myReq = new StringRequest(Request.Method.POST, updationurl,
				new Response.Listener<String>() {
					public void onResponse(String response) {
						Log.w("CARLIST RESPONSE", response.toString()
								+ "");
						// Parsing is skipped for a null or empty body, and the check after the try
						// block reports that case.
						if (response != null) {
							if (!response.toString().isEmpty()) {
								try {
									JSONObject jsonObject = new JSONObject(
											response.toString());
									if (jsonObject != null) {
										String Result = jsonObject
												.getString("Response");
										// Only an "ok" result, in any letter case, touches the
										// list. "Error" shows the generic message, and any other
										// value changes nothing.
										if (Result.equalsIgnoreCase("ok")) {
											if (Firstview) {
												data.clear();
											}
											// getBoolean, getJSONArray and each getString throw
											// JSONException when their key is missing. The catch
											// below then shows the generic error.
											hasnext = jsonObject.getBoolean("hasnext");
											JSONArray listarray = jsonObject
													.getJSONArray("list");
											// An empty page adds nothing and skips attaching or
											// refreshing the adapter, so on the first load the
											// list stays without an adapter.
											if (listarray.length() > 0) {
												for (int i = 0; i < listarray
														.length(); i++) {
													JSONObject listobject = listarray
															.getJSONObject(i);
													CarListInfo carListinfo = new CarListInfo();
													carListinfo
															.setDriver_id(listobject
																	.getString("driver_id"));
													carListinfo
															.setRoute_id(listobject
																	.getString("route_id"));
													carListinfo
															.setDriver_name(listobject
																	.getString("driver_name"));
													carListinfo
															.setLanguages(listobject
																	.getString("languages"));
													carListinfo
															.setDriver_image(listobject
																	.getString("driver_image"));
													carListinfo
															.setDriver_hobbies(listobject
																	.getString("driver_hobbies"));
													carListinfo
															.setAvail_seats(listobject
																	.getString("avail_seats"));
													carListinfo
															.setRating(listobject
																	.getString("rating"));
													carListinfo
															.setVehicle_type(listobject
																	.getString("vehicle_type"));
													carListinfo
															.setVehicle_model(listobject
																	.getString("vehicle_model"));
													carListinfo
															.setDistance(listobject
																	.getString("distance"));
													carListinfo
															.setVehicle_number(listobject
																	.getString("vehicle_number"));
													carListinfo
															.setGender(listobject
																	.getString("gender"));
													carListinfo
															.setTime_start(listobject
																	.getString("time_start"));
													data.add(carListinfo);
												}

												// The first non-empty page attaches the adapter and
												// clears Firstview. The following check then also
												// passes in that same call, so notifyDataSetChanged
												// runs on every non-empty page.
												if (Firstview) {
													setListAdapter(carListAdapter);
													Firstview = false;
												}
												if (!Firstview) {
													carListAdapter
															.notifyDataSetChanged();
												}
											}
										}
										// Text size 25 is used for the generic and timeout
										// messages, and 20 for no-connection and server errors.
										if (Result.equalsIgnoreCase("Error")) {
											message.setText(getResources()
													.getString(
															R.string.genricerror));
											message.setTextSize(25);
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
									message.setText(getResources().getString(
											R.string.genricerror));
									message.setTextSize(25);
								}
							}
						}
						if (response == null || response.toString().isEmpty()) {
							message.setText(getResources().getString(
									R.string.genricerror));
							message.setTextSize(25);
						}
					}
				}, new Response.ErrorListener() {
					// Only timeout, no-connection and server errors change the message. Any other
					// VolleyError, such as an auth failure or parse error, is only logged.
					public void onErrorResponse(VolleyError error) {
						if (error instanceof TimeoutError) {
							message.setText(getResources().getString(
									R.string.connectiontimeout));
							message.setTextSize(25);
						}
						if (error instanceof NoConnectionError) {
							message.setText(getResources().getString(
									R.string.nointernet));
							message.setTextSize(20);
						}
						if (error instanceof ServerError) {
							message.setText(getResources().getString(
									R.string.servererror));
							message.setTextSize(20);
						}

						Log.w("", "Getting Error.. " + error);

					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
		 // Runs when Volley builds the body, not when the request is created. Storing rideInfo
		 // here is what later lets onListItemClick pass it on.
		 rideInfo = (RideInfo) getArguments().get("RideInfo");
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_id", SessionUserid);
				params.put("source_location", rideInfo.sourcelocationLatLng);
				params.put("destination_location",
						rideInfo.DestinationlocationLatLng);
				params.put("date", rideInfo.TravelTime+":00");
				params.put("type", "match");
				// Pages hold ten rows, and the page number is sent as a decimal string. For
				// example, the third load sends page "2".
				params.put("limit", "10");
				params.put("page", pagenumber + "");


				Log.w("Sending Request sourcelocationLatLng ", rideInfo.sourcelocationLatLng);
				Log.w("Sending Request TravelTime ", rideInfo.TravelTime);
				Log.w("Sending Request sourcelocation ", rideInfo.sourcelocation);
				Log.w("Sending Request Destinationlocation ", rideInfo.Destinationlocation);
				Log.w("Sending Request  DestinationlocationLatLng", rideInfo.DestinationlocationLatLng);
				Log.w("Sending Request  distance", rideInfo.distance);
				return params;
			}
		};
		// Sets a 10 s starting timeout with 5 retries. With Volley's default multiplier of 1, each
		// retry doubles the timeout, giving 10, 20, 40, 80, 160 and 320 s over up to six attempts.
		myReq.setRetryPolicy(new DefaultRetryPolicy(10000, 5, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// The tag lets onDestroy cancel every request still pending from this fragment.
		myReq.setTag(TAG);
		queue.add(myReq);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The detail screen receives the full list, serialized, plus the tapped position, so it
		// can show the row without another request. rideInfo is whatever the last getParams call
		// stored.
		Bundle bundle = new Bundle();
		bundle.putSerializable("RideInfo", rideInfo);
		bundle.putInt("Position", position);
		bundle.putSerializable("data", data);
		Intent intent = new Intent(getActivity(), DriverDetailsActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * An inner, non-static adapter, because getView reads and changes the fragment's page, hasnext
	 * and footer to drive paging.
	 */
	public class CarListAdapter extends BaseAdapter {
		private Context mContext;
		ImageView driverimage;
		TextView txtDriverName;
		TextView txtCarName;
		TextView txtDistance;
		TextView txtLanguge;
		RatingBar ratingBar;
		TextView txtHoby;
		TextView txtSeat;
		TextView txtGender;
		/**
		 * The same list object as the fragment's static data, passed in by onCreate.
		 */
		private ArrayList<CarListInfo> data = null;
		int length;

		public CarListAdapter(Context con, ArrayList<CarListInfo> info) {
			this.mContext = con;
			this.data = info;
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
			return 0;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// Last row reached: load the next page, or hide the footer when there is none
			if (position == getCount() - 1 && hasnext) {
				page++;
				updatedetails(page);
				footer.setText(getResources().getString(R.string.loadingmsg));
			}
			if (position == getCount() - 1 && !hasnext) {
				footerLayout.setVisibility(View.GONE);
			}
			// A new row is inflated only when ListView has no recycled view. Its child views are
			// found once and kept in a ViewHolder stored as the row's tag.
			if (v == null) {
				final LayoutInflater inflater = LayoutInflater.from(getActivity());
				v = inflater.inflate(R.layout.list_menu_items, parent, false);
				driverimage = (ImageView) v.findViewById(R.id.imgDriver);
				txtDriverName = (TextView) v.findViewById(R.id.txtDrivername);
				txtCarName = (TextView) v.findViewById(R.id.txtCarName);
				txtDistance = (TextView) v.findViewById(R.id.txtdistance);
				txtLanguge = (TextView) v.findViewById(R.id.txtLanguage);
				ratingBar = (RatingBar) v.findViewById(R.id.ratingBar1);
				txtHoby = (TextView) v.findViewById(R.id.txtHoby);
				txtSeat = (TextView) v.findViewById(R.id.txtSeat);
				txtGender = (TextView) v.findViewById(R.id.txtGender);

				v.setTag(new ViewHolder(driverimage, txtDriverName,
						txtCarName, txtDistance, txtLanguge, ratingBar,
						txtHoby, txtSeat, txtGender));

			} else {
				ViewHolder viewHolder = (ViewHolder) v.getTag();
				driverimage = viewHolder.driverImage;
				txtDriverName = viewHolder.driverName;
				txtCarName = viewHolder.carName;
				txtDistance = viewHolder.distance;
				txtLanguge = viewHolder.languge;
				txtHoby = viewHolder.hoby;
				txtSeat = viewHolder.seat;
				ratingBar = viewHolder.ratingBar;
			}
			// The rating bar is made non-focusable and non-clickable so that taps reach the list
			// row and trigger onListItemClick.
			ratingBar.setFocusable(false);
			ratingBar.setClickable(false);
			CarListInfo info = (CarListInfo) getItem(position);

			// Values are written through the tag's holder, so the same code serves both new and
			// recycled rows.
			ViewHolder h = (ViewHolder) v.getTag();
			ImageLoader imageLoader = ApplicationController.getImageLoader();
			// The image listener shows no_image while loading and profileicon if the load fails.
			imageLoader.get(info.driver_image, ImageLoader.getImageListener(
					h.driverImage, R.drawable.no_image,
					R.drawable.profileicon));
			h.driverName.setText(info.driver_name);
			h.carName.setText(info.vehicle_model);
			// The distance is shown as received with "m" appended, so "350" becomes "350m".
			h.distance.setText(info.distance + "m");
			h.languge.setText("Languages : " + info.languages);
			h.hoby.setText(info.driver_hobbies);
			h.seat.setText("Seat : " + info.avail_seats);
			// rating must be a numeric string, or Float.parseFloat throws NumberFormatException.
			// For example, "3" sets a rating of 3.0.
			h.ratingBar.setRating(Float.parseFloat(info.rating));
			h.gender.setText(info.gender);
			return v;
		}

	}

	/**
	 * Holds one row's child views and is stored as the row's tag, so recycled rows skip
	 * findViewById.
	 */
	private static class ViewHolder {
		public final ImageView driverImage;
		public final TextView driverName;
		public final TextView carName;
		public final TextView distance;
		public final TextView languge;
		public final TextView hoby;
		public final TextView seat;
		public final RatingBar ratingBar;
		public final TextView gender;

		/**
		 * The parameter order puts ratingBar before hoby, seat and gender, and getView passes its
		 * arguments in that same order.
		 */
		public ViewHolder(ImageView img, TextView driverName,
				TextView carName, TextView distance, TextView languge,
				RatingBar ratingBar, TextView hoby, TextView seat,
				TextView gender) {

			this.driverImage = img;
			this.driverName = driverName;
			this.carName = carName;
			this.distance = distance;
			this.languge = languge;
			this.hoby = hoby;
			this.seat = seat;
			this.ratingBar = ratingBar;
			this.gender = gender;
		}
	}

}
