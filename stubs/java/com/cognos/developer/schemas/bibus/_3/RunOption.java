package com.cognos.developer.schemas.bibus._3;

/** Stand-in for the Cognos 8 SDK class RunOption (see README, Cognos report jobs). */
public class RunOption extends Option {
	RunOptionEnum name;
	public void setName(RunOptionEnum name) { this.name = name; }
}
