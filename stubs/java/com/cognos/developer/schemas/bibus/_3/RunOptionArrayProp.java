package com.cognos.developer.schemas.bibus._3;

/** Stand-in for the Cognos 8 SDK class RunOptionArrayProp (see README, Cognos report jobs). */
public class RunOptionArrayProp {
	RunOption[] value;
	public void setValue(RunOption[] value) { this.value = value; }
}
