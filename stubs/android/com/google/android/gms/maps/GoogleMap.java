// Stand-in for Google Play services: com.google.android.gms.maps.GoogleMap (that library is not served by any registry).
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GoogleMap. It draws no tiles; it keeps the markers, lines,
 * camera and settings it is given, and projects against the size of the view it belongs to.
 */
public final class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final View view;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;

	GoogleMap(View view) {
		this.view = view;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		polylines.add(polyline);
		return polyline;
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	public List<Polyline> getPolylines() {
		return polylines;
	}

	public void moveCamera(CameraUpdate update) {
		cameraPosition = update.apply(cameraPosition);
	}

	/** There is nothing to animate, so the camera moves at once and the callback finishes. */
	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		cameraPosition = update.apply(cameraPosition);
		if (callback != null) {
			callback.onFinish();
		}
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public Projection getProjection() {
		return new Projection(cameraPosition, view.getWidth(), view.getHeight());
	}
}
