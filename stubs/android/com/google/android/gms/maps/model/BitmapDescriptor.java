// Stand-in for Google Play services: com.google.android.gms.maps.model.BitmapDescriptor (that library is not served by any registry).
package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' BitmapDescriptor: names the image of a marker (here only a
 * drawable resource id).
 */
public final class BitmapDescriptor {

	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
