// Stand-in for Google Play services: com.google.android.gms.maps.CameraUpdate (that library is not served by any registry).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Google Play services' CameraUpdate: a camera move, either to a new target that
 * keeps zoom, tilt and bearing, or to a whole new position.
 */
public final class CameraUpdate {

	private final LatLng target;
	private final CameraPosition position;

	CameraUpdate(LatLng target, CameraPosition position) {
		this.target = target;
		this.position = position;
	}

	CameraPosition apply(CameraPosition current) {
		if (position != null) {
			return position;
		}
		return new CameraPosition(target, current.zoom, current.tilt, current.bearing);
	}
}
