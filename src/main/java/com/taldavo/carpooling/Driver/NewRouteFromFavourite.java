/*
 * A screen fragment that turns a saved favourite route into a new ride. It takes the route's place
 * names, "lat,lng" coordinates, travel time and id from its arguments, and lets the driver pick
 * seats, a date and a time. The ride is posted to the backend's addnewRoute.php. It can also fetch
 * driving alternatives from the Google Directions API and open the first one on a map fragment.
 * Static fields (Date, checkDate1, dateedittext, Selected_Seats, statusresponse) carry state
 * between the fragment, its nested date picker dialog and the directions callback. The time
 * dialog's "set" row must be pressed before adding a ride, because that is the only step that
 * fills the time label the add button checks.
 */
package com.taldavo.carpooling.Driver;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.taldavo.carpooling.AlertDialogManager;
import com.taldavo.carpooling.ApplicationController;
import com.taldavo.carpooling.R;
import com.taldavo.carpooling.Utils;
import com.taldavo.model.Bounds;
import com.taldavo.model.Distance;
import com.taldavo.model.Duration;
import com.taldavo.model.End_location;
import com.taldavo.model.Legs;
import com.taldavo.model.Polyline;
import com.taldavo.model.Response1;
import com.taldavo.model.Routes;
import com.taldavo.model.Start_location;
import com.taldavo.model.Steps;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for its own buttons and the dialog's views, and as the listener for
 * the dialog's time picker.
 */
public class NewRouteFromFavourite extends Fragment implements View.OnClickListener, TimePicker.OnTimeChangedListener {

    Button getRoutid, addNewRoute;
    AlertDialog alertDialog;
    TextView tv_source, tv_destination, tv_time;
    /**
     * The argument values from onCreate; each stays null when its key is absent or no arguments
     * were given.
     */
    String Source, destination, sourceLatLng, destinationLatLng, time, routeId;
    ProgressDialog prodialog;
    Spinner availableseats;
    DatePicker datePicker;
    /**
     * The seat count last chosen in the spinner, sent as avail_seats.
     */
    static String Selected_Seats;
    /**
     * True while the chosen journey date is today; validateDate and the time dialog set it, and
     * the add-ride check and getParams read it.
     */
    static boolean checkDate1 = true;
    /**
     * The parsed Directions response; the Volley listener writes it and showpath reads it.
     */
    public static Response1 statusresponse;
    String Time, SessionUserid;
    Dialog dialog;
    LinearLayout timeLayout;
    TimePicker timePicker;
    /**
     * Static so the static DatePickerFragment can write the chosen date into the time dialog's
     * text box.
     */
    static EditText dateedittext;
    static String Date;
    String seats_available;
    SharedPreferences preferences = null;
    String Numberofseats = null;
    StringRequest myReq;

    RequestQueue queue;
    /**
     * Once onTimeChanged sets this to true, nothing shown here sets it back to false, so it stays
     * true while this instance lives.
     */
    boolean timechangedFlag = false;
    static final int ID_DATEPICKER = 0;
    /**
     * The picked hour and minute, used with checkDate1 to reject a time that is not later than
     * now.
     */
    int setHour = 0;
    int setMinute = 0;

