package com.cognos.developer.schemas.bibus._3;

/** Stand-in for the Cognos 8 SDK class SearchPathSingleObject (see README, Cognos report jobs). */
public class SearchPathSingleObject {
	String value;
	public SearchPathSingleObject() {}
	public SearchPathSingleObject(String value) { this.value = value; }
	public void setValue(String value) { this.value = value; }
	public String getValue() { return value; }
}
