package com.taldavo.model;

import java.util.List;

/**
 * Top level of a Places Autocomplete response.
 */
public class Search {

	private List<Predictions> predictions;

	public List<Predictions> getPredictions() {
		return predictions;
	}

}
