// Stand-in for Google Play services: com.google.android.gms.maps.model.Marker (that library is not served by any registry).
package com.google.android.gms.maps.model;

/** Stand-in for Google Play services' Marker: a marker kept by a GoogleMap. */
public final class Marker {

	private final LatLng position;
	private final String title;
	private final boolean draggable;

	public Marker(MarkerOptions options) {
		position = options.getPosition();
		title = options.getTitle();
		draggable = options.isDraggable();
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
}
