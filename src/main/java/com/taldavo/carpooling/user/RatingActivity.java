/*
 * Lets a rider rate a driver after a trip. On creation it takes the driver id from the launching
 * extras, posts it to a driver-details endpoint and fills the name, vehicle number and photo from
 * the JSON reply through getParseData. Submit sends the feedback at once when the checkbox is
 * ticked; otherwise it first asks through a yes/no dialog. sendFeedback then posts both star
 * ratings, the comment, the stored user id and the checkbox state. Both requests share the
 * application queue under different tags, so each progress dialog and onDestroy can cancel them.
 * An OK reply shows a message whose button closes the screen.
 */
package com.taldavo.carpooling.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.taldavo.carpooling.AlertDialogManager;
import com.taldavo.carpooling.ApplicationController;
import com.taldavo.carpooling.R;
import com.taldavo.carpooling.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
  ****** Rating Screen
 */

public class RatingActivity extends Activity implements View.OnClickListener,CompoundButton.OnCheckedChangeListener{

    ImageView imgDriver;
    TextView txtDrivername, txtVehicleNo;
    Button btnSubmit;
    RatingBar ratingBardriver, vehicleCondition;
    EditText edtComment;
    RequestQueue queue;
    StringRequest myReq;
    /**
     * Endpoint addresses are built once from the base Utils.URL when the activity is constructed.
     */
    String driverDetailsURL = Utils.URL + "getDriverDetails.php";
    String feedbackURL = Utils.URL + "sendDriverFeedback.php";
    /**
     * These fields are filled in sendFeedback and read again in getParams when Volley builds the
     * request body, so they must be set before the request is added to the queue.
     */
    String  user_id,comments, driver_id, feedbackResponse,rating,vehiclerating;
    /**
     * progressDialog covers the driver-details load and progressDialog1 covers the feedback send,
     * so each can be dismissed by its own reply.
     */
    ProgressDialog progressDialog, progressDialog1;
    /**
     * Kept as a field so the positive button of the confirm dialog in onClick can dismiss it.
     */
    AlertDialog alertDialog;
    /**
     * Mirrors the checkbox, 1 when ticked and 0 when not, and is sent as vehicle_status.
     */
    int accountVerified = 0;
    CheckBox verifyimage;
    /**
     * TAG marks the driver-details request and TAG1 the feedback request. Because they differ,
     * cancelling one leaves the other running.
     */
    String TAG = RatingActivity.class.getSimpleName();
    String TAG1 = RatingActivity.class.getSimpleName()+"1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rating);

        // Both dialogs are created here because onDestroy dismisses both without checking whether
        // a request ever ran.
        progressDialog = new ProgressDialog(RatingActivity.this);
        progressDialog1 = new ProgressDialog(RatingActivity.this);
        // Both extras reads refer to the same "DriverId" key. The field is what sendFeedback
        // posts, and the bundle value is what drives the details load.
        Bundle bundle = getIntent().getExtras();
        // Null when the screen was opened without extras; bundle is checked further down.
        driver_id = getIntent().getStringExtra("DriverId");

        imgDriver = (ImageView)findViewById(R.id.imgDriver);
        txtDrivername = (TextView)findViewById(R.id.txtDriverName);
        txtVehicleNo = (TextView)findViewById(R.id.vehicleno);
        ratingBardriver = (RatingBar)findViewById(R.id.ratingBardriver);
        vehicleCondition = (RatingBar)findViewById(R.id.vehiclecondition);
        edtComment = (EditText)findViewById(R.id.edtComment);
        btnSubmit = (Button)findViewById(R.id.btnSubmit);
        verifyimage = (CheckBox)findViewById(R.id.verifyimage);
        // Registered before any user input, so accountVerified stays in step with the checkbox
        // from the first tick.
        verifyimage.setOnCheckedChangeListener(this);
        btnSubmit.setOnClickListener(this);