    /**
     * The progress dialog is created only when arguments exist, so the add-ride path needs
     * arguments to be present.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle b = getArguments();
        if (b != null) {
            Source = b.getString("Source", null);
            destination = b.getString("Destination", null);
            sourceLatLng = b.getString("SourceLatLng", null);
            destinationLatLng = b.getString("DestinationLatLng", null);
            time = b.getString("Travel_time", null);
            routeId = b.getString("ID", null);
            prodialog = new ProgressDialog(getActivity());
            prodialog.setMessage(getResources().getString(R.string.add_route_msg));
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the form, fills the source and destination labels, and fills the seat spinner from
     * the stored vehicle seat count.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_newroutefromfavourites, container, false);

        getRoutid = (Button) v.findViewById(R.id.getgoogleid);
        addNewRoute = (Button) v.findViewById(R.id.addride);
        tv_source = (TextView) v.findViewById(R.id.sourcetv);
        tv_destination = (TextView) v.findViewById(R.id.destinationtv);
        tv_time = (TextView) v.findViewById(R.id.journeytimetv);
        availableseats = (Spinner) v.findViewById(R.id.Seats_available);
        timeLayout = (LinearLayout) v.findViewById(R.id.timelayout);

        tv_source.setText(Source);
        tv_destination.setText(destination);
        tv_time.setText("");

        getRoutid.setOnClickListener(this);
        timeLayout.setOnClickListener(this);
        addNewRoute.setOnClickListener(this);

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SessionUserid = preferences.getString("userid", null);
        Numberofseats = preferences.getString("no_of_seats", null);
        // With no stored "no_of_seats" the count defaults to "2", so the null check just below
        // always passes.
        if (Numberofseats == null) {
            Numberofseats = "2";
        }
        if (Numberofseats != null) {

            // One seat is taken off for the driver: a stored count of 5 gives 4, and the list
            // becomes "4","3","2","1"; the default "2" gives only "1".
            final ArrayList<String> values = setAdapterForSeats(Integer.parseInt(Numberofseats) - 1);
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, values);
            availableseats.setAdapter(spinnerArrayAdapter);
            availableseats.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // Stores the label rather than the position, so getParams sends the seat
                    // number shown.
                    Selected_Seats = values.get(pos);
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        }

        return v;

    }

    /**
     * Handles five view ids: the time row, the directions button, the add-ride button, the
     * dialog's date button and the dialog's set row.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens a time dialog with its date box preset to today; clearing the error removes
            // any warning left by an earlier add attempt.
            case R.id.timelayout:
                tv_time.setError(null);
                dialog = new Dialog(getActivity());
                dialog.setContentView(R.layout.dialog_timepicker);
                timePicker = (TimePicker) dialog.findViewById(R.id.timePicker1);
                dateedittext = (EditText) dialog.findViewById(R.id.editText1);
                timePicker.setOnTimeChangedListener(this);

                Calendar c = Calendar.getInstance();
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);
                // Each opening resets Time, setHour, setMinute, Date and checkDate1 to now, while
                // timechangedFlag keeps its earlier value.
                Time = pad(c.get(Calendar.HOUR_OF_DAY)) + ":" + pad(c.get(Calendar.MINUTE));
                setHour = c.get(Calendar.HOUR_OF_DAY);
                setMinute = c.get(Calendar.MINUTE);

                // Month is zero-based in Calendar, hence the +1; for March 7 this gives year +
                // "-03-07".
                Date = "" + year + "-" + pad(month + 1) + "-" + pad(day);
                dateedittext.setText(Date);
                checkDate1 = true;
                dialog.setTitle(getResources().getString(R.string.time_dialog_title));
                ImageButton button = (ImageButton) dialog.findViewById(R.id.imageButton1);
                button.setOnClickListener(this);
                LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.set);
                layout.setOnClickListener(this);
                dialog.show();
                break;
            // Parses both stored coordinate strings at their first comma, so "12.5,77.25" becomes
            // latitude 12.5 and longitude 77.25; a string with no comma makes indexOf return -1
            // and substring throw.
            case R.id.getgoogleid:

                LatLng latLng = new LatLng(Double.parseDouble(sourceLatLng.substring(0, sourceLatLng.indexOf(","))),
                        Double.parseDouble(sourceLatLng.substring(sourceLatLng.indexOf(",") + 1)));

                LatLng latLng2 = new LatLng(Double.parseDouble(destinationLatLng.substring(0, destinationLatLng.indexOf(","))),
                        Double.parseDouble(destinationLatLng.substring(destinationLatLng.indexOf(",") + 1)));
                try {
                    queue = ApplicationController.getInstance().getRequestQueue();

                    GetRouteDetails details = new GetRouteDetails(queue, getActivity());

                    // get() waits only until doInBackground returns, and that method just queues
                    // the request, so the route arrives later in the Volley listener, not here.
                    details.execute(latLng, latLng2).get();
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                } catch (ExecutionException e1) {
                    e1.printStackTrace();
                }
                break;
            // Validates the chosen time, then posts the ride; the progress dialog is shown first
            // and dismissed in each branch that stops here, or later by the Volley listeners.
            case R.id.addride:
                Calendar cal = Calendar.getInstance();
                int curminute = cal.get(Calendar.MINUTE);
                int curhourofday = cal.get(Calendar.HOUR_OF_DAY);
                prodialog.show();

                if (tv_time.getText().toString().trim().isEmpty()) {
                    tv_time.setError(getResources().getString(R.string.add_time_wrng));
                    prodialog.dismiss();
                } else {
                    if (routeId != null) {
                        // On today's date the picked time must be strictly later than now: at
                        // 14:30, 14:31 or 15:00 is sent, while 14:30 and 13:59 show the time
                        // error.
                        if (checkDate1) {
                            Log.w("", "Working in same date condition");
                            Log.w("", setHour + " and actual hours" + curhourofday);
                            // setHour and setMinute are set when the dialog opens and in
                            // onTimeChanged; if the picker was never moved they hold the opening time.
                            if (setHour == curhourofday) {
                                Log.w("", "Working in  condition if hour is equal  ");
                                Log.w("", setMinute + " mintue from system " + curminute);
                                if (setMinute > curminute) {
                                    addnewroute(routeId);
                                }
                                if (setMinute <= curminute) {
                                    prodialog.dismiss();
                                    showTimeError();
                                }
                            }
                            if (setHour > curhourofday) {
                                Log.w("", setMinute + " mintue from system " + curminute);
                                addnewroute(routeId);
                            }

                            if (setHour < curhourofday) {
                                prodialog.dismiss();
                                showTimeError();
                            }
                        }
                        // A future date skips the time check entirely, because validateDate has
                        // already rejected past dates.
                        if (!checkDate1) {
                            Log.d("", "Fav time condition for different date");
                            addnewroute(routeId);
                        }

                    }

                    // Without a route id nothing is posted; pressing Ok goes back to the
                    // favourites list.
                    if (routeId == null) {
                        android.app.AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getResources().getString(R.string.genricerror));
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.dismiss();
                                FragmentManager fragmentManager = getFragmentManager();
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                FavouriteRides favouriteRides = new FavouriteRides();
                                fragmentTransaction.addToBackStack(null);
                                fragmentTransaction.hide(NewRouteFromFavourite.this);
                                fragmentTransaction.replace(R.id.content_frame, favouriteRides);
                                fragmentTransaction.commit();
                            }
                        });
                        prodialog.dismiss();
                        alertDialog = builder.create();
                        alertDialog.show();
                    }

                }
                break;
            // Opens the system date picker; its choice writes into the static Date and
            // dateedittext used by this dialog.
            case R.id.imageButton1:
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(getFragmentManager(), "datePicker");
                break;
            // Copies the chosen time and date into the label, which is what enables the add-ride
            // check, e.g. "09:05 on " + Date.
            case R.id.set:
                final String journeytiming = Time + " on " + Date;
                tv_time.setText(journeytiming);
                dialog.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Posts the ride for the given route id; the request body is built from the current field
     * values when Volley sends it.
     */
    void addnewroute(final String routeid) {
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String updationurl = Utils.URL + "addnewRoute.php";
        queue = ApplicationController.getInstance().getRequestQueue();

        // A success reply must be a JSON object with "Response" and "ResponseType" keys; a missing
        // key throws JSONException and shows the generic retry dialog.
        myReq = new StringRequest(Request.Method.POST, updationurl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                prodialog.dismiss();
                String responsemessage;

                Log.w("", "" + response.toString());
                if (response != null) {
                    if (!response.toString().isEmpty()) {
                        // show the status of updation
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(response);
                            if (jsonObject != null) {
                                // The message shown is the "ResponseType" value; pressing Ok swaps
                                // this fragment for the favourites list and adds the change to the
                                // back stack.
                                responsemessage = jsonObject.getString("Response");
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(jsonObject.getString("ResponseType"));
                                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertDialog.dismiss();
                                        FragmentManager fragmentManager = getFragmentManager();
                                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                        FavouriteRides favouriteRides = new FavouriteRides();
                                        fragmentTransaction.addToBackStack(null);
                                        fragmentTransaction.hide(NewRouteFromFavourite.this);
                                        fragmentTransaction.replace(R.id.content_frame, favouriteRides);
                                        fragmentTransaction.commit();
                                    }
                                });
                                alertDialog = builder.create();
                                builder.show();
                            }
                        } catch (JSONException e) {

                            showError();
                            e.printStackTrace();
                        }

                    }
                }

            }

        }, new Response.ErrorListener() {
            // Only timeout, no-connection and server errors get a dialog; other VolleyError kinds
            // just dismiss the progress dialog.
            @Override
            public void onErrorResponse(VolleyError error) {
                prodialog.dismiss();

                if (error instanceof TimeoutError) {
                    AlertDialogManager alert = new AlertDialogManager();
                    alert.showAlertDialog(getActivity(),
                            getResources().getString(R.string.connectiontimeout),
                            getResources().getString(R.string.connectiontimeoutmessage), false);

                }
                if (error instanceof NoConnectionError) {
                    AlertDialogManager alert = new AlertDialogManager();
                    alert.showAlertDialog(getActivity(),
                            getResources().getString(R.string.networkproblem),
                            getResources().getString(R.string.nointernet), false);

                }
                if (error instanceof ServerError) {
                    AlertDialogManager alert = new AlertDialogManager();
                    alert.showAlertDialog(getActivity(),
                            "",
                            getResources().getString(R.string.genricerror), false);

                }
            }
        }) {
            // Sends route_id, avail_seats, type "fav" and one travelling_time; the two conditions
            // below are opposites, so exactly one of them adds the key.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                params.put("route_id", routeid);
                params.put("avail_seats", Selected_Seats);
                params.put("type", "fav");
                // travelling_time uses the picked date and time once the picker was moved or
                // another day was picked; otherwise the time that came in the arguments is sent.
                // getParams runs when Volley builds the body, so it reads these fields at send time.
                if (timechangedFlag || !checkDate1) {
                    params.put("travelling_time", NewRouteFromFavourite.Date + " "
                            + Time);
                }
                if (!timechangedFlag && checkDate1) {
                    params.put("travelling_time", time);
                }

                return params;
            }
        };

        // 10-second timeout, 5 retries (05 is the integer 5) and a backoff multiplier of 1, so the
        // timeout stays the same on each retry.
        myReq.setRetryPolicy(new DefaultRetryPolicy(10000, 05, 1f));
        if (tv_time.getText().toString().isEmpty()) {
            tv_time.setError(getString(R.string.time_error_msg));
            prodialog.dismiss();
        } else {
            // Queues the request only when both the static Date and Time strings are non-empty.
            if (Date.isEmpty() == false && Time.isEmpty() == false) {

                queue.add(myReq);
            }
        }

    }

    private void showError() {

        AlertDialogManager alert = new AlertDialogManager();
        alert.showAlertDialog(getActivity(), getResources().getString(R.string.tryagain),
                getResources().getString(R.string.genricerror), false);

    }

    /**
     * Compares the chosen day with today, both parsed as dd-MM-yyyy so the time of day is ignored,
     * and expects a one-based month. Today returns true and sets checkDate1 to true; a later day
     * returns true and sets it to false; an earlier day returns false and sets it to false.
     */
    static boolean validateDate(int selectedYear, int selectedMonth, int selectedDay) {
        Date Selected = null, date = null;
        boolean date_check = true;
        SimpleDateFormat format1 = new SimpleDateFormat("dd-MM-yyyy");
        Calendar cal = Calendar.getInstance();
        String valuee = null, valuee1;
        try {
            // pad only adds digits below 10, so the year is used as is, and day 3 of month 4 gives
            // "03-04-" plus the year.
            valuee = pad(selectedDay) + "-" + pad(selectedMonth) + "-" + pad(selectedYear);

            valuee1 = pad(cal.get(Calendar.DATE)) + "-" + pad(cal.get(Calendar.MONTH) + 1) + "-" + pad(cal.get(Calendar.YEAR));

            Selected = format1.parse(valuee);
            date = format1.parse(valuee1);

            System.out.println("Date is ::" + Selected);
            System.out.println("Date is ::" + Date);
        } catch (Exception e) {
            System.out.println("Error::" + e);
            e.printStackTrace();
        }

        // If either parse failed, date or Selected stays null and this comparison throws.
        if (date.compareTo(Selected) == 0) {

            date_check = true;
            checkDate1 = true;

        } else if (date.compareTo(Selected) < 0) {
            date_check = true;
            checkDate1 = false;

        } else if (date.compareTo(Selected) > 0) {
            checkDate1 = false;
            date_check = false;

        }

        return date_check;

    }

    /**
     * Builds labels counting down from vehicleSeats to 1, e.g. 3 gives "3","2","1"; zero or a
     * negative count gives an empty list.
     */
    ArrayList<String> setAdapterForSeats(int vehicleSeats) {
        ArrayList<String> availableSeats = new ArrayList<String>();

        for (int i = 0; i < vehicleSeats; i++) {
            availableSeats.add("" + (vehicleSeats - i));
        }
        Log.w("", "returning values" + vehicleSeats);
        return availableSeats;
    }

    /**
     * Static nested dialog fragment; it reaches the outer screen only through the static Date,
     * dateedittext and checkDate1 fields.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Opens on today's date; DatePickerDialog takes a zero-based month, as Calendar gives
            // it.
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        /**
         * Each validateDate call here also rewrites checkDate1, and the month is made one-based
         * before each call.
         */
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {

            int year = selectedYear;
            int month = selectedMonth;
            int day = selectedDay;
            Log.w("", "Date status " + validateDate(selectedYear, selectedMonth + 1, selectedDay));
            if (validateDate(selectedYear, selectedMonth + 1, selectedDay)) {

                // This date string pads the year and month but not the day, and ends with a space,
                // unlike the one the time dialog first writes.
                Date = "" + pad(year) + "-" + pad(month + 1) + "-" + day + " ";
                dateedittext.setText(Date);

            }
            // A past date is replaced by today, checkDate1 is forced back to true so the same-day
            // time check applies, and an error dialog is shown.
            if (!validateDate(selectedYear, selectedMonth + 1, selectedDay)) {

                Calendar cal = Calendar.getInstance();
                Date = "" + pad(cal.get(Calendar.YEAR)) + "-" + pad(cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DATE) + " ";
                dateedittext.setText(Date);
                checkDate1 = true;
                showDateError();
            }
        }

        private void showDateError() {

            AlertDialogManager alert = new AlertDialogManager();
            alert.showAlertDialog(getActivity(), getResources().getString(R.string.add_date_title),
                    getResources().getString(R.string.add_date_msg), false);

        }
    }

    /**
     * Records the picked time for the same-day check and the request body, and marks the time as
     * changed.
     */
    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        timechangedFlag = true;
        Time = pad(hourOfDay) + ":" + pad(minute);
        setHour = hourOfDay;
        setMinute = minute;

        // Clearing the label means "set" must be pressed again before a ride can be added, so the
        // label always shows the latest pick.
        tv_time.setText("");
    }

    /**
     * Zero-pads single digits to two characters, e.g. 7 gives "07" and 12 gives "12"; larger
     * numbers such as years pass through unchanged.
     */
    private static String pad(int time) {
        return (time >= 10) ? String.valueOf(time) : "0" + String.valueOf(time);
    }

    /**
     * Builds the point list for the route at the given index of statusresponse and opens it in
     * ViewSelectedRoute. For each step it adds the start point, the decoded polyline points, then
     * the end point.
     */
    void showpath(int position) {
        ArrayList<LatLng> latLngs = null;
        int pos = 0;
        for (Routes route : statusresponse.getRoutes()) {
            if (pos == position) {
                for (Legs legs : route.getLegs()) {
                    // The list is recreated for each leg, so with several legs only the last leg's
                    // points reach the map; an index past the last route leaves the list null.
                    latLngs = new ArrayList<LatLng>();
                    legs.getDistance();
                    legs.getStart_address();
                    legs.getEnd_address();
                    legs.getDuration();

                    for (Steps steps : legs.getSteps()) {
                        Start_location startLocation = steps.getStart_location();
                        Number startlatitude = startLocation.getLat();
                        Number startlongitude = startLocation.getLng();
                        latLngs.add(new LatLng(startlatitude.doubleValue(),
                                startlongitude.doubleValue()));
                        Polyline polyline = steps.getPolyline();
                        String Point = polyline.getPoints();
                        List<LatLng> points = decodePoly(Point);
                        for (LatLng ln : points) {
                            latLngs.add(ln);
                        }

                        End_location end_location = steps.getEnd_location();
                        Number latitude = end_location.getLat();
                        Number longitude = end_location.getLng();

                        latLngs.add(new LatLng(latitude.doubleValue(), longitude.doubleValue()));

                    }

                }

            }
            pos++;
        }

        // The list is passed under the key "latitude" together with the route index.
        Bundle bundle = new Bundle();
        bundle.putSerializable("latitude", latLngs);
        bundle.putInt("position", position);

        android.support.v4.app.FragmentManager fragmentManager = getFragmentManager();
        android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        ViewSelectedRoute viewSelectedRoute = new ViewSelectedRoute();
        viewSelectedRoute.setArguments(bundle);
        fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        // The back stack entry is named "showmap", so back navigation returns to this hidden
        // fragment.
        fragmentTransaction.addToBackStack("showmap");
        fragmentTransaction.hide(this);
        fragmentTransaction.replace(R.id.content_frame, viewSelectedRoute);
        fragmentTransaction.commit();

    }

    /**
     * Decodes a Google encoded polyline: each value is read 5 bits at a time from characters
     * offset by 63, a chunk of 0x20 or more means more chunks follow, and the values are deltas in
     * units of 1e-5 degrees.
     */
    public ArrayList<LatLng> decodePoly(String encoded) {
        ArrayList<LatLng> poly = new ArrayList<LatLng>();
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;

        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                // E.g. 'A' is 65, 65 - 63 = 2, which is below 0x20, so this single chunk ends the
                // value with result 2.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            }
            while (b >= 0x20);
            // The low bit holds the sign: result 2 is even, so the delta is 2 >> 1 = 1; result 1
            // is odd, so it is ~0 = -1.
            int dlat = (((result & 1) != 0 ? ~(result >> 1) : (result >> 1)));
            lat += dlat;
            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            }
            while (b >= 0x20);
            int dlng = (((result & 1) != 0 ? ~(result >> 1) : (result >> 1)));
            lng += dlng;

            // Latitude and longitude are running sums of the deltas, so a total of 1250000 becomes
            // 12.5 degrees.
            LatLng position = new LatLng((double) lat / 1E5, (double) lng / 1E5);
            poly.add(position);
        }
        return poly;
    }

    /**
     * Fetches driving routes between the stored source and destination, shows a progress dialog
     * while it waits, and opens the chosen route on the map.
     */
    public class GetRouteDetails extends AsyncTask<LatLng, Void, Void> {

        Gson gson;
        String Summary;
        RequestQueue mrequestQueue;
        Bounds response;
        Context context;
        String tag = getClass().getName();
        String dis, Duration;
        int Googleid;
        ProgressDialog progressDialog;
        int Size;
        boolean Flag = true;
        private Object lock = new Object();

        public GetRouteDetails(RequestQueue queue, Context _context) {
            mrequestQueue = queue;
            context = _context;
        }

        /**
         * Chooses which route showpath opens; the two-argument constructor leaves Googleid at 0,
         * the first route.
         */
        public GetRouteDetails(RequestQueue queue, Context _context, String googleid) {
            mrequestQueue = queue;
            context = _context;
            Googleid = Integer.parseInt(googleid);
            Flag = false;
        }

        @Override
        protected void onPostExecute(Void result) {

            Log.w("", "Before Starting activity" + statusresponse);
            super.onPostExecute(result);
        }

        /**
         * The dialog is indeterminate and can be cancelled; the success listener dismisses it.
         */
        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(context, null,
                    getResources().getString(R.string.data_reteriving), true, true);
            super.onPreExecute();
        }

        /**
         * Runs on a worker thread but only builds and queues the request; the varargs points are
         * not read, because the URL uses the stored coordinate strings.
         */
        @Override
        protected Void doInBackground(final LatLng... params) {

            Log.w("", "Sending lat ln " + sourceLatLng + "  " + destinationLatLng);
            // alternatives=true asks for several routes, and their order in the response is the
            // index showpath uses.
            String url = "http://maps.googleapis.com/maps/api/directions/json?origin=" + sourceLatLng + "&destination="
                    + destinationLatLng + "&sensor=false&units=metric&mode=driving&alternatives=true";

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {

                            Log.w(tag, response.toString());
                            gson = new Gson();
                            // Convert JSON String to Java Object using google GSON
                            statusresponse = gson.fromJson(response.toString(), Response1.class);
                            getResult();
                            // showing path In google Map
                            showpath(Googleid);
                            progressDialog.dismiss();

                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            // 5-second timeout, one retry and no backoff growth.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0F));
            mrequestQueue.add(jsonObjectRequest);

            return null;

        }

        /**
         * Counts the routes and reads each leg's summary, distance and duration text; each pass
         * overwrites the fields, so afterwards they hold the last leg of the last route.
         */
        void getResult() {
            Size = statusresponse.getRoutes().size();
            for (Routes route : statusresponse.getRoutes()) {
                Summary = route.getSummary();

                for (Legs legs : route.getLegs()) {
                    Distance Distance = legs.getDistance();
                    String Source = legs.getStart_address();
                    String Destination = legs.getEnd_address();
                    dis = Distance.getText();
                    Duration duration = legs.getDuration();
                    Duration = duration.getText();
                    for (Steps steps : legs.getSteps()) {
                        End_location end_location = steps.getEnd_location();
                        Number latitude = end_location.getLat();
                        Number longitude = end_location.getLng();
                    }
                }
            }
            System.out.println("" + statusresponse);
            JsonArray array = new JsonArray();
            if (Size > 0) statusresponse.getRoutes().get(0);
        }
    }

    /**
     * Shown when the picked time on today's date is not later than the current time.
     */
    private void showTimeError() {
        // Creating Alert Dialog manager class Object Here
        AlertDialogManager alert = new AlertDialogManager();
        alert.showAlertDialog(getActivity(), getString(R.string.time_title),
                getString(R.string.time_error_msg), false);
    }
}
