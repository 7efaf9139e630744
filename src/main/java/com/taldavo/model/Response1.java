package com.taldavo.model;

import java.util.List;

/**
 * Top level of a Google Directions response. Gson fills the fields by their JSON key names.
 */
public class Response1 {

	private String status;

	private List<Routes> routes;

	public String getStatus() {
		return status;
	}

	public List<Routes> getRoutes() {
		return routes;
	}

}
