/*
 * Shows the full details of one ride from the extras of the Intent that started it. onCreate binds
 * every view field first, then fills them through setDataToView, or, if the Intent carried no
 * extras, shows a blocking alert whose OK button closes the screen. Each text value is read by a
 * fixed key from the Bundle. The driver photo is fetched through the app-wide Volley ImageLoader
 * and set on the view when it arrives.
 */
package com.taldavo.carpooling.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.taldavo.carpooling.ApplicationController;
import com.taldavo.carpooling.R;

public class ViewRideAllInfo extends Activity {
	TextView txtPickupTime, txtMoney, txtPersion, txtWaitingTime,
			txtDropTime, txtvehiclenumber, txtSource, txtDestination, txtDate,
			txtDriverName,txtDistance;
	ImageView driverimg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires this before setContentView; calling it afterwards throws an
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_view_ride_all_info);
		// These lookups need the layout set above, and setDataToView assumes every field is bound
		// before it runs.
		txtDriverName = (TextView) findViewById(R.id.txtDriverName);
		txtSource = (TextView) findViewById(R.id.txtsourcename);
		txtPickupTime = (TextView) findViewById(R.id.txtPickuptime);
		txtDestination = (TextView) findViewById(R.id.txtdestinationname);
		txtDropTime = (TextView) findViewById(R.id.txtDroptime);
		txtDate = (TextView) findViewById(R.id.txtdate);
		txtvehiclenumber = (TextView) findViewById(R.id.txtvehiclenumber);
		txtPersion = (TextView) findViewById(R.id.txtnoofpersons);
		txtWaitingTime = (TextView) findViewById(R.id.txtwaitingtime);
		txtMoney = (TextView) findViewById(R.id.txtcharges);
		txtDistance = (TextView) findViewById(R.id.txtdistance);
		driverimg = (ImageView) findViewById(R.id.imgdriver);

		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			setDataToView(extras);
		}
		// This is the exact opposite of the check above, so exactly one of the two branches runs
		// on each start.
		if (extras == null) {
			showAlert(getResources().getString(R.string.genricerror));
		}
	}

	/**
	 * Method to display received data on UI Screen
	 * **/
	public void setDataToView(Bundle bundle) {
		txtDriverName.setText(bundle.getString("driver_name"));
		txtSource.setText(bundle.getString("pickup_name"));
		txtPickupTime.setText(bundle.getString("pickup_time"));
		txtDestination.setText(bundle.getString("dropping_name"));
		txtDropTime.setText(bundle.getString("dropping_time"));
		txtDate.setText(bundle.getString("date"));
		txtvehiclenumber.setText(bundle.getString("vehicle_number"));
		txtPersion.setText(bundle.getString("no_of_persons"));
		txtWaitingTime.setText(bundle.getString("waiting_time"));
		txtMoney.setText(bundle.getString("charges"));
		// The unit is appended as is, so a missing "distance" key shows as "null Mtr", since Java
		// concatenation turns null into "null".
		txtDistance.setText(bundle.getString("distance")+" Mtr");
		
		ImageLoader imageLoader = ApplicationController.getImageLoader();
		// The call returns at once and the listener sets the bitmap later. It shows no_image while
		// loading and profileicon if the request fails.
		imageLoader.get(
				bundle.getString("user_image"),
				ImageLoader.getImageListener(driverimg, R.drawable.no_image,
						R.drawable.profileicon));
	}

	/**
	 * Method to display simple Alert Dialog
	 */
	public void showAlert(String message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// set dialog message
		alertDialogBuilder
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The dialog is closed before finish() so the activity ends
								// without the dialog still attached.
								dialog.cancel();
								finish();
							}
						});
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// show it
		alertDialog.show();
	}

	@Override
	public void onBackPressed() {
		finish();

	}
}
