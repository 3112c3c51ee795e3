package com.cognos.developer.schemas.bibus._3;

/** Stand-in for the Cognos 8 SDK class BaseParameter (see README, Cognos report jobs). */
public class BaseParameter {
	String name;
	public String getName() { return name; }
}
