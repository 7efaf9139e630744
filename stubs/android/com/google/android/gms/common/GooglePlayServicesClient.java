// Stand-in for Google Play services: com.google.android.gms.common.GooglePlayServicesClient (that library is not served by any registry).
package com.google.android.gms.common;

import android.os.Bundle;

/** Stand-in for Google Play services' GooglePlayServicesClient: its callback interfaces. */
public interface GooglePlayServicesClient {

	interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onDisconnected();
	}

	interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}
