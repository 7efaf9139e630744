/*
 * Holds shared string values for the driver side: ride and confirm status codes, and the key names
 * under which ride and user fields are stored. The user details screen reads the full name and
 * image from its argument Bundle with these keys.
 */
package com.taldavo.carpooling.Driver;

public class Contstants {

	//RIDE_STATUS
	//ride is not started 
	public static final String NOT_STARTED_STATUS="-1";
	//ride is running
	public static final String RUNNING_STATUS="0";
	//ride is completed
	public static final String COMPLETED_STATUS="1";

	// confirm_status 0 condition for passenger to confim ride 
	public static final String RIDE_NOT_CONFIRM_STATUS="0";
	// confirm_status 1 condition for passenger to confim ride 
	public static final String RIDE_CONFIRM_STATUS="1";
	/**
	 * The key strings mostly match the snake case field names of CurrentRideData, though route_id
	 * is stored there as routeid.
	 */
	public static final String USER_ID = "user_id";
	public static final String ROUTE_ID = "route_id";
	public static final String RIDE_ID = "ride_id";
	public static final String PICKUP_LATLONG = "pickup_latlong";
	public static final String PICKUP_NAME = "pickup_name";
	public static final String PICKUP_TIME = "pickup_time";
	public static final String DROPPING_LATLONG = "dropping_latlong";
	public static final String DROPPING_NAME = "dropping_name";
	public static final String DROPPING_TIME = "dropping_time";
	public static final String WAITING_TIME = "waiting_time";
	public static final String NO_OF_PERSONS = "no_of_persons";
	public static final String CHARGES = "charges";
	public static final String STATUS = "status";
	public static final String USER_FULL_NAME = "user_full_name";
	public static final String DISTANCE = "distance";
	public static final String USER_IMAGE = "user_image";

	public static final String VEHICLE_NUMBER= "vehicle_number";
	/**
	 * The key name differs from the constant name: DRIVER_FULL_NAME maps to driver_name.
	 */
	public static final String DRIVER_FULL_NAME= "driver_name";
	public static final String DATE= "date";
	

}
