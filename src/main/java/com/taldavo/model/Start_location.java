/*
 * Start point of a route step. lat and lng stay null when the JSON lacks them.
 */
package com.taldavo.model;

// "start_location" : {
// "lat" : 12.9715987,
// "lng" : 77.5945627
// }

public class Start_location {

	private Number lat;

	private Number lng;

	public Number getLat() {
		return lat;
	}

	public Number getLng() {
		return lng;
	}

}
