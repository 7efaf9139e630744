/*
 * Receives GCM callbacks, sends the device's registration id to the app server, and turns each
 * pushed message into an on-screen notice, an activity launch and a status-bar notification.
 * onMessage reads the "product" extra and hands it to parseGCM. parseGCM notifies directly for the
 * plain connection text; otherwise it parses JSON and runs the branch whose name matches the
 * "Request type" field. Most branches call Utils.displayMessage, fill a Bundle, start a target
 * activity with FLAG_ACTIVITY_NEW_TASK and post a notification carrying the same Bundle through
 * generateNotification. Every notification uses NOTIFICATION_ID, so each replaces the last, and
 * the static field intent keeps the newest PendingIntent. A "gcm logout" message signs the user
 * out: it clears stored login data, unregisters from GCM and returns to LoginActivity.
 */
package com.taldavo.carpooling;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.taldavo.carpooling.Driver.RideConfirmation;
import com.taldavo.carpooling.user.ConfirmMessage;
import com.taldavo.carpooling.user.DriverCurrentPosition;
import com.taldavo.carpooling.user.ReceiptActivity;
import com.taldavo.carpooling.user.RecivedRideConfirm;
import com.taldavo.carpooling.user.StartConfirmByUser;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "GCMIntentService";
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	/**
	 * Holds the last "product" payload set by onMessage; parseGCM parses this field, not its msg
	 * parameter, so onMessage must store it before calling parseGCM.
	 */
	String message="NA";

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		// Runs once GCM has issued a registration id for this device.
		Log.i(TAG, "Device registered: regId = " + registrationId);

		Utils.displayMessage(context, "Your device registred with GCM");

		// Sends the new id to the app server together with the static GCMActivity.IMEINO and email
		// values, read as they stand when this callback runs.
		ServerUtilities.register(context,GCMActivity.IMEINO,GCMActivity.email,registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "Device unregistered");
		Utils.displayMessage(context, getString(R.string.gcm_unregistered));
		// Asks the app server to drop this registration id.
		ServerUtilities.unregister(context, registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// The payload arrives as the "product" string extra; a null or empty value is ignored
		// below.
		message= intent.getExtras().getString("product");
		Log.d("MESSAGE", "Received message :"+message);
		Log.d("MESSAGE", "Received message :"+message);
		if(message!=null && !message.isEmpty())
			parseGCM(message,context);
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "Received deleted messages notification");
		// total is the count of messages GCM dropped; it is formatted into the resource text, and
		// the notification opens GCMActivity.
		String message = getString(R.string.gcm_deleted, total);
		Utils.displayMessage(context, message);
		generateNotification(context, message);
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
		Utils.displayMessage(context, getString(R.string.gcm_error, errorId));
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		// log message
		Log.i(TAG, "Received recoverable error: " + errorId);
		Utils.displayMessage(context, getString(R.string.gcm_recoverable_error,
				errorId));
		// The base class result decides whether GCM retries registration.
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Static, so it is shared by every instance of the service; each generateNotification call
	 * overwrites it with the PendingIntent it built.
	 */
	public static PendingIntent intent=null;
	
	
	/**
	 * Removes the stored login keys; commit writes synchronously, so they are gone before sign-out
	 * goes on.
	 */
	private void clearSavedData() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("userid");
		editor.remove("password");
		editor.remove("no_of_seats");
		editor.commit();
	}

	private void unRegisterGCMBroadCaster() {
		
		GCMRegistrar.unregister(getApplicationContext());
		try
		{
		// unregisterReceiver throws IllegalArgumentException if the receiver is not registered;
		// the empty catch lets the finally steps still run.
		unregisterReceiver(GCMActivity.mHandleMessageReceiver);
		}
		catch(IllegalArgumentException e){
			
		}
		finally{

			// Stops pending location updates and nulls the shared reference so other code sees
			// none are scheduled.
			if(Utils.locationupdaterintent!=null){
				Utils.locationupdaterintent.cancel();
				Utils.locationupdaterintent=null;
			}

			clearStack();
		}		
	}

	private void clearStack(){
		// NEW_TASK is needed to start an activity from a service context; CLEAR_TOP removes
		// activities above an existing LoginActivity in its task.
		Intent intent =new Intent(getApplicationContext(),LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				|Intent.FLAG_ACTIVITY_NEW_TASK); 
		startActivity(intent);		
	}

	
	
	
	
	/**
	 * Order: stored credentials are cleared first, then GCM is unregistered and the login screen
	 * is shown.
	 */
	private void signout(){ 
		clearSavedData();
		unRegisterGCMBroadCaster();
	}
	
	
	
	
	
	
	/**
	 * notify calls pass this id, so each new notification replaces the one before it.
	 */
	public static final int NOTIFICATION_ID = 0;

	public static PendingIntent notificationintent=null;
	
	
	
	
	
	
	/**
	 * Routes one pushed payload to its handler; one call can post at most one notification and
	 * start at most one activity.
	 */
	void parseGCM(String msg,Context context )
	{
		// The plain text "Connected to server", matched in any case, is handled without JSON
		// parsing.
		if(msg.equalsIgnoreCase("Connected to server"))
		{

			generateNotification(context,getString(R.string.gcm_connected_server));

		}

		// Every other payload must be JSON; a missing key throws JSONException, which ends the
		// branch at that key, after any earlier steps such as displayMessage have run.
		if(!msg.equalsIgnoreCase("Connected to server"))
		{
			try
			{
				JSONObject jsonObject=new JSONObject(message);
				// The key contains a space; if it is absent nothing else is done.
				String Request_type=jsonObject.getString("Request type");

				if(Request_type.equalsIgnoreCase("gcm logout"))
				{
					Utils.displayMessage(context, getString(R.string.gcm_session_logout));
					
					generateNotification(context, getString(R.string.gcm_session_expired));
					
					// Runs after the notification, so the session-expired notice is posted before
					// sign-out opens the login screen.
					signout();
				}

				if(Request_type.equalsIgnoreCase("gcm admin"))
				{
					// This local message hides the field; the notification reads, for example,
					// "Seat freed from A to B".
					String message=jsonObject.getString("message");
					String from=jsonObject.getString("from");
					String to=jsonObject.getString("to");
					Utils.displayMessage(context, message);


					generateNotification(context, message+" from "+from+" to "+to);
				}

				if(Request_type.equalsIgnoreCase("gcm user_alert"))
				{
					
					// Here the field holds the whole JSON payload text, so that raw text is what
					// gets displayed.
					Utils.displayMessage(context, message);


					Bundle bundle=new Bundle();
					bundle.putString("RouteId", jsonObject.getString("route_id"));
					// Joins two keys, e.g. message "Ride delayed" and time "9:30" give "Ride
					// delayed.Driver actual start time is 9:30".
					bundle.putString("Message", jsonObject.getString("message")+".Driver actual start time is "+jsonObject.getString("time"));

					// The activity opens at once; the notification carries the same bundle so
					// tapping it reopens the same screen.
					Intent notificationIntent = new Intent(getApplicationContext(),ConfirmMessage.class).putExtras(bundle).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					context.startActivity(notificationIntent);

					generateNotification(context, "Ride alert!", ConfirmMessage.class, bundle);
				}


				if(Request_type.equalsIgnoreCase("gcm startconfirm"))
				{

					Utils.displayMessage(context, message);

					Bundle bundle=new Bundle();
					bundle.putString("RouteId", jsonObject.getString("ride_id"));
					// flag "0" sets the rejected text and "1" the accepted text; any other value
					// leaves the bundle without a "Message" key.
					if(jsonObject.getString("flag").equalsIgnoreCase("0"))
					{
						bundle.putString("Message", getString(R.string.gcm_user_rejected));
					}

					if(jsonObject.getString("flag").equalsIgnoreCase("1"))
					{
						bundle.putString("Message", getString(R.string.gcm_user_accept));
					}


					Intent notificationIntent = new Intent(getApplicationContext(),ConfirmMessage.class).putExtras(bundle).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					context.startActivity(notificationIntent);


					generateNotification(context, getString(R.string.gcm_start_ride_confirm_msg), ConfirmMessage.class, bundle);

				}

				if(Request_type.equalsIgnoreCase("gcm alert"))
				{
					Utils.displayMessage(context, getString(R.string.gcm_ride_notification));

					// This notification takes the message-only form, so tapping it opens
					// GCMActivity, not AlertFromService.
					generateNotification(context, getString(R.string.gcm_ride_confirmation));

					String routeid=jsonObject.getString("route_id");

					Intent intent=new Intent(getApplicationContext(),AlertFromService.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("routeid", routeid);
					context.startActivity(intent);

				}

				if(Request_type.equalsIgnoreCase("gcm billupdate"))
				{
					Utils.displayMessage(context, message);


					Bundle bundle=new Bundle();
					bundle.putString("RouteId", "sas");
					bundle.putString("Message", jsonObject.getString("response"));

					Intent notificationIntent = new Intent(getApplicationContext(),ConfirmMessage.class).putExtras(bundle).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(notificationIntent);

					generateNotification(context, getString(R.string.gcm_confirm_bill), ConfirmMessage.class, bundle);

				}




				// sent from user to driver when passenger chooses the ride
				if(Request_type.equalsIgnoreCase("gcm request"))
				{
					
					
					Utils.displayMessage(context, message);

					// Bundle keys differ from the JSON keys: user_id goes under "Userid" and
					// ride_id under "route_id" for RideConfirmation.
					String User_id=jsonObject.getString("user_id");
					String route_id=jsonObject.getString("ride_id");


					Bundle bundle=new Bundle();
					bundle.putString("Userid", User_id);
					bundle.putString("route_id", route_id);

					Intent notificationIntent = new Intent(getApplicationContext(),RideConfirmation.class).putExtras(bundle).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					context.startActivity(notificationIntent);

					generateNotification(context, getString(R.string.gcm_ride_request), RideConfirmation.class, bundle);

				}

				if(Request_type.equalsIgnoreCase("gcm confirm"))
				{
					
					
					
					Utils.displayMessage(context, message);

					// status "1" and "0" each open RecivedRideConfirm with differing bundles; any
					// other status only displays the payload.
					if(jsonObject.getString("status").equalsIgnoreCase("1")){
						String confirmStatus="Accepted";


						Bundle bundle=new Bundle();
						bundle.putString("userId", jsonObject.getString("user_id"));
						bundle.putString("rideId", jsonObject.getString("ride_id"));
						bundle.putString("status", confirmStatus);

						Intent notificationIntent = new Intent(getApplicationContext(),RecivedRideConfirm.class).putExtras(bundle).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						context.startActivity(notificationIntent);

						generateNotification(context, getString(R.string.gcm_ride_confirmed), RecivedRideConfirm.class, bundle);
					}



					if( jsonObject.getString("status").equalsIgnoreCase("0"))
					{
						
						
						

						String confirmStatus="Rejected";

						// ride_data is itself a JSON-encoded string, so it is parsed a second
						// time.
						String ride_data=jsonObject.getString("ride_data");

						JSONObject jobj=new JSONObject(ride_data);


						Bundle bundle=new Bundle();
						bundle.putString("status", confirmStatus);
						bundle.putString("pickup_name", jobj.getString("pickup_name"));
						bundle.putString("pickup_time", jobj.getString("pickup_time"));
						bundle.putString("dropping_name",jobj.getString("dropping_name") );



						// Driver name and image come from the outer object, not from ride_data.
						bundle.putString("driver_name", jsonObject.getString("driver_name"));
						bundle.putString("driver_image", jsonObject.getString("driver_image"));

						Intent notificationIntent = new Intent(getApplicationContext(),RecivedRideConfirm.class).putExtras(bundle).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						context.startActivity(notificationIntent);

						generateNotification(context, getString(R.string.gcm_ride_confirmed), RecivedRideConfirm.class, bundle);
					}

				}
				if(Request_type.equalsIgnoreCase("gcm location"))
				{
					
					
					
					Utils.displayMessage(context, message);

					String  current_location=jsonObject.getString("driver_location");
					String location_name=jsonObject.getString("location_name");
					String distance=jsonObject.getString("distance");


					// driver_details is another nested JSON string; the notification title is
					// built from its driver_name, e.g. "X Current Location".
					JSONObject jobj=new JSONObject(jsonObject.getString("driver_details"));


					Bundle bundle=new Bundle();
					bundle.putString("DriverLocation", current_location);
					bundle.putString("LocationName", location_name);
					bundle.putString("Distance", distance);
					bundle.putString("DriverName", jobj.getString("driver_name"));
					bundle.putString("DriverImage", jobj.getString("driver_image"));


					Intent notificationIntent = new Intent(getApplicationContext(),DriverCurrentPosition.class).putExtras(bundle).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					context.startActivity(notificationIntent);

					generateNotification(context, jobj.getString("driver_name")+" Current Location", DriverCurrentPosition.class, bundle );

				}

				if(Request_type.equalsIgnoreCase("gcm delete"))
				{
					
					

					Utils.displayMessage(context, message);


					Bundle bundle=new Bundle();
					// Same ConfirmMessage flow as "gcm current", with the ride-cancelled title.
					bundle.putString("RouteId", jsonObject.getString("route_id"));
					bundle.putString("Message", jsonObject.getString("response"));

					Intent notificationIntent = new Intent(getApplicationContext(),ConfirmMessage.class).putExtras(bundle).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(notificationIntent);

					generateNotification(context, getString(R.string.gcm_ride_canceled), ConfirmMessage.class, bundle);

				}
				if(Request_type.equalsIgnoreCase("gcm cancel"))
				{
					
					

					Utils.displayMessage(context, message);


					Bundle bundle=new Bundle();
					// This "RouteId" value is taken from the "userid" key.
					bundle.putString("RouteId", jsonObject.getString("userid"));
					bundle.putString("Message", getString(R.string.gcm_ride_user_canceled));

					Intent notificationIntent = new Intent(getApplicationContext(),ConfirmMessage.class).putExtras(bundle).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(notificationIntent);

					generateNotification(context, getString(R.string.gcm_ride_canceled), ConfirmMessage.class, bundle);

				}
				if(Request_type.equalsIgnoreCase("gcm current"))
				{
					
					

					
					Utils.displayMessage(context, message);


					Bundle bundle=new Bundle();
					bundle.putString("RouteId", jsonObject.getString("route_id"));
					bundle.putString("Message", jsonObject.getString("response"));

					Intent notificationIntent = new Intent(getApplicationContext(),ConfirmMessage.class).putExtras(bundle).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(notificationIntent);

					generateNotification(context, getString(R.string.gcm_ride_status_changed), ConfirmMessage.class, bundle);
				}
				if(Request_type.equalsIgnoreCase("gcm start"))
				{
					
					
					
					Utils.displayMessage(context, message);


					Bundle bundle=new Bundle();
					// Sends the user and ride ids to StartConfirmByUser, which opens at once.
					bundle.putString("UserId", jsonObject.getString("user_id"));
					bundle.putString("RideId", jsonObject.getString("ride_id"));

					Intent notificationIntent = new Intent(getApplicationContext(),StartConfirmByUser.class).putExtras(bundle).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(notificationIntent);

					generateNotification(context, getString(R.string.gcm_ride_started), StartConfirmByUser.class, bundle);
				}
				if(Request_type.equalsIgnoreCase("gcm bill"))
				{
					

					
					Utils.displayMessage(context, message);

					// billdate and request_data are both nested JSON strings; all eight keys must
					// be present before the receipt screen opens.
					JSONObject jobjBilldate = new JSONObject(jsonObject.getString("billdate"));

					JSONObject jobjRequestdata=new JSONObject(jsonObject.getString("request_data"));


					Bundle bundle=new Bundle();
					bundle.putString("PickupLocation", jobjBilldate.getString("pickup_location"));
					bundle.putString("DroppingLocation", jobjBilldate.getString("dropping_location"));
					bundle.putString("Distance", jobjBilldate.getString("distance"));
					bundle.putString("NoOfSeats", jobjBilldate.getString("no_seats"));
					bundle.putString("WaitingTime", jobjBilldate.getString("waiting_time"));
					bundle.putString("TotalCharges", jobjBilldate.getString("total_charges"));
					bundle.putString("InvoiceId", jobjRequestdata.getString("invoice_id"));
					bundle.putString("DriverId", jobjRequestdata.getString("driver_id"));

					Intent notificationIntent = new Intent(getApplicationContext(),ReceiptActivity.class).putExtras(bundle).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(notificationIntent);

					generateNotification(context, getString(R.string.gcm_ride_bill), ReceiptActivity.class, bundle);
				}
			}

			catch(JSONException e)
			{
				// Parse failures are only logged; no notification or activity follows.
				e.printStackTrace();
			}

		}
	}



	// for adding notiications with bundle

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static  <T>void generateNotification(Context context, String msg,
			Class<T> targetClass ,Bundle bundle) {
		// Posts a notification whose tap opens targetClass with a copy of bundle; on API 16 and up
		// it uses Notification.Builder, below that the legacy Notification API.
		String message = msg;
		int icon = R.drawable.ic_launcher;
		long when = System.currentTimeMillis();

		NotificationManager notificationManager = (NotificationManager) 	context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Built up front but used only in the pre-Jelly Bean branch.
		Notification notification = new Notification(icon, message, when);

		// The device's default notification sound, used on the Builder path only.
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


		// Every notification is titled with the app name.
		String title = context.getString(R.string.app_name);

		//API LEVEL 16
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			Log.w("","in conditional code for classes");

			Intent notificationIntent = new Intent(context, targetClass);


			// The extras let the opened activity read the same keys as the one started directly in
			// parseGCM.
			notificationIntent.putExtras(bundle);

			// FLAG_UPDATE_CURRENT: a live PendingIntent for the same target takes this bundle.
			intent = PendingIntent.getActivity(context, 0,notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);


			// The "Remind" action uses the same PendingIntent as a tap, so both open targetClass;
			// auto-cancel removes the notification when it is tapped.
			Notification noti = new Notification.Builder(context)
			.setSmallIcon(R.drawable.ic_launcher)
			.setTicker(msg)
			.setWhen(System.currentTimeMillis())	
			.setContentTitle(title)
			.setContentText(msg)
			.setContentIntent(intent)
			.setSound(soundUri)		
			.addAction(0, "Remind", intent)	    	
			.setAutoCancel(true)
			.build();

			// Id 0 is shared by all notifications here, so this replaces whatever was showing.
			notificationManager.notify(NOTIFICATION_ID, noti); 
		}
		// earlier version
		else
		{
			Log.w("",""+" for classes in normal");

			Intent notificationIntent = new Intent(context, targetClass);
			notificationIntent.putExtras(bundle);
			// CLEAR_TASK together with NEW_TASK clears any existing task of the target before the
			// activity starts.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_CLEAR_TASK);
			// With flags 0, an existing matching PendingIntent for the same target is returned as
			// it is, with its earlier extras, since extras do not count when intents are matched.
			intent = PendingIntent.getActivity(context, 0,
					notificationIntent, 0);


			notification.setLatestEventInfo(context, title, message,intent);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			// The legacy path relies on the system default sound and vibration rather than an
			// explicit sound URI.
			notification.defaults |= Notification.DEFAULT_SOUND;

			notification.defaults |= Notification.DEFAULT_VIBRATE;
			notificationManager.notify(NOTIFICATION_ID, notification);
			Log.w("","Notification working");
		}
	}

	// custom function for adding notification only with msg
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static void generateNotification(Context context, String msg) {

		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		NotificationManager notificationManager = (NotificationManager) 	context.getSystemService(Context.NOTIFICATION_SERVICE);
		String title = context.getString(R.string.app_name);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			Intent notificationIntent = new Intent(context, GCMActivity.class);
			// No extras are attached, so flags 0 and reuse of a matching PendingIntent change
			// nothing visible.
			intent = PendingIntent.getActivity(context, 0,notificationIntent, 0);

			Notification noti = new Notification.Builder(context)
			.setSmallIcon(R.drawable.ic_launcher)
			.setTicker(msg)
			.setWhen(System.currentTimeMillis())	
			.setContentTitle(title)
			.setContentText(msg)
			.setSound(soundUri)
			.setContentIntent(intent)	    	
			.setAutoCancel(true)
			.build();

			notificationManager.notify(NOTIFICATION_ID, noti); 

			Log.w("",""+"in conditional code for msg");
		}
		else
		{
			String message = msg;
			int icon = R.drawable.ic_launcher;
			long when = System.currentTimeMillis();

			Notification notification = new Notification(icon, message, when);
			Intent notificationIntent = new Intent(context,GCMActivity.class);
			// set intent so it does not start a new activity
			notificationIntent.setFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP | 
					Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent = PendingIntent.getActivity(context, 0,
					notificationIntent, 0);
			notification.setLatestEventInfo(context, title, message, intent);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			Log.w("","in normal"+" for normal");
			notification.defaults |= Notification.DEFAULT_SOUND;

			notification.defaults |= Notification.DEFAULT_VIBRATE;
			// Shares id 0 with the bundle variant, so either kind replaces the other.
			notificationManager.notify(NOTIFICATION_ID, notification);
		}
	}        
}
