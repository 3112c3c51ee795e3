package com.cognos.developer.schemas.bibus._3;

/** Stand-in for the Cognos 8 SDK class ParameterValue (see README, Cognos report jobs). */
public class ParameterValue {
	String name;
	public void setName(String name) { this.name = name; }
	public String getName() { return name; }
	ParmValueItem[] value;
	public void setValue(ParmValueItem[] value) { this.value = value; }
	public ParmValueItem[] getValue() { return value; }
}
