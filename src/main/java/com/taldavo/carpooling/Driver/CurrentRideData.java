/*
 * Carries one passenger's booking on a ride as strings: pickup and drop points, times, seats,
 * charges, status, and the user's name and image. Implementing Serializable lets an instance be
 * put into an Intent or Bundle as an extra. The fields are public and also have getters and
 * setters, so both access paths read and write the same value.
 */
package com.taldavo.carpooling.Driver;

import java.io.Serializable;

public class CurrentRideData implements Serializable {

	public String routeid;
	/**
	 * Each location pair is stored as one string, in pickup_latlong and dropping_latlong, and this
	 * class does no parsing of it.
	 */
	public String pickup_latlong;
	public String pickup_name;
	public String pickup_time;
	public String dropping_latlong;
	public String dropping_name;
	public String dropping_time;
	public String waiting_time;
	public String no_of_persons;
	public String ride_id;
	public String user_id;
	public String charges;
	/**
	 * Holds a ride status as text. The matching codes in Contstants are strings too: "-1" for not
	 * started, "0" for running and "1" for completed. Values therefore compare with equals rather
	 * than as numbers.
	 */
	public String status;
	public String user_full_name;
	public String distance;
	public String user_image;
	/**
	 * Like status, this is kept as text, and Contstants gives "0" for not confirmed and "1" for
	 * confirmed by the passenger.
	 */
	public String confirm_status;

    
	
	public String getConfirm_status() {
		return confirm_status;
	}

	public void setConfirm_status(String confirm_status) {
		this.confirm_status = confirm_status;
	}

	/**
	 * The getter and setter spell routeid without an underscore, unlike the other fields and the
	 * route_id key.
	 */
	public String getRouteid() {
		return routeid;
	}

	public void setRouteid(String routeid) {
		this.routeid = routeid;
	}

	public String getRide_id() {
		return ride_id;
	}

	public void setRide_id(String ride_id) {
		this.ride_id = ride_id;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getPickup_latlong() {
		return pickup_latlong;
	}

	public void setPickup_latlong(String pickup_latlong) {
		this.pickup_latlong = pickup_latlong;
	}

	public String getPickup_name() {
		return pickup_name;
	}

	public void setPickup_name(String pickup_name) {
		this.pickup_name = pickup_name;
	}

	public String getPickup_time() {
		return pickup_time;
	}

	public void setPickup_time(String pickup_time) {
		this.pickup_time = pickup_time;
	}

	public String getDropping_latlong() {
		return dropping_latlong;
	}

	public void setDropping_latlong(String dropping_latlong) {
		this.dropping_latlong = dropping_latlong;
	}

	public String getDropping_name() {
		return dropping_name;
	}

	public void setDropping_name(String dropping_name) {
		this.dropping_name = dropping_name;
	}

	public String getDropping_time() {
		return dropping_time;
	}

	public void setDropping_time(String dropping_time) {
		this.dropping_time = dropping_time;
	}

	public String getWaiting_time() {
		return waiting_time;
	}

	public void setWaiting_time(String waiting_time) {
		this.waiting_time = waiting_time;
	}

	public String getNo_of_persons() {
		return no_of_persons;
	}

	public void setNo_of_persons(String no_of_persons) {
		this.no_of_persons = no_of_persons;
	}

	public String getCharges() {
		return charges;
	}

	public void setCharges(String charges) {
		this.charges = charges;
	}

	public String getUser_full_name() {
		return user_full_name;
	}

	public void setUser_full_name(String user_full_name) {
		this.user_full_name = user_full_name;
	}

	public String getDistance() {
		return distance;
	}
	public void setDistance(String distance) {
		this.distance = distance;
	}
	public String getUser_image() {
		return user_image;
	}
	public void setUser_image(String user_image) {
		this.user_image = user_image;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	
}
