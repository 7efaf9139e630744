/*
 * Shows a trip receipt taken from the launching extras and confirms the end of the trip with the
 * server. The payment button posts the invoice id to an end-confirmation endpoint. An OK reply
 * shows the server's message and, when GCMIntentService holds an intent, clears its notification.
 * The message's button then opens RatingActivity with the same driver id and closes this screen.
 * Back presses are ignored, so the screen is normally left through that dialog.
 */
package com.taldavo.carpooling.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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
import com.taldavo.carpooling.GCMIntentService;
import com.taldavo.carpooling.R;
import com.taldavo.carpooling.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
  ****** Receipt Screen
 */

public class ReceiptActivity extends Activity implements View.OnClickListener{

    /**
     * Filled once in onCreate from the launching extras and not changed afterwards.
     */
    TextView txtPickup, txtDropping, txtSeats, txtDistanceValue, txtWaitingValue, txtTotalChargsValue;
    Button btnPayment;

    /**
     * invoice_id is the only value posted. driver_id is just forwarded to RatingActivity, and
     * jsonPayment holds the last reply body.
     */
    String invoice_id,driver_id,jsonPayment;
    Bundle bundle;
    ProgressDialog dialog;
    String paymentURL = Utils.URL + "sendEndConfirmation.php";
    RequestQueue queue;

