// Stand-in for Google Play services: com.google.android.gms.maps.model.BitmapDescriptorFactory (that library is not served by any registry).
package com.google.android.gms.maps.model;

/** Stand-in for Google Play services' BitmapDescriptorFactory. */
public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
