// Stand-in for Google Play services: com.google.android.gms.maps.model.LatLng (that library is not served by any registry).
package com.google.android.gms.maps.model;

import java.io.Serializable;

/**
 * Stand-in for Google Play services' LatLng: an immutable point in degrees. Unlike the library
 * class it is Serializable, because the app passes lists of points through Intent extras.
 */
public final class LatLng implements Serializable {

	private static final long serialVersionUID = 1L;

	public final double latitude;
	public final double longitude;

	/** Latitude is clamped to [-90, 90] and longitude wrapped to [-180, 180), as the library does. */
	public LatLng(double latitude, double longitude) {
		this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
		if (-180.0 <= longitude && longitude < 180.0) {
			this.longitude = longitude;
		} else {
			this.longitude = ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof LatLng)) {
			return false;
		}
		LatLng other = (LatLng) o;
		return Double.doubleToLongBits(latitude) == Double.doubleToLongBits(other.latitude)
				&& Double.doubleToLongBits(longitude) == Double.doubleToLongBits(other.longitude);
	}

	@Override
	public int hashCode() {
		long lat = Double.doubleToLongBits(latitude);
		long lng = Double.doubleToLongBits(longitude);
		return 31 * (int) (lat ^ (lat >>> 32)) + (int) (lng ^ (lng >>> 32));
	}

	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
