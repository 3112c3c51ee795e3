package com.cognos.developer.schemas.bibus._3;

/** Stand-in for the Cognos 8 SDK class StringProp (see README, Cognos report jobs). */
public class StringProp {
	String value;
	public void setValue(String value) { this.value = value; }
	public String getValue() { return value; }
}
