package com.cognos.developer.schemas.bibus._3;

/** Stand-in for the Cognos 8 SDK class RunOptionBoolean (see README, Cognos report jobs). */
public class RunOptionBoolean extends RunOption {
	boolean value;
	public void setValue(boolean value) { this.value = value; }
}
