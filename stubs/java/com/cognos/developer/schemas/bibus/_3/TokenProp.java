package com.cognos.developer.schemas.bibus._3;

/** Stand-in for the Cognos 8 SDK class TokenProp (see README, Cognos report jobs). */
public class TokenProp {
	String value;
	public String getValue() { return value; }
}
