package com.taldavo.model;

// "duration" : {
// "text" : "25 mins",
// "value" : 1500
// }

public class Duration {

	private String text;

	public String getText() {
		return text;
	}

}
