/*
 * Holds a polyline's points as one string, with plain accessors.
 */
package com.taldavo.model;

public class Polyline { String points ;

public String getPoints() {
	return points;
}

public void setPoints(String points) {
	this.points = points;
}

}
