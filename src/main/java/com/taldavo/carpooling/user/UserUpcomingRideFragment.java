/*
 * Shows the signed-in user's future rides as a list fetched by POST from the server in pages, and
 * lets a long press delete, cancel or favourite a ride. updatedetails requests one page of ten
 * rides. Its reply appends rows to the shared data list, and drawing the last row asks for the
 * next page while the server says more exist. A long press stores the row position in itemindex
 * and the ride id in selectedId, then opens an option dialog; after a yes, the delete or favourite
 * request acts on those two fields. A delete that the server answers with Confirm leads to a
 * second prompt and a cancel request, and onDestroy cancels the four per-instance request tags.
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

public class UserUpcomingRideFragment extends ListFragment implements AdapterView.OnItemLongClickListener,View.OnClickListener{
	/**
	 * Static, so every instance shares this list and its adapter, and each onCreate replaces both.
	 * The adapter holds this same list object, so rows added here appear after
	 * notifyDataSetChanged.
	 */
	static ArrayList<RideInfo> data;
	static RideListAdapter rideListAdapter;
	/**
	 * Re-read from the default preferences under "userid" at the start of each request method;
	 * getParams reads it when Volley builds the request body.
	 */
	String SessionUserid;
	SharedPreferences preferences = null;
	Button bookmyride;
	/**
	 * Option dialog from the latest long press; show and the onClick branches close it.
	 */
	Dialog op_dialog;
	/**
	 * myReq holds whichever request was built last. Each method queues its own instance before
	 * returning, so overwriting the field later does not touch queued requests.
	 */
	RequestQueue queue;
    TextView message;
	/**
	 * Footer row below the rides. It shows the loading text while a next page is fetched and is
	 * hidden once the last ride is drawn with no further page.
	 */
	TextView footer;
	FrameLayout footerLayout;
	/**
	 * Copied from the "hasnext" flag of the latest OK page reply. It is false until the first
	 * reply, so no paging starts before then.
	 */
	boolean hasnext=false;
	/**
	 * True until the first OK page reply, which clears data and attaches the adapter; later
	 * replies only append.
	 */
	boolean Firstview=true;
	/**
	 * True from a next-page request until its reply or error, so drawing the last row again
	 * meanwhile sends no second request.
	 */
	boolean loading=false;
	/**
	 * dialog covers the delete and favourite requests, with its message set in onClick.
	 * progressDialog covers the cancel request, which starts from a prompt shown after the delete
	 * reply has already closed dialog.
	 */
	ProgressDialog dialog,progressDialog;
	StringRequest myReq;
	/**
	 * page is the zero-based index of the last page loaded. itemindex is the list position of
	 * the row last long-pressed; delete, favourite and cancel all act on that position.
	 */
	int page=0,itemindex;
	// Volley's cancelAll matches tags by identity, so each instance makes its own: leaving one
	// instance cancels only its requests, not those of the instance that replaces it.
	String TAG="UserUpcomingRideFragment"+hashCode(),TAG1="UserUpcomingRideFragment1"+hashCode(),TAG2="UserUpcomingRideFragment2"+hashCode(),TAG3="UserUpcomingRideFragment3"+hashCode();
	/**
	 * Ride id of the long-pressed row, set by showDialog and sent by show.
	 */
	String selectedId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
			// Replaces the shared list and adapter with empty ones each time a fragment is
			// created. The adapter is only attached to the list view once the first page arrives.
			super.onCreate(savedInstanceState);
			dialog = new ProgressDialog(getActivity());
		    progressDialog = new ProgressDialog(getActivity());
			preferences =  PreferenceManager.getDefaultSharedPreferences(getActivity());
			data = new ArrayList<RideInfo>();
			rideListAdapter = new RideListAdapter(getActivity(),data);
			}
	@Override
	public View onCreateView(LayoutInflater inflater,final ViewGroup container,Bundle saveInstanceState) {
        View v = inflater.inflate(R.layout.user_rides, container, false);
        bookmyride = (Button)v.findViewById(R.id.bookmyride);
        message=(TextView)v.findViewById(R.id.messagetxt);
        bookmyride.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(),ShowMap.class));
				}});
        // The first page is requested once the message and button it may change exist.
        updatedetails(page);
        return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The footer is added before any adapter is set, because setListAdapter runs only in the
		// first page reply. ListView before Android 4.4 rejects addFooterView after setAdapter.
		footerLayout=(FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.footer, null);
		footer = (TextView) footerLayout.findViewById(R.id.footer);
		getListView().addFooterView(footerLayout);
		getListView().setOnItemLongClickListener(this);
    	super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
			// The footer row's position equals data.size() and carries no ride, so taps on it are
			// ignored. Example: with 10 rides loaded, the footer is position 10.
			if(position>=data.size()) return;
			RideInfo p=data.get(position);
			// Passes the ride fields to the details screen in one Bundle under the extra "data".
			Bundle b = new Bundle();
			b.putString("Source",p.sourcelocation);
			b.putString("Destination",p.Destinationlocation);
			b.putString("Booking_time",p.Time);
			b.putString("Travel_time",p.TravelTime);
			b.putString("Status",p.status);
			b.putString("ID",p.rideid);
		    startActivity(new Intent(getActivity(),UserRideDetailsActivity.class).putExtra("data", b));
		}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
		// Returning true consumes the long press, so onListItemClick does not also fire. The
		// footer row is skipped the same way as in onListItemClick.
		if(position>=data.size()) return true;
		RideInfo p=data.get(position);
		// itemindex must be set before showDialog, which reads data at this position to decide
		// whether to offer the favourite option.
		itemindex=position;
		showDialog(p.rideid);
		return true;
	}
	/**
	 * Draws each RideInfo with its pickup name, its time and a clock icon chosen by the favourite
	 * flag. It also triggers paging from getView.
	 */
	public class RideListAdapter extends BaseAdapter {
		private ArrayList<RideInfo> data=null;
		Context context;
		TextView txtRideDetails,txtDate;
		ImageView icon;
		public RideListAdapter(Context con,ArrayList<RideInfo> info) {
			context = con;
			data=info;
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
			// Every row reports id 0; the handlers here work by position, not by id.
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// reaching the last row loads the next page when the server reported more and no
			// page request is still running; page moves on only when that page arrives
			if(position==getCount()-1 && hasnext && !loading){
				loading=true;
				updatedetails(page+1);
				footer.setText(getResources().getString(R.string.loadingmsg));
				}
			
			// Nothing in this class makes the footer visible again after this.
			if(position==getCount()-1 && !hasnext){
				footerLayout.setVisibility(View.GONE);
				}
			
			 // Row views are looked up once when a row is inflated and kept in a ViewHolder tag;
			 // recycled rows reuse that holder.
			 if (convertView == null) {
		          convertView = LayoutInflater.from(getActivity()).inflate(R.layout.userride_list_item, parent, false);
		          txtRideDetails = (TextView) convertView.findViewById(R.id.txtRideDetails);
		          txtDate = (TextView) convertView.findViewById(R.id.txtdate);
		          icon = (ImageView) convertView.findViewById(R.id.imgFavourite);
		          convertView.setTag(new ViewHolder(txtRideDetails, txtDate, icon));
		        } else {
		          final ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		          txtRideDetails = viewHolder.locationdetails;
		          txtDate = viewHolder.timings;
		          icon =viewHolder.imgFavourite;
		        }
				RideInfo p=(RideInfo) getItem(position);
				final ViewHolder h = (ViewHolder) convertView.getTag();
				h.locationdetails.setText(p.sourcelocation);
				h.timings.setText(p.Time);
				// Both branches set the icon, so a recycled row never keeps the icon of the ride
				// it showed before.
				if(p.isFavorite()){
					h.imgFavourite.setImageDrawable(getResources().getDrawable(R.drawable.fav_clock));
					}
				
				if(!p.isFavorite()){
					h.imgFavourite.setImageDrawable(getResources().getDrawable(R.drawable.clock));
					}
				return convertView;
		}
	}
	
	/**
	 * Static, so it keeps no reference to the fragment; it only caches one row's three views.
	 */
	private static class ViewHolder {
	    public final TextView locationdetails;
	    public final TextView timings;
	    public final ImageView imgFavourite;
		public ViewHolder( TextView locationdetails,TextView timings,ImageView icon) {
	      this.locationdetails = locationdetails;
	      this.timings = timings;
	      this.imgFavourite=icon;
	      }
	}
	
	/**
	 * Posts user_id, status "future", limit 10 and the zero-based pagenumber. page and hasnext
	 * change only when an OK reply arrives, so a failed request leaves paging where it was.
	 * Example: after page 0 with hasnext true, drawing row 9 of 10 requests page 1, and its reply
	 * appends rides 10 to 19.
	 */
	void updatedetails(final int pagenumber){
		preferences =  PreferenceManager.getDefaultSharedPreferences(getActivity());
		SessionUserid = preferences.getString("userid", null);
		String updationurl = Utils.URL+"getMyRides.php";	
		queue =ApplicationController.getInstance().getRequestQueue();
		myReq=new StringRequest(Request.Method.POST,updationurl,new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			loading=false;
			Log.w("",""+response.toString());
			// Any reply makes the book button and the message visible. An Error reply or bad JSON
			// below then changes them again.
			bookmyride.setVisibility(View.VISIBLE);
			message.setVisibility(View.VISIBLE);
			if(!response.toString().isEmpty()&& response != null){
				try {
					JSONObject jsonObject = new JSONObject(response.toString());
					if(jsonObject!=null){
						String Result=jsonObject.getString("Response");
						if(Result.equalsIgnoreCase("ok")){
							// Only the first OK reply clears; later pages are appended after the
							// existing rows.
							if(Firstview)
								data.clear();	
							hasnext=(jsonObject.getBoolean("hasnext"));
							page=pagenumber;
							JSONArray listarray = jsonObject.getJSONArray("list");
							// A missing key in any entry throws JSONException and ends the loop.
							// By then page and hasnext are already updated, and rows added before
							// that entry stay in data, but no adapter refresh runs.
							for (int i = 0; i < listarray.length(); i++) {
							JSONObject listobject = listarray.getJSONObject(i);
							RideInfo rideInfo=new RideInfo();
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

							// On the first page both branches run: the adapter is attached,
							// Firstview turns false and notifyDataSetChanged follows at once.
							if(Firstview){
								setListAdapter(rideListAdapter);
								Firstview=false;
								}
							
							if(!Firstview)
								rideListAdapter.notifyDataSetChanged();
							}
						// An "Error" result shows the generic error and hides the book button. A
						// Response value other than ok or Error changes nothing.
						if(Result.equalsIgnoreCase("Error")){
							message.setText(getResources().getString(R.string.genricerror));
					        message.setTextSize(25);
					        bookmyride.setVisibility(View.GONE);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						message.setText(getResources().getString(R.string.genricerror));
						message.setTextSize(25);
						bookmyride.setVisibility(View.GONE);
					}
				}
			if(response == null || response.toString().isEmpty()){
				message.setText(getResources().getString(R.string.genricerror));
				message.setTextSize(25);
				bookmyride.setVisibility(View.GONE);
				}
			}}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// loading is released on every error, so the next draw of the last row
					// requests the same page again.
					loading=false;
					message.setVisibility(View.VISIBLE);
					// Only timeout, no-connection and server errors get their own text. Other
					// VolleyError kinds only make the current message visible and are logged.
					if (error instanceof TimeoutError) {
						message.setText(getResources().getString(R.string.connectiontimeout));
						message.setTextSize(20);
						bookmyride.setVisibility(View.GONE);
						}
					if(error instanceof NoConnectionError){
						message.setText(getResources().getString(R.string.nointernet));
						message.setTextSize(20);
						bookmyride.setVisibility(View.GONE);
						}
					if(error instanceof ServerError){
						message.setText(getResources().getString(R.string.servererror));
						message.setTextSize(20);
						bookmyride.setVisibility(View.GONE);
						}
				Log.w("","Getting Error.. "+error);
				}}){
		   @Override
		   protected Map<String, String> getParams() throws AuthFailureError {
		   Map<String, String>  params = new HashMap<String, String>();
			 params.put("user_id", SessionUserid);	
			 params.put("status", "future");
			 params.put("limit", "10");		
			 params.put("page", ""+pagenumber);
		   return params;
		   }};
	// Volley's DefaultRetryPolicy adds timeout times multiplier on each retry, so with 1.0 the
	// timeout doubles: 10, 20, 40, 80, 160 and 320 seconds across one try and five retries.
	myReq.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 5, 1.0f));
    myReq.setTag(TAG);
    // Without a stored user id no request is sent, so neither listener runs and the generic error
    // is shown at once.
    if(SessionUserid!=null && !SessionUserid.isEmpty())
		queue.add(myReq);
    if(SessionUserid==null || SessionUserid.isEmpty()){
    	 message.setVisibility(View.VISIBLE);
         message.setText(getResources().getString(R.string.genricerror));
         message.setTextSize(20);
         bookmyride.setVisibility(View.GONE);
    	}
	}
	
	/**
	 * Builds a fresh untitled option dialog on each long press. All three option rows route to
	 * this fragment's onClick, and the favourite row is hidden when the ride's favorite field
	 * equals "1" ignoring case.
	 */
	void showDialog(String itemid) {
		selectedId=itemid;
		op_dialog = new Dialog(getActivity());
		op_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		op_dialog.setContentView(R.layout.rides_operation);
	    LinearLayout delete = (LinearLayout) op_dialog.findViewById(R.id.delete);
	    LinearLayout cancel = (LinearLayout) op_dialog.findViewById(R.id.cancel);
	    LinearLayout favourite = (LinearLayout) op_dialog.findViewById(R.id.favourite);
	    RideInfo rideInfo=data.get(itemindex);
	    if(rideInfo.favorite.equalsIgnoreCase("1"))
	    	favourite.setVisibility(View.GONE);
	    delete.setOnClickListener(this);
	    cancel.setOnClickListener(this);
	    favourite.setOnClickListener(this);
	    op_dialog.show();
	}
	
	@Override
	public void onClick(View v) {
		// Delete and favourite set the progress message and then ask for confirmation. The cancel
		// row, or any other view, just closes the option dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		switch (v.getId()) {
		case R.id.delete:
	    	dialog.setMessage(getResources().getString(R.string.deleteridemsg));
	    	builder.setMessage(getResources().getString(R.string.delete_msg));
	    	builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
	    	@Override
	                public void onClick(DialogInterface dialog, int which) {
	                	show(false);
	                }
	            });
	            // Answering no to delete leaves the option dialog open; for favourite, no closes
	            // it.
	            builder.setNegativeButton(getResources().getString(R.string.no), 
	            		new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                }
	            });
	            builder.show();
	            break;
		case R.id.favourite:
		   dialog.setMessage(getResources().getString(R.string.addtofavopt));
	       builder.setMessage(getResources().getString(R.string.favoriteaddconfirm));
	       builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
	       @Override
	                public void onClick(DialogInterface dialog, int which) {
	                	show(true);
	                }
	            });
	            builder.setNegativeButton(getResources().getString(R.string.no), 
	            		new DialogInterface.OnClickListener() {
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
	 * Removes rows whose ride id matches id ignoring case and refreshes the list after each
	 * removal. A null or empty list does nothing, and id must not be null.
	 */
	void updatelist(String id) {
		if (data != null && data.size() > 0) {
			for (int y = 0; y < data.size(); y++) {
				String rideid = data.get(y).rideid;
				if (id.equalsIgnoreCase(rideid)) {
					Log.w("", "Get values from data" + id+ "  completed id " + rideid);
					data.remove(y);
					rideListAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	
	/**
	 * Shows the progress dialog and closes the option dialog before the request starts. Both
	 * request methods dismiss the progress dialog in each listener and when they send nothing.
	 */
	void show(boolean Favorite){
		dialog.show();
		op_dialog.dismiss();	
		if(!Favorite)
			deleteRide(selectedId);
		if(Favorite)
		    addToFavouriteRide(selectedId, itemindex);
	}
	
	/**
	 * Posts ride_id and user_id. The reply's Response field picks the outcome: OK removes the row,
	 * Error shows the server text, and Confirm hands over to rideCancelDialog.
	 */
	void deleteRide(final String rideid){
		preferences =  PreferenceManager.getDefaultSharedPreferences(getActivity());
		SessionUserid = preferences.getString("userid", null);
		String updationurl = Utils.URL+"deleteMyRide.php";	
		queue =ApplicationController.getInstance().getRequestQueue();
		myReq=new StringRequest(Request.Method.POST,updationurl,new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			// Closed before parsing, so a following alert or confirmation is not left behind the
			// progress dialog.
			dialog.dismiss();
			Log.w("",""+response.toString());
			if(!response.toString().isEmpty()&& response != null){
				String status=data.get(itemindex).status;
				try {
					JSONObject jobj = new JSONObject(response.toString());
					if(jobj!=null){
						if(jobj.getString("Response").equalsIgnoreCase("OK")){
							String deleteResponse=jobj.getString("ResponseType");
							AllRidesFragment allRidesFragment=new AllRidesFragment();
							// The row removed is the one at itemindex, not one found by rideid, so
							// itemindex must still point at the pressed ride. Later pages only
							// append and leave earlier positions in place. The id is also passed
							// to updatelist of a new AllRidesFragment.
							allRidesFragment.updatelist(data.get(itemindex).rideid);
							data.remove(itemindex);
							rideListAdapter.notifyDataSetChanged();
							showAlert(deleteResponse);
							}
							
						if(jobj.getString("Response").equalsIgnoreCase("Error")){
							String deleteResponse=jobj.getString("ResponseType");
							showAlert(deleteResponse);
							}
						
						// the server asks for confirmation before cancelling a booked ride
						if(jobj.getString("Response").equalsIgnoreCase("Confirm")){
							rideCancelDialog(rideid);
							}
						}
				} catch (JSONException e) {
						e.printStackTrace();
						AlertDialogManager alertDialogManager=new AlertDialogManager();	
						// Showing Alert Message
						alertDialogManager.showAlertDialog(getActivity(),getResources().getString(R.string.networkproblem), getResources().getString(R.string.nointernet), false);
					}
				}
			if(response == null || response.toString().isEmpty()){
				AlertDialogManager alertDialogManager=new AlertDialogManager();	
				// Showing Alert Message
				alertDialogManager.showAlertDialog(getActivity(),getResources().getString(R.string.networkproblem), getResources().getString(R.string.nointernet), false);
				}
			}}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
				dialog.dismiss();
				if (error instanceof TimeoutError) {
					AlertDialogManager alertDialogManager=new AlertDialogManager();	
					// Showing Alert Message
					alertDialogManager.showAlertDialog(getActivity(),getResources().getString(R.string.connectiontimeout), getResources().getString(R.string.connectiontimeoutmessage), false);
					}
				if(error instanceof NoConnectionError){
					AlertDialogManager alertDialogManager=new AlertDialogManager();	
					// Showing Alert Message
					alertDialogManager.showAlertDialog(getActivity(),getResources().getString(R.string.networkproblem), getResources().getString(R.string.nointernet), false);
					}
				if(error instanceof ServerError){
					AlertDialogManager alertDialogManager=new AlertDialogManager();	
					// Showing Alert Message
					alertDialogManager.showAlertDialog(getActivity(),getResources().getString(R.string.serverproblem), getResources().getString(R.string.genricerror),false);
				}
				Log.w("","Getting Error.. "+error);
				}}){
		   @Override
		   protected Map<String, String> getParams() throws AuthFailureError {
		   Map<String, String>  params = new HashMap<String, String>();
		   params.put("ride_id",rideid);
		   params.put("user_id", SessionUserid);		
		   return params;
		   }};
	myReq.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 5, 1.0f));
    myReq.setTag(TAG1);
    // Both ids must be non-empty to send. Otherwise the progress dialog opened by show is closed
    // here and the network alert is shown.
    if(rideid!=null && !rideid.isEmpty() && SessionUserid!=null && !SessionUserid.isEmpty())
		queue.add(myReq);
    if(rideid==null || rideid.isEmpty() || SessionUserid==null ||SessionUserid.isEmpty()){
		dialog.dismiss();
		AlertDialogManager alertDialogManager=new AlertDialogManager();	
		// Showing Alert Message
          alertDialogManager.showAlertDialog(getActivity(),getResources().getString(R.string.networkproblem), getResources().getString(R.string.nointernet), false);
    	}
	}

	/**
	 * Posts the user id, the ride id and two literal fields. OK and Error both just show the
	 * server's ResponseType text; data and the row icon are left as they are. Only ride_id is
	 * checked before sending.
	 */
	public void addToFavouriteRide(final String ride_id,final int position){
		preferences =  PreferenceManager.getDefaultSharedPreferences(getActivity());
		SessionUserid = preferences.getString("userid", null);
		String updationurl = Utils.URL+"addFavourites.php";	
		queue =ApplicationController.getInstance().getRequestQueue();
		myReq=new StringRequest(Request.Method.POST,updationurl,new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			dialog.dismiss();
			Log.w("FAV",""+response.toString());
			if(!response.toString().isEmpty()&& response != null){
				try {
					JSONObject jobj = new JSONObject(response);
					if(jobj!=null){
						String favResponse=jobj.getString("Response");
						if(favResponse.equalsIgnoreCase("OK")){
							String responseType=jobj.getString("ResponseType");
							showAlert(responseType);
							}
					    if(favResponse.equalsIgnoreCase("Error")){
					    	String responseType=jobj.getString("ResponseType");
							showAlert(responseType);
						    }
					    }
					} catch (JSONException e) {
						e.printStackTrace();
						AlertDialogManager alertDialogManager=new AlertDialogManager();	
						// Showing Alert Message
						alertDialogManager.showAlertDialog(getActivity(),getResources().getString(R.string.networkproblem), getResources().getString(R.string.nointernet), false);
						}
					}
				if(response == null || response.toString().isEmpty()){
					AlertDialogManager alertDialogManager=new AlertDialogManager();	
					// Showing Alert Message
					alertDialogManager.showAlertDialog(getActivity(),getResources().getString(R.string.networkproblem), getResources().getString(R.string.nointernet), false);
					}
		}}, new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			dialog.dismiss();
			if (error instanceof TimeoutError) {
				AlertDialogManager alertDialogManager=new AlertDialogManager();	
				// Showing Alert Message
				alertDialogManager.showAlertDialog(getActivity(),getResources().getString(R.string.connectiontimeout), getResources().getString(R.string.connectiontimeoutmessage), false);
				}
			if(error instanceof NoConnectionError){
				AlertDialogManager alertDialogManager=new AlertDialogManager();	
				// Showing Alert Message
				alertDialogManager.showAlertDialog(getActivity(),getResources().getString(R.string.networkproblem), getResources().getString(R.string.nointernet), false);
				}
			if(error instanceof ServerError){
				AlertDialogManager alertDialogManager=new AlertDialogManager();	
				// Showing Alert Message
				alertDialogManager.showAlertDialog(getActivity(),getResources().getString(R.string.serverproblem), getResources().getString(R.string.genricerror),false);
				}
			Log.w("","Getting Error.. "+error);
			}}){
			   @Override
			   protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String>  params = new HashMap<String, String>();
				params.put("user_id", SessionUserid);	
				params.put("user_type", "0");	
				params.put("ride_id", ride_id);
				params.put("flag", "1");		
			   return params;
	   }};
	myReq.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 5, 1.0f));
    myReq.setTag(TAG2);
    if(ride_id!=null && !ride_id.isEmpty())
		queue.add(myReq);
    if( ride_id==null || ride_id.isEmpty() ){
		dialog.dismiss();
		AlertDialogManager alertDialogManager=new AlertDialogManager();	
		// Showing Alert Message
        alertDialogManager.showAlertDialog(getActivity(),getResources().getString(R.string.networkproblem), getResources().getString(R.string.nointernet), false);
    	}
	}
	
    /**
     * Shows the server's text in a non-cancelable dialog that only its OK button closes.
     */
    public void showAlert(String msg){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
						}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		}
    
    /**
     * Non-cancelable yes/no prompt; yes runs cancelUpcoming with the same ride id the delete
     * request sent.
     */
    public void rideCancelDialog(final String rideId) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(getResources().getString(R.string.confirm));
		alertDialogBuilder.setMessage(getResources().getString(R.string.ridecancel))
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.yes),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.dismiss();
						cancelUpcoming(rideId);
						}
				}).setNegativeButton(getResources().getString(R.string.no),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.dismiss();
						}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();

		}
    
    /**
     * Lets the user back out: cancelling progressDialog cancels the TAG3 request, after which
     * Volley delivers neither listener, so the row stays.
     */
    void cancelUpcoming(final String rideId) {
		progressDialog.setMessage(getResources().getString(R.string.loadingmsg));
		progressDialog.show();
		progressDialog.setCancelable(true);
		// Touches outside do not cancel; only the back key reaches the cancel listener.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				queue.cancelAll(TAG3);
				}
			});
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SessionUserid = preferences.getString("userid", null);
		String updationurl = Utils.URL+"cancelCurrentRide.php";	
		queue =ApplicationController.getInstance().getRequestQueue();
		myReq = new StringRequest(Request.Method.POST,updationurl,new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
			progressDialog.dismiss();
			Log.w("",""+response.toString());
			if (!response.toString().isEmpty() && response != null) {
			String status=data.get(itemindex).status;
				try {
					JSONObject jobj = new JSONObject(response.toString());
					if (jobj != null) {
						// An OK reply does the same removal as an OK delete reply and likewise
						// relies on itemindex still naming this ride.
						if (jobj.getString("Response").equalsIgnoreCase("OK")) {
							String deleteResponse = jobj.getString("ResponseType");
							AllRidesFragment allRidesFragment=new AllRidesFragment();
							allRidesFragment.updatelist(data.get(itemindex).rideid);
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
					AlertDialogManager alertDialogManager = new AlertDialogManager();
					alertDialogManager.showAlertDialog(getActivity(),getResources().getString(R.string.networkproblem),getResources().getString(R.string.nointernet), false);
					}
				}
			if (response == null || response.toString().isEmpty()) {
					AlertDialogManager alertDialogManager = new AlertDialogManager();
					alertDialogManager.showAlertDialog(getActivity(),getResources().getString(R.string.networkproblem),getResources().getString(R.string.nointernet), false);
				}
			}
			}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			progressDialog.dismiss();
			if (error instanceof TimeoutError) {
					AlertDialogManager alertDialogManager = new AlertDialogManager();
					alertDialogManager.showAlertDialog(getActivity(),getResources().getString(R.string.connectiontimeout),getResources().getString(R.string.connectiontimeoutmessage), false);
					}
			if (error instanceof NoConnectionError) {
					AlertDialogManager alertDialogManager = new AlertDialogManager();
					alertDialogManager.showAlertDialog(getActivity(),getResources().getString(R.string.networkproblem),getResources().getString(R.string.nointernet), false);
					}
			if (error instanceof ServerError) {
					AlertDialogManager alertDialogManager = new AlertDialogManager();
					alertDialogManager.showAlertDialog(getActivity(),getResources().getString(R.string.serverproblem),getResources().getString(R.string.genricerror), false);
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
		myReq.setTag(TAG3);
		// Both ids must be non-empty to send; otherwise progressDialog is closed and the network
		// alert is shown.
		if (rideId != null && !rideId.isEmpty()&& SessionUserid != null && !SessionUserid.isEmpty())
			queue.add(myReq);
		if (rideId == null || rideId.isEmpty() || SessionUserid == null || SessionUserid.isEmpty()) {
            progressDialog.dismiss();
			AlertDialogManager alertDialogManager = new AlertDialogManager();
			alertDialogManager.showAlertDialog(getActivity(),getResources().getString(R.string.networkproblem),getResources().getString(R.string.nointernet), false);
			}
		}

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
