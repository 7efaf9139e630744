/*
 * Plain holder for one ride offer. Every field is a public String, so values such as avail_seats,
 * rating and distance keep their text form, and any numeric use has to parse them.
 */
package com.taldavo.carpooling.user;

import java.io.Serializable;

/**
 * One driver offer of the getRidesList.php "list" array. Serializable so the whole list can go
 * into a Bundle.
 */
public class CarListInfo implements Serializable {
	/**
	 * All fields start null. driver_id, languages, driver_hobbies, avail_seats, rating,
	 * vehicle_type and gender have setters but no getters, so reading them needs the public field.
	 */
	public String driver_id, route_id, driver_name, languages, driver_image, driver_hobbies, avail_seats,
			rating, vehicle_type, vehicle_model, distance, vehicle_number, gender, time_start;

	/**
	 * Setters store the value as given. Null and empty strings are kept unchanged.
	 */
	public void setDriver_id(String driver_id) {
		this.driver_id = driver_id;
	}

	public String getRoute_id() {
		return route_id;
	}

	public void setRoute_id(String route_id) {
		this.route_id = route_id;
	}

	public String getDriver_name() {
		return driver_name;
	}

	public void setDriver_name(String driver_name) {
		this.driver_name = driver_name;
	}

	public void setLanguages(String languages) {
		this.languages = languages;
	}

	public String getDriver_image() {
		return driver_image;
	}

	public void setDriver_image(String driver_image) {
		this.driver_image = driver_image;
	}

	public void setDriver_hobbies(String driver_hobbies) {
		this.driver_hobbies = driver_hobbies;
	}

	public void setAvail_seats(String avail_seats) {
		this.avail_seats = avail_seats;
	}

	public void setRating(String rating) {
		this.rating = rating;
	}

	public void setVehicle_type(String vehicle_type) {
		this.vehicle_type = vehicle_type;
	}

	public String getVehicle_model() {
		return vehicle_model;
	}

	public void setVehicle_model(String vehicle_model) {
		this.vehicle_model = vehicle_model;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getVehicle_number() {
		return vehicle_number;
	}

	public void setVehicle_number(String vehicle_number) {
		this.vehicle_number = vehicle_number;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	/**
	 * time_start stays the raw string, and no date parsing happens in this class.
	 */
	public String getTime_start() {
		return time_start;
	}

	public void setTime_start(String time_start) {
		this.time_start = time_start;
	}

}
