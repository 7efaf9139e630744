// Stand-in for Google Play services: com.google.android.gms.maps.Projection (that library is not served by any registry).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Stand-in for Google Play services' Projection: converts between map points and view pixels for
 * the camera at the time it was taken. Web Mercator with 256 px tiles, the camera target at the
 * view centre, rotated by the camera bearing (tilt is ignored).
 */
public final class Projection {

	private final CameraPosition camera;
	private final int width;
	private final int height;

	Projection(CameraPosition camera, int width, int height) {
		this.camera = camera;
		this.width = width;
		this.height = height;
	}

	public Point toScreenLocation(LatLng location) {
		double scale = 256 * Math.pow(2, camera.zoom);
		double wx = (x(location.longitude) - x(camera.target.longitude)) * scale;
		double wy = (y(location.latitude) - y(camera.target.latitude)) * scale;
		double b = Math.toRadians(camera.bearing);
		double dx = wx * Math.cos(b) + wy * Math.sin(b);
		double dy = -wx * Math.sin(b) + wy * Math.cos(b);
		return new Point((int) Math.round(width / 2.0 + dx), (int) Math.round(height / 2.0 + dy));
	}

	public LatLng fromScreenLocation(Point point) {
		double scale = 256 * Math.pow(2, camera.zoom);
		double dx = point.x - width / 2.0;
		double dy = point.y - height / 2.0;
		double b = Math.toRadians(camera.bearing);
		double wx = dx * Math.cos(b) - dy * Math.sin(b);
		double wy = dx * Math.sin(b) + dy * Math.cos(b);
		double x = x(camera.target.longitude) + wx / scale;
		double y = y(camera.target.latitude) + wy / scale;
		double lat = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
		return new LatLng(lat, x * 360 - 180);
	}

	public VisibleRegion getVisibleRegion() {
		return new VisibleRegion(fromScreenLocation(new Point(0, height)),
				fromScreenLocation(new Point(width, height)),
				fromScreenLocation(new Point(0, 0)),
				fromScreenLocation(new Point(width, 0)));
	}

	private static double x(double longitude) {
		return (longitude + 180) / 360;
	}

	private static double y(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}
}
