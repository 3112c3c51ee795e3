package com.cognos.developer.schemas.bibus._3;

/** Stand-in for the Cognos 8 SDK class SimpleParmValueItem (see README, Cognos report jobs). */
public class SimpleParmValueItem extends ParmValueItem {
	String display;
	public void setDisplay(String display) { this.display = display; }
	String use;
	public void setUse(String use) { this.use = use; }
	public String getUse() { return use; }
}
