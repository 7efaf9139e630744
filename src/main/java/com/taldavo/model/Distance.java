package com.taldavo.model;

// "distance" : {
// "text" : "12.3 km",
// "value" : 12345
// }

public class Distance {

	private String text;

	// value : the distance in metres. Number keeps the JSON text, so 12345 stays "12345".
	private Number value;

	public String getText() {
		return text;
	}

	public Number getValue() {
		return value;
	}

}
