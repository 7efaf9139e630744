/*
 * Holds one route as plain strings: source and destination names with their coordinate strings,
 * start and travel times, status, id, confirmation state and a favorite flag. Each field has a
 * getter and setter, some named differently from the field they reach, and instances are
 * Serializable.
 */
package com.taldavo.carpooling.Driver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class routeinfo implements Serializable {
	public String confirmStatus;

	public String sourcelocation;
	public String sourcelocationLatLng;

	public String Destinationlocation;
	public String DestinationlocationLatLng;

	public String Time;
	public String TravelTime;
	public String status;
	public String routeid;
	/**
	 * Static, so one list is shared by every routeinfo and is left out of Java serialization; it
	 * starts as null.
	 */
	public static ArrayList<HashMap<String, String>> source = null;
	public String favorite;

	public String getConfirmStatus() {
		return confirmStatus;
	}

	public void setConfirmStatus(String confirmStatus) {
		this.confirmStatus = confirmStatus;
	}

	/**
	 * Only "1" counts as a favorite, compared case-insensitively; null, "0" or any other value
	 * gives false.
	 */
	public boolean isFavorite() {
		if (favorite == null)
			return false;
		else {
			if (favorite.equalsIgnoreCase("1"))
				return true;
			else
				return false;
		}
	}

	public void setFavorite(String favorite) {
		this.favorite = favorite;
	}

	/**
	 * This pair reads and writes sourcelocation.
	 */
	public void setlocation(String location) {
		this.sourcelocation = location;
	}

	public String getlocation() {
		return this.sourcelocation;
	}

	public void setsourcelocationlatlng(String location) {
		this.sourcelocationLatLng = location;
	}

	public String getsourcelocationlatlng() {
		return this.sourcelocationLatLng;
	}

	public void setDestinationlocation(String location) {
		this.Destinationlocation = location;
	}

	public String getDestinationlocation() {
		return this.Destinationlocation;
	}
	public void setDestinationlocationlatlng(String location) {
		this.DestinationlocationLatLng = location;
	}

	public String getDestinationlocationlatlng() {
		return this.DestinationlocationLatLng;
	}

	/**
	 * setstartTime and getstarttime use the Time field.
	 */
	public void setstartTime(String time) {
		this.Time = time;
	}

	public String getstarttime() {
		return this.Time;
	}
	
	public void setTravelTime(String time) {
		this.TravelTime = time;
	}

	public String getTraveltime() {
		return this.TravelTime;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatus() {
		return this.status;
	}

	public void setId(String routeid) {
		this.routeid = routeid;
	}

	public String getId() {
		return this.routeid;
	}

}
