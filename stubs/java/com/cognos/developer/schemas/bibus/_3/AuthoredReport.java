package com.cognos.developer.schemas.bibus._3;

/** Stand-in for the Cognos 8 SDK class AuthoredReport (see README, Cognos report jobs). */
public class AuthoredReport extends BaseClass {
	StringProp triggerName;
	/** prompt names and data lines (first line: column names), read from the content store file */
	String[] prompts;
	String[] lines;
	public void setTriggerName(StringProp triggerName) { this.triggerName = triggerName; }
}
