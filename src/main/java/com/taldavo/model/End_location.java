/*
 * Gson fills lat and lng from JSON, and either stays null if its key is missing.
 */
package com.taldavo.model;

// "end_location" : {
// "lat" : 12.9715987,
// "lng" : 77.5945627
// }

public class End_location {

	private Number lat;

	private Number lng;

	public Number getLat() {
		return lat;
	}

	public Number getLng() {
		return lng;
	}

}
