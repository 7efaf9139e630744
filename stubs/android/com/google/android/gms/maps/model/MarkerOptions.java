// Stand-in for Google Play services: com.google.android.gms.maps.model.MarkerOptions (that library is not served by any registry).
package com.google.android.gms.maps.model;

/** Stand-in for Google Play services' MarkerOptions: the settings of a marker to be added. */
public final class MarkerOptions {

	private LatLng position;
	private String title;
	private boolean draggable;
	private BitmapDescriptor icon;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		this.draggable = draggable;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public boolean isDraggable() {
		return draggable;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}
}
