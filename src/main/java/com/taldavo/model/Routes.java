package com.taldavo.model;

import java.util.List;

/**
 * One alternative route of a Directions response ("routes" array).
 */
public class Routes {

	private String summary;

	private List<Legs> legs;

	public String getSummary() {
		return summary;
	}

	public List<Legs> getLegs() {
		return legs;
	}

}
