package com.taldavo.model;

import java.util.List;

/**
 * One leg of a route ("legs" array). Without waypoints a route has exactly one leg.
 */
public class Legs {

	private Distance distance;

	private Duration duration;

	private String start_address;

	private String end_address;

	private End_location end_location;

	private List<Steps> steps;

	public Distance getDistance() {
		return distance;
	}

	public Duration getDuration() {
		return duration;
	}

	public String getStart_address() {
		return start_address;
	}

	public String getEnd_address() {
		return end_address;
	}

	public End_location getEnd_location() {
		return end_location;
	}

	public List<Steps> getSteps() {
		return steps;
	}

}
