// Stand-in for Google Play services: com.google.android.gms.location.LocationListener (that library is not served by any registry).
package com.google.android.gms.location;

import android.location.Location;

/** Stand-in for Google Play services' location LocationListener. */
public interface LocationListener {
	void onLocationChanged(Location location);
}
