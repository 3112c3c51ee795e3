package com.cognos.developer.schemas.bibus._3;

/** Stand-in for the Cognos 8 SDK class BaseClassArrayProp (see README, Cognos report jobs). */
public class BaseClassArrayProp {
	BaseClass[] value;
	public void setValue(BaseClass[] value) { this.value = value; }
}
