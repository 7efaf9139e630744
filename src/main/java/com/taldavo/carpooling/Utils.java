/*
 * Holds process-wide static state that the app's screens share. This covers the server base URL,
 * the chosen source, destination and current location, the main ViewPager and contexts, the
 * current ride list, and constants for push registration and the in-app message broadcast.
 * displayMessage sends a broadcast with DISPLAY_MESSAGE_ACTION and the text under EXTRA_MESSAGE.
 */
package com.taldavo.carpooling;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.taldavo.carpooling.Driver.CurrentRideData;

import java.util.ArrayList;

public class Utils {
	static ArrayList<String> suggestions=new ArrayList<String>();
	public static String source="";
	public static String Destination="";
	public static String currentLocation="";
	public static ViewPager pager;
	/**
	 * Read once at class load from the carpool.server system property, falling back to the default
	 * host. Endpoint names are appended directly, so the value must end with a slash.
	 */
	public static String URL=System.getProperty("carpool.server", "https://www.carpool-backend.example/");
	public static Context Maincontext;
	public static Context Maincontext1;
	public static PendingIntent locationupdaterintent=null;
	public static String sourcelatlng=null;
	public static String destinationlatlng=null;
	public static final String TAG = "carpooling";
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String DISPLAY_MESSAGE_ACTION =
	        "com.taldavo.carpooling.DISPLAY_MESSAGE";
	 public static final String EXTRA_MESSAGE = "message";
	    /**
	     * Notifies UI to display a message.
	     * 
	     * @param context application's context.
	     * @param message message to be displayed.
	     */
	    public static void displayMessage(Context context, String message) {
	        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
	        intent.putExtra(EXTRA_MESSAGE, message);
	        context.sendBroadcast(intent);
	    }
	    
	    /**
	     * Computed once when Utils is initialised, so assigning a new URL later does not change
	     * it.
	     */
	    public static final String SERVER_URL = Utils.URL+"registergcm.php";

	    public static ArrayList<CurrentRideData> currentRideDatas=new ArrayList<CurrentRideData>();
}