   /**
    * Marks the payment request so the progress dialog and onDestroy can cancel it.
    */
   String TAG = ReceiptActivity.class.getSimpleName();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receipt);

        dialog = new ProgressDialog(ReceiptActivity.this);

        txtPickup = (TextView)findViewById(R.id.txtPickup);
        txtDropping = (TextView)findViewById(R.id.txtDropping);
        txtSeats = (TextView)findViewById(R.id.txtSeats);
        txtDistanceValue = (TextView)findViewById(R.id.txtDistanceValue);
        txtWaitingValue = (TextView)findViewById(R.id.txtWaitingValue);
        txtTotalChargsValue = (TextView)findViewById(R.id.txtTotalChargsValue);
        btnPayment = (Button)findViewById(R.id.btnmakepayment);
        btnPayment.setOnClickListener(this);

        /*

         Getting Intent Value

         */

        bundle = getIntent().getExtras();
        // Each label shows the string the launcher put under its key. makePayment sends nothing
        // unless InvoiceId is present and non-empty.
        invoice_id = bundle.getString("InvoiceId");
        driver_id = bundle.getString("DriverId");
        txtPickup.setText(bundle.getString("PickupLocation"));
        txtDropping.setText(bundle.getString("DroppingLocation"));
        txtSeats.setText(bundle.getString("NoOfSeats"));
        txtDistanceValue.setText(bundle.getString("Distance"));
        txtWaitingValue.setText(bundle.getString("WaitingTime"));
        txtTotalChargsValue.setText(bundle.getString("TotalCharges"));




    }


    @Override
    public void onClick(View v) {

        switch (v.getId()){

            case R.id.btnmakepayment:
                                       makePayment();
                break;


            default:
                break;

        }
    }

    // Payment Operation

    public void makePayment(){
        // Shows a progress dialog, posts the invoice id and turns the JSON reply into a message
        // dialog. The request is only enqueued when invoice_id is non-empty.
        dialog.setMessage(getResources().getString(R.string.processmsg));
        dialog.show();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside( false );
        // Backing out of the progress dialog cancels the request by TAG. queue is assigned just
        // below, before anything is enqueued.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {queue.cancelAll(TAG);
            }
        });

        queue = ApplicationController.getInstance().getRequestQueue();
        // "Response" OK or Error shows ResponseType through showAlert, and only OK later moves on
        // to rating. Invalid JSON or a missing key throws JSONException and shows the
        // network-problem dialog.
        StringRequest myReq = new StringRequest(Request.Method.POST,paymentURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // progress bar stops..
                dialog.dismiss();
                String tag = this.getClass().getName();
                Log.d(tag, response.toString());



                    jsonPayment = response.toString();

                    if (jsonPayment != null && !jsonPayment.isEmpty()) {

                        try {
                            String responseCheck = "";
                            String responseType = "";
                            JSONObject jsonConfirmObject = new JSONObject(jsonPayment);
                            if (jsonConfirmObject != null) {
                                responseCheck = jsonConfirmObject.getString("Response");
                                if (responseCheck.equalsIgnoreCase("OK")) {
                                    responseType = jsonConfirmObject.getString("ResponseType");
                                    showAlert(responseType, "OK");
                                    // Canceling GCM Notification Bar
                                    if(GCMIntentService.intent != null){

                                    if (Context.NOTIFICATION_SERVICE != null) {
                                        String ns = Context.NOTIFICATION_SERVICE;
                                        NotificationManager nMgr = (NotificationManager) getApplicationContext().getSystemService(ns);
                                        nMgr.cancel(GCMIntentService.NOTIFICATION_ID);
                                    }

                                    GCMIntentService.intent.cancel();



                                }
                                }

                                if (responseCheck.equalsIgnoreCase("Error")) {
                                    responseType = jsonConfirmObject.getString("ResponseType");
                                    showAlert(responseType, "Error");
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            AlertDialogManager alert = new AlertDialogManager();
                            alert.showAlertDialog(ReceiptActivity.this,
                                    getResources().getString(R.string.networkproblem),
                                    getResources().getString(R.string.nointernet), false);

                        }
                    }

                    // The complement of the non-empty check above, so an empty body also ends in
                    // the network-problem dialog.
                    if (jsonPayment == null || jsonPayment.isEmpty()) {

                        AlertDialogManager alert = new AlertDialogManager();
                        alert.showAlertDialog(ReceiptActivity.this,
                                getResources().getString(R.string.networkproblem),
                                getResources().getString(R.string.nointernet), false);

                    }
            }
        }, new Response.ErrorListener() {
            // Only timeout, no-connection and server errors get a dialog. Other error types just
            // close the progress dialog.
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("UserLoginTab", "Getting error" + error);

                // progress bar stops..
                dialog.dismiss();
                if (error instanceof TimeoutError) {
                    AlertDialogManager alert = new AlertDialogManager();
                    alert.showAlertDialog(ReceiptActivity.this,
                            getResources().getString(R.string.connectiontimeout),
                            getResources().getString(R.string.connectiontimeoutmessage), false);

                }
                if (error instanceof NoConnectionError) {
                    AlertDialogManager alert = new AlertDialogManager();
                    alert.showAlertDialog(ReceiptActivity.this,
                            getResources().getString(R.string.networkproblem),
                            getResources().getString(R.string.nointernet), false);

                }
                if (error instanceof ServerError) {
                    AlertDialogManager alert = new AlertDialogManager();
                    alert.showAlertDialog(ReceiptActivity.this,
                            getResources().getString(R.string.serverproblem),
                            getResources().getString(R.string.genricerror), false);

                }
            }
        }) {
            // Volley reads invoice_id here when building the POST body.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("invoice_id",invoice_id);
                return params;
            }
        };
        // 10 s initial timeout, up to 5 retries, multiplier 1.0, so each retry doubles the wait:
        // 10, 20, 40, 80, 160 and 320 s.
        myReq.setRetryPolicy(new DefaultRetryPolicy(10000, 5, 1.0f));

        myReq.setTag(TAG);
        // The two checks are complements, so either the request is queued or the error dialog is
        // shown.
        if(invoice_id != null && !invoice_id.isEmpty()) {
            queue.add(myReq);
        }
        if (invoice_id == null || invoice_id.isEmpty()) {
            dialog.dismiss();
            AlertDialogManager alert = new AlertDialogManager();
            alert.showAlertDialog(this,
                    getResources().getString(R.string.serverproblem),
                    getResources().getString(R.string.genricerror), false);

        }


    }


    /**
     * The dialog cannot be cancelled, so only its button closes it. On "OK" the driver id is
     * passed to RatingActivity under "DriverId", the key that screen reads. FLAG_ACTIVITY_NEW_TASK
     * is set because the start goes through the application context, and finish() removes the
     * receipt from the back stack.
     */
    public void showAlert(String msg, final String check) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ReceiptActivity.this);

        // set dialog message
        alertDialogBuilder
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (check.equalsIgnoreCase("OK")) {

                            Bundle bundle = new Bundle();
                            bundle.putString("DriverId", driver_id);
                            startActivity(new Intent(getApplicationContext(), RatingActivity.class).putExtras(bundle).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            finish();
                        }

                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }


    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Replies after this would show dialogs on a finished screen.
        ApplicationController.getInstance().getRequestQueue().cancelAll(TAG);
        // Dismissed here so the progress dialog does not outlive the activity window.
        dialog.dismiss();
    }

}
