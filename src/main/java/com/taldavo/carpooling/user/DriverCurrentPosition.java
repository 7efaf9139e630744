/*
 * Displays a driver's name, location name, distance and photo, all passed in the intent extras.
 * Tapping the map image opens a dialog with a static road map centred on the driver's coordinates,
 * or shows an alert when no coordinates were passed. The OK button closes the activity. Opening
 * the map also clears the pending push notification held by GCMIntentService.
 */
package com.taldavo.carpooling.user;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.taldavo.carpooling.AlertDialogManager;
import com.taldavo.carpooling.ApplicationController;
import com.taldavo.carpooling.GCMIntentService;
import com.taldavo.carpooling.R;

public class DriverCurrentPosition extends Activity implements View.OnClickListener {
	TextView txtDriverName;
	TextView txtPosition;
	ImageView mapView;
	ImageView imgDriver;
	Button btnok;
	String position, LatLng, image, driverName;
	TextView txtDistance;
	Dialog mapDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_driver_current_position);

		txtDriverName = (TextView) findViewById(R.id.txtDriverName);
		txtPosition = (TextView) findViewById(R.id.txtPosition);
		mapView = (ImageView) findViewById(R.id.mapview);
		imgDriver = (ImageView) findViewById(R.id.imgDriver);

		btnok = (Button) findViewById(R.id.btnOk);
		txtDistance = (TextView) findViewById(R.id.txtDistance);

		mapView.setOnClickListener(this);
		btnok.setOnClickListener(this);

		Bundle bundle = getIntent().getExtras();
		// The raw "DriverLocation" extra is kept as is and goes straight into the static map URL
		// as both the centre and a marker.
		LatLng = bundle.getString("DriverLocation");
		txtDriverName.setText(bundle.getString("DriverName"));
		txtPosition.setText(bundle.getString("LocationName"));
		// The distance is shown as received with " Mtr" appended, so "120" reads "120 Mtr".
		txtDistance.setText(bundle.getString("Distance")+" Mtr");
		txtPosition.setFocusable(true);
		ImageLoader imageLoader = ApplicationController.getImageLoader();
		imageLoader.get(bundle.getString("DriverImage"),
				ImageLoader.getImageListener(imgDriver, R.drawable.no_image,
						R.drawable.error_image));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mapview:
			// A null or empty location shows an alert instead of the map, so no image request is
			// made with a blank centre.
			if (LatLng != null && !LatLng.isEmpty()) {
				showMapDialog(LatLng);
			}
			if (LatLng == null || LatLng.isEmpty()) {
				new AlertDialogManager().showAlertDialog(
						DriverCurrentPosition.this,
						getResources().getString(R.string.serverproblem),
						getResources().getString(R.string.genricerror), false);
			}
			break;
		case R.id.btnOk:
			finish();
			break;
		default:
			break;
		}
	}

	void showMapDialog(String LatLng1) {
		// The notification with id NOTIFICATION_ID is cleared only when GCMIntentService.intent is
		// set, and that intent is cancelled as well.
		if (GCMIntentService.intent != null) {
			if (Context.NOTIFICATION_SERVICE != null) {
				String ns = Context.NOTIFICATION_SERVICE;
				NotificationManager nMgr = (NotificationManager) getApplicationContext().getSystemService(ns);
				nMgr.cancel(GCMIntentService.NOTIFICATION_ID);
			}
			GCMIntentService.intent.cancel();
		}
			mapDialog = new Dialog(DriverCurrentPosition.this);
			mapDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mapDialog.setContentView(R.layout.custom_dialog);
			ImageView location = (ImageView) mapDialog
					.findViewById(R.id.userlocation);
			ImageView close = (ImageView) mapDialog.findViewById(R.id.close);
			ImageLoader imageLoader = ApplicationController.getImageLoader();
			// Requests a 400x400 road map at zoom 20 around LatLng1. It places a green marker
			// there and a blue marker labelled S at a fixed coordinate pair. %7C is the
			// URL-encoded "|" that separates marker options.
			imageLoader
					.get("http://maps.googleapis.com/maps/api/staticmap?center="
							+ LatLng1
							+ "&zoom=20&size=400x400&maptype=roadmap"
							+ "&markers=color:blue%7Clabel:S%7C"
							+ "40.702147,-74.015794"
							+ "&markers=color:green%7C"
							+ LatLng1 + "&sensor=true",
							ImageLoader.getImageListener(location,
									R.drawable.no_image,
									R.drawable.error_image));
			// The close icon dismisses only the dialog and leaves the activity open.
			close.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mapDialog.dismiss();
				}
			});
			mapDialog.show();

		}
}
