// Stand-in for Google Play services: com.google.android.gms.location.LocationRequest (that library is not served by any registry).
package com.google.android.gms.location;

/** Stand-in for Google Play services' LocationRequest: how often and how precisely to update. */
public final class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;

	private long interval = 3600000;
	private long fastestInterval = 600000;
	private int priority = 102; // balanced power accuracy, the library's default

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		fastestInterval = millis;
		return this;
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public long getInterval() {
		return interval;
	}

	public long getFastestInterval() {
		return fastestInterval;
	}

	public int getPriority() {
		return priority;
	}
}
