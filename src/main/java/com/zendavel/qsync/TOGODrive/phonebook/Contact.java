/*
 * Collects one vCard's text line by line, with its phone numbers and flags for whether its BEGIN
 * and END lines were seen.
 */
package com.zendavel.qsync.TOGODrive.phonebook;

import java.util.ArrayList;

public class Contact {
	private String rawData = "";
	private ArrayList<String> numbers = new ArrayList<String>();

	private boolean hasBegin = false;
	private boolean hasEnd = false;
	
	public void appendRawData(String vCard) {
		// Each line gets a trailing newline, so the raw data reads back as the original lines in
		// order.
		this.rawData += vCard + "\n";
	}

	public String getRawData() {
		return this.rawData;
	}
	public void addNumbers(String string) {
		this.numbers.add(string);
	}
	public ArrayList<String> getNumbers() {
		return  this.numbers;
	}
	
	public void setHasBegin(boolean hasBegin) {
		this.hasBegin = hasBegin;
	}
	
	public boolean getHasBegin() {
		return this.hasBegin;
	}
	
	public void setHasEnd(boolean hasEnd) {
		this.hasEnd = hasEnd;
	}

	public boolean getHasEnd() {
		return this.hasEnd;
	}
}
