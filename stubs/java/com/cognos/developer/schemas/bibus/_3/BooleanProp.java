package com.cognos.developer.schemas.bibus._3;

/** Stand-in for the Cognos 8 SDK class BooleanProp (see README, Cognos report jobs). */
public class BooleanProp {
	boolean value;
	public void setValue(boolean value) { this.value = value; }
	public boolean isValue() { return value; }
}
