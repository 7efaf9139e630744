package com.taldavo.model;

/**
 * One step of a leg ("steps" array): its two end points and its encoded polyline.
 */
public class Steps {

	private Start_location start_location;

	private End_location end_location;

	private Polyline polyline;

	public Start_location getStart_location() {
		return start_location;
	}

	public End_location getEnd_location() {
		return end_location;
	}

	public Polyline getPolyline() {
		return polyline;
	}

}
