package com.taldavo.model;

// "matched_substrings" : [
// {
// "length" : 5,
// "offset" : 0
// }
// ],

public class Matched_substrings {
	
	//length : The length of the matched substring in the description.
	private Number length;
	
	//offset : The character offset of the matched substring within the 
	//description;  indicates the substring whose match with terms in the 
	//user's input was identified by the Autocomplete service. The offset may 
    //be useful for displaying the description so that the matched substring 
	//can be placed in bold or otherwise  highlighted.
	
	
	private Number offset;
	

	/**
	 * Counted in characters of the description, e.g. offset 0 and length 5 mark characters 0 to 4
	 * as matched.
	 */
	public Number getLength() {
		return length;
	}

	public void setLength(Number length) {
		this.length = length;
	}

	public Number getOffset() {
		return offset;
	}

	public void setOffset(Number offset) {
		this.offset = offset;
	}

	

}
