// Stand-in for Google Play services: com.google.android.gms.maps.model.VisibleRegion (that library is not served by any registry).
package com.google.android.gms.maps.model;

/** Stand-in for Google Play services' VisibleRegion: the map points at the corners of the view. */
public final class VisibleRegion {

	public final LatLng nearLeft;
	public final LatLng nearRight;
	public final LatLng farLeft;
	public final LatLng farRight;

	public VisibleRegion(LatLng nearLeft, LatLng nearRight, LatLng farLeft, LatLng farRight) {
		this.nearLeft = nearLeft;
		this.nearRight = nearRight;
		this.farLeft = farLeft;
		this.farRight = farRight;
	}
}
