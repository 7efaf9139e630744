/*
 * Serializable record of one saved favorite trip: source and destination names, their lat/long
 * strings, the distance, googleId and favId, all kept as strings. It can be passed whole through a
 * Bundle or Intent extra.
 */
package com.taldavo.carpooling.user;

import java.io.Serializable;

public class FavoriteInfo implements Serializable {
	/**
	 * These fields are public, so they can be read and written directly as well as through the
	 * accessors below.
	 */
	public String sourceName, sourceLatLng, destinationLatLng, destinatinName,
			distance, googleId,favId;
		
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

	public String getSourceLatLng() {
		return sourceLatLng;
	}

	public void setSourceLatLng(String sourceLatLng) {
		this.sourceLatLng = sourceLatLng;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public String getDestinationLatLng() {
		return destinationLatLng;
	}

	public void setDestinationLatLng(String destinationLatLng) {
		this.destinationLatLng = destinationLatLng;
	}

	public String getDestinatinName() {
		return destinatinName;
	}

	public void setDestinatinName(String destinatinName) {
		this.destinatinName = destinatinName;
	}

	public String getFavId() {
		return favId;
	}

	public void setFavId(String favId) {
		this.favId = favId;
	}

}
