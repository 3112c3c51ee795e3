package com.cognos.developer.schemas.bibus._3;

/** Stand-in for the Cognos 8 SDK class RunOptionStringArray (see README, Cognos report jobs). */
public class RunOptionStringArray extends RunOption {
	String[] value;
	public void setValue(String[] value) { this.value = value; }
}
