package com.cognos.developer.schemas.bibus._3;

/** Stand-in for the Cognos 8 SDK class SearchPathMultipleObject (see README, Cognos report jobs). */
public class SearchPathMultipleObject {
	final String value;
	public SearchPathMultipleObject(String value) { this.value = value; }
	public String getValue() { return value; }
}
