// Stand-in for Google Play services: com.google.android.gms.maps.UiSettings (that library is not served by any registry).
package com.google.android.gms.maps;

/** Stand-in for Google Play services' UiSettings: the map's user-interface switches. */
public final class UiSettings {

	private boolean compassEnabled = true;
	private boolean myLocationButtonEnabled = true;

	UiSettings() {
	}

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}

	public boolean isCompassEnabled() {
		return compassEnabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public boolean isMyLocationButtonEnabled() {
		return myLocationButtonEnabled;
	}
}
