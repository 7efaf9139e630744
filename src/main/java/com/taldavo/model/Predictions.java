package com.taldavo.model;

/**
 * One suggestion of an Autocomplete response ("predictions" array).
 */
public class Predictions {

	// description : the full text of the suggested place.
	private String description;

	public String getDescription() {
		return description;
	}

}