        // Without extras the header stays empty. getDriverDetails itself handles a missing or
        // empty id by showing an error.
        if (bundle != null) {
            getDriverDetails(bundle.getString("DriverId"));
        }


        }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Replies after this would show dialogs on a finished screen.
        ApplicationController.getInstance().getRequestQueue().cancelAll(TAG);
        ApplicationController.getInstance().getRequestQueue().cancelAll(TAG1);
        // Dismissing both dialogs here stops them from outliving the activity window after a
        // request is cancelled.
        progressDialog.dismiss();
        progressDialog1.dismiss();
    }
    /**
     * Only the submit button is handled. An unticked checkbox leads to a confirmation prompt, and
     * a ticked one sends the feedback directly.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()){

            // Choosing "yes" keeps the user on the screen with focus on the checkbox so it can be
            // ticked. Choosing "no" sends the feedback with accountVerified still 0.
            case R.id.btnSubmit:if (!verifyimage.isChecked()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(RatingActivity.this);
                builder.setMessage(getResources().getString(R.string.my_rating));
                builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The field is used instead of the dialog argument. It is assigned below
                        // before show(), so it is set by the time a button can be pressed.
                        alertDialog.dismiss();
                        verifyimage.requestFocus();
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        sendFeedback();
                    }
                });
                alertDialog = builder.create();
                alertDialog.show();
            }
                // This is the complement of the check above and the checkbox cannot change in
                // between, so each click takes exactly one path. The dialog path sends later from
                // its negative button.
                if (verifyimage.isChecked()) {
                    sendFeedback();
                }
            break;


            default:
                break;

        }
    }

    /**
     * Label, colour and the numeric flag change together, so the flag posted later always matches
     * what the user sees.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        switch (buttonView.getId()) {
            case R.id.verifyimage:

                if (isChecked) {
                    verifyimage.setText(getResources().getString(R.string.verified));
                    verifyimage.setTextColor(Color.GREEN);
                    accountVerified = 1;
                }
                // The exact complement of the ticked branch, restoring the unverified label, grey
                // text and flag 0.
                if(!isChecked){
                    verifyimage.setText(getResources().getString(R.string.verify));
                    verifyimage.setTextColor(Color.GRAY);
                    accountVerified = 0;
                }
                break;


            default:
                break;
        }
    }

    /**
     * Shows a progress dialog, snapshots the inputs into fields and posts them only when the
     * comment is not blank. For example, 3.5 stars gives rating "3.5", and a comment of only
     * spaces trims to "" and takes the error branch at the end.
     */
    public void sendFeedback(){


        progressDialog1.setMessage(getResources().getString(R.string.sendfeedback));
        progressDialog1.setCanceledOnTouchOutside(false);
        progressDialog1.show();
        progressDialog1.setCancelable(true);
        // Backing out of the progress dialog cancels the pending feedback request by TAG1. The
        // queue field it uses is assigned further down before the request is enqueued.
        progressDialog1.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                queue.cancelAll(TAG1);
            }
        });

        // String.valueOf on a float always yields text such as "0.0" or "4.5", so the rating
        // strings are never empty and the checks below effectively depend on the trimmed comment.
        rating = String.valueOf(ratingBardriver.getRating());
        vehiclerating = String.valueOf(vehicleCondition.getRating());
        comments = edtComment.getText().toString().trim();
        Log.d("",""+rating);
        Log.d("",""+comments);


        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Falls back to null when nothing is stored under "userid". The value is posted as read.
        user_id = settings.getString("userid",null);



        if(rating!= null && !rating.isEmpty() && comments != null && !comments.isEmpty() && vehiclerating != null && !vehiclerating.isEmpty())  {

            queue = ApplicationController.getInstance().getRequestQueue();
            // The reply is parsed as JSON. "Response" of OK or Error shows the server's
            // ResponseType text through showAlert, and only OK closes the screen afterwards. Any
            // other Response value shows nothing. A missing key or invalid JSON throws
            // JSONException and shows the network-problem dialog.
            myReq = new StringRequest(Request.Method.POST,feedbackURL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // progress bar stops..
                    progressDialog1.dismiss();

                    Log.w("check", response.toString());

                    feedbackResponse = response.toString();

                    if (feedbackResponse != null && !feedbackResponse.isEmpty()) {

                        try {
                            String responseCheck = "";
                            String responseType = "";
                            JSONObject jsonConfirmObject = new JSONObject(feedbackResponse);
                            if (jsonConfirmObject != null) {
                                responseCheck = jsonConfirmObject.getString("Response");
                                if (responseCheck.equalsIgnoreCase("OK")) {
                                    responseType = jsonConfirmObject.getString("ResponseType");
                                    showAlert(responseType, "OK");
                                }

                                if (responseCheck.equalsIgnoreCase("Error")) {
                                    responseType = jsonConfirmObject.getString("ResponseType");
                                    showAlert(responseType, "Error");
                                }


                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            AlertDialogManager alert = new AlertDialogManager();
                            alert.showAlertDialog(RatingActivity.this,
                                    getResources().getString(R.string.networkproblem),
                                    getResources().getString(R.string.nointernet), false);

                        }
                    }

                    // The complement of the non-empty check above, so an empty body also ends in
                    // the network-problem dialog.
                    if (feedbackResponse == null || feedbackResponse.isEmpty()) {
                        AlertDialogManager alert = new AlertDialogManager();
                        alert.showAlertDialog(RatingActivity.this,
                                getResources().getString(R.string.networkproblem),
                                getResources().getString(R.string.nointernet), false);

                    }
                }
            }, new Response.ErrorListener() {
                // Only timeout, no-connection and server errors get a dialog. Any other
                // VolleyError type just dismisses the progress dialog.
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("UserLoginTab", "Getting error" + error);

                    // progress bar stops..
                    progressDialog1.dismiss();
                    if (error instanceof TimeoutError) {
                        AlertDialogManager alert = new AlertDialogManager();
                        alert.showAlertDialog(RatingActivity.this,
                                getResources().getString(R.string.connectiontimeout),
                                getResources().getString(R.string.connectiontimeoutmessage), false);

                    }
                    if (error instanceof NoConnectionError) {
                        AlertDialogManager alert = new AlertDialogManager();
                        alert.showAlertDialog(RatingActivity.this,
                                getResources().getString(R.string.networkproblem),
                                getResources().getString(R.string.nointernet), false);

                    }
                    if (error instanceof ServerError) {
                        AlertDialogManager alert = new AlertDialogManager();
                        alert.showAlertDialog(RatingActivity.this,
                                getResources().getString(R.string.serverproblem),
                                getResources().getString(R.string.genricerror), false);

                    }
                }
            }) {
                // Volley calls this while building the POST body, so it reads the field values
                // current at that moment. vehicle_status is "1" or "0" from accountVerified.
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("user_id",user_id);
                    params.put("driver_id",driver_id);
                    params.put("feedback",comments);
                    params.put("ratings",rating);
                    params.put("vehicle_rating",vehiclerating);
                    params.put("vehicle_status",""+accountVerified);
                    return params;
                }
            };
            // 10 s initial timeout, up to 5 retries, backoff multiplier 1.0. Volley adds timeout ×
            // multiplier on each retry, so attempts wait 10, 20, 40, 80, 160 and 320 s, up to
            // about 630 s in total.
            myReq.setRetryPolicy(new DefaultRetryPolicy(10000, 5, 1.0f));

            // The tag lets the progress dialog's cancel listener and onDestroy cancel this
            // request.
            myReq.setTag(TAG1);
            queue.add(myReq);

        }
        // Blank input never reaches the network. The progress dialog shown at the top is dismissed
        // and the message is set as an error on the comment field.
        if(rating == null || rating.isEmpty() || comments == null || comments.isEmpty() || vehiclerating == null || vehiclerating.isEmpty()){

            progressDialog1.dismiss();
            edtComment.setError("Please give feedback!");
        }

    }

    /**
     * The parameter shadows the driver_id field, so getParams below sends the value passed in. The
     * request is enqueued only for a non-empty id. Otherwise the loading dialog is closed and a
     * generic server-error dialog appears.
     */
    public void getDriverDetails(final String driver_id){

        progressDialog.setMessage(getResources().getString(R.string.loadingmsg));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        progressDialog.setCancelable(true);
        // Backing out of the loading dialog cancels only requests tagged TAG, leaving any feedback
        // request alone.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                queue.cancelAll(TAG);
            }
        });


        // Assigned before the request is added, so the cancel listener above finds the shared
        // queue.
        queue = ApplicationController.getInstance().getRequestQueue();
            myReq = new StringRequest(Request.Method.POST,driverDetailsURL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // progress bar stops..
                    progressDialog.dismiss();

                    Log.w("check", response.toString());

                    // A non-empty body is handed to getParseData. An empty one falls through to
                    // the generic error below.
                    if(response != null && !response.isEmpty()){
                        getParseData(response.toString());
                    }

                    if (response == null || response.isEmpty()) {
                        AlertDialogManager alert = new AlertDialogManager();
                        alert.showAlertDialog(RatingActivity.this,
                                getResources().getString(R.string.serverproblem),
                                getResources().getString(R.string.genricerror), false);

                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("UserLoginTab", "Getting error" + error);

                    // progress bar stops..
                    progressDialog.dismiss();
                    // Same mapping as the feedback request. Error types other than these three
                    // only close the loading dialog.
                    if (error instanceof TimeoutError) {
                        AlertDialogManager alert = new AlertDialogManager();
                        alert.showAlertDialog(RatingActivity.this,
                                getResources().getString(R.string.connectiontimeout),
                                getResources().getString(R.string.connectiontimeoutmessage), false);

                    }
                    if (error instanceof NoConnectionError) {
                        AlertDialogManager alert = new AlertDialogManager();
                        alert.showAlertDialog(RatingActivity.this,
                                getResources().getString(R.string.networkproblem),
                                getResources().getString(R.string.nointernet), false);

                    }
                    if (error instanceof ServerError) {
                        AlertDialogManager alert = new AlertDialogManager();
                        alert.showAlertDialog(RatingActivity.this,
                                getResources().getString(R.string.serverproblem),
                                getResources().getString(R.string.genricerror), false);

                    }
                }
            }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("driver_id",driver_id);

                return params;
            }
        };
        // Same 10 s, 5-retry, doubling policy as the feedback request.
        myReq.setRetryPolicy(new DefaultRetryPolicy(10000, 5, 1.0f));

        myReq.setTag(TAG);
        // The two checks are complements, so either the request is queued or the error is shown,
        // never both.
        if(driver_id != null && !driver_id.isEmpty()) {
            queue.add(myReq);
        }
        if (driver_id == null || driver_id.isEmpty()) {
            progressDialog.dismiss();
            AlertDialogManager alert = new AlertDialogManager();
            alert.showAlertDialog(RatingActivity.this,
                    getResources().getString(R.string.serverproblem),
                    getResources().getString(R.string.genricerror), false);
        }

    }

    /**
     * Expects a JSON object with "Response" and, when OK, a "driver_details" object holding
     * user_full_name, vehicle_number and user_image. An Error response, a missing key or invalid
     * JSON shows the generic server-error dialog.
     */
    public void getParseData(String rsponseData){

        if(rsponseData != null && !rsponseData.isEmpty()) {
            try {
                JSONObject jsonobject = new JSONObject(rsponseData);
                if (jsonobject != null) {
                    String response = jsonobject.getString("Response");
                    if (response.equalsIgnoreCase("OK")) {

                        // getJSONObject throws JSONException when the key is absent or not an
                        // object, so that case reaches the catch block rather than the null check
                        // below.
                        JSONObject driver_details = jsonobject.getJSONObject("driver_details");

                        if (driver_details != null) {

                            String name = driver_details.getString("user_full_name");
                            String vehicleno = driver_details.getString("vehicle_number");


                            txtDrivername.setText(name);
                            txtVehicleNo.setText(vehicleno);

                            ImageLoader imageLoader = ApplicationController.getImageLoader();
                            // Volley's ImageLoader shows no_image while the photo loads and
                            // error_image if the load fails.
                            imageLoader.get(driver_details.getString("user_image"),
                                    ImageLoader.getImageListener(imgDriver, R.drawable.no_image, R.drawable.error_image));

                        }

                    }

                    // A Response that is neither OK nor Error leaves the header unchanged with no
                    // message.
                    if (response.equalsIgnoreCase("Error")) {


                        AlertDialogManager alert = new AlertDialogManager();
                        alert.showAlertDialog(RatingActivity.this,
                                getResources().getString(R.string.serverproblem),
                                getResources().getString(R.string.genricerror), false);

                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
                AlertDialogManager alert = new AlertDialogManager();
                alert.showAlertDialog(RatingActivity.this,
                        getResources().getString(R.string.serverproblem),
                        getResources().getString(R.string.genricerror), false);

            }
        }

        // Reached only when getParseData is called with empty input. The caller above already
        // filters that case out.
        if (rsponseData == null || rsponseData.isEmpty()) {
            AlertDialogManager alert = new AlertDialogManager();
            alert.showAlertDialog(RatingActivity.this,
                    getResources().getString(R.string.serverproblem),
                    getResources().getString(R.string.genricerror), false);

        }
    }


    /**
     * The dialog cannot be cancelled, so only its button closes it. check "OK" then finishes the
     * activity, and any other value keeps the screen open so the user can try again.
     */
    public void showAlert(String msg,final String check) {


        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RatingActivity.this);

        // set dialog message
        alertDialogBuilder
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (check.equalsIgnoreCase("OK")) {

                            finish();
                        }

                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }
}
