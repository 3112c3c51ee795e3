package com.cognos.developer.schemas.bibus._3;

/** Stand-in for the Cognos 8 SDK class MultilingualToken (see README, Cognos report jobs). */
public class MultilingualToken {
	String locale;
	public void setLocale(String locale) { this.locale = locale; }
	String value;
	public void setValue(String value) { this.value = value; }
}
