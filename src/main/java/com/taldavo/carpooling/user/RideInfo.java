/*
 * Serializable holder for one ride, keeping every value as a string: source and destination names
 * with their lat/lng text, distance, start and travel time, status, ride id, Google id and a
 * favorite flag.
 */
package com.taldavo.carpooling.user;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class RideInfo implements Serializable {
	
	public String sourcelocation;
	public String googleId;
	public String sourcelocationLatLng;
	
	public String distance;

	public String DestinationlocationLatLng;
	public String Destinationlocation;
	public String TravelTime;
	public String Time;
	
	public String status;
	public String rideid;
	
	/**
	 * Stored as text; isFavorite returns true only for "1" (case-insensitive) and treats null as
	 * false.
	 */
	public String favorite;
	
	public String getFavorite() {
		return favorite;
	}
	public void setFavorite(String favorite) {
		this.favorite = favorite;
	}
	public boolean isFavorite() {
		return favorite != null && favorite.equalsIgnoreCase("1");
	}
	public String getDistance() {
		return distance;
	}
	public void setDistance(String distance) {
		this.distance = distance;
	}
	public String getGoogleId() {
		return googleId;
	}
	public void setGoogleId(String googleId) {
		this.googleId = googleId;
	}
	/**
	 * setlocation/getlocation work on sourcelocation, and setstartTime/getstarttime work on Time,
	 * despite the differing names.
	 */
	public void setlocation(String slocation){
		sourcelocation = slocation;
	}
	public String getlocation(){
		return sourcelocation;
	}
	public void setsourcelocationlatlng(String slocationl){
		sourcelocationLatLng = slocationl ;
	}
	public String getsourcelocationlatlng(){
		return sourcelocationLatLng;
	}
	public void setDestinationlocation(String location1){
		Destinationlocation = location1;
	}
	public String getDestinationlocation(){
		return Destinationlocation;
	}
	public void setDestinationlocationlatlng(String dlocationl){
		DestinationlocationLatLng= dlocationl ;
	}
	public String getDestinationlocationlatlng(){
		return DestinationlocationLatLng;
	}
	
	public void setstartTime(String startTime) {
        Time = startTime;
    }
	public String getstarttime()
    {
        return Time;
    }

	public  void setTravelTime(String travelTime){
		TravelTime = travelTime;
	}
	public String getTraveltime()
	{
		return TravelTime;
	}

	public void setStatus(String status){
		this.status = status;
	}
	public String getStatus()
	{
		return status;
	}

	public void setId(String id){
		rideid = id;
	}
	public String getId()
	{
		return rideid;
	}
	
	/**
	 * Because it is static, all RideInfo objects share one list, and it is not written when an
	 * instance is serialized.
	 */
	public static ArrayList<HashMap<String, String>> source = null;
}
